/*
 * Reads a section's settings out of its controls. The first control of type SECTION_SLUG carries
 * the slug as its value, and its options hold the default item type and the categories. Only a
 * SectionFull has controls, so a plain SectionBrief yields "", ItemType.NONE and null. The file
 * also tints a switch.
 */
package cz.jalmevel.cityguide.utils

import androidx.appcompat.widget.SwitchCompat
import android.content.res.ColorStateList
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.constant.OptionType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import java.util.HashMap

private fun SectionBrief.slugControl() = (this as? SectionFull)?.controls?.firstOrNull { it.type == ControlType.SECTION_SLUG.value }

fun SectionBrief.extractSlug(): String = slugControl()?.value ?: ""

fun SectionBrief.extractDefaultItemType(): ItemType {
    val type = slugControl()?.options?.firstOrNull { it.type == OptionType.ITEM_TYPE.value }?.value
    // An option value that matches no ItemType, or a missing option, gives NONE.
    return ItemType.values().firstOrNull { it.value == type } ?: ItemType.NONE
}

/**
 * The section's item categories, label to value, or null when it has none.
 */
fun SectionBrief.extractCategories(): HashMap<String, String>? =
    slugControl()?.options?.filter { it.type == OptionType.CATEGORY.value }?.takeIf { it.isNotEmpty() }
        ?.associateTo(HashMap()) { (it.name ?: "") to (it.value ?: "") }

/**
 * Order matters: the empty state set matches every state, so it must come after state_checked.
 */
fun SwitchCompat.tint(color: Int) {
    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
    thumbTintList = ColorStateList(states, intArrayOf(color, 0xFFECECEC.toInt()))
    // A checked switch gets a colour thumb and the same colour at alpha 0x80 as its track, so
    // 0xFF2196F3 gives a 0x802196F3 track. Any other state gets a light grey thumb and a
    // translucent black track.
    trackTintList = ColorStateList(states, intArrayOf((color and 0x00FFFFFF) or 0x80000000.toInt(), 0x42000000))
}
