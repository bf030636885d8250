/*
 * Describes the shapes Room reads the city tables into: a brief section with its columns, a full
 * section that adds its items and controls through @Relation, an item with its dates and
 * attributes, and a control with its options. SectionBrief is Serializable, so a screen can
 * receive it through fragment arguments.
 */
package cz.jalmevel.cityguide.model

import androidx.room.ColumnInfo
import androidx.room.Ignore
import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Control
import cz.jalmevel.cityguide.preparator.ControlOption
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.cityguide.preparator.ItemDate
import cz.jalmevel.cityguide.utils.EditorItem
import java.io.Serializable

open class SectionBrief : Serializable {
    var guid: Long = 0
    /**
     * Read from the name column.
     */
    @ColumnInfo(name = "name") var title: String? = null
    var ord: Int = 0
    var type: Int = 0
}

class SectionFull : SectionBrief() {
    var url: String? = null
    /**
     * Rows whose sectionId equals this section's guid.
     */
    @Relation(parentColumn = "guid", entityColumn = "sectionId", entity = Item::class)
    var items: List<ItemFull> = listOf()
    @Relation(parentColumn = "guid", entityColumn = "sectionId", entity = Control::class)
    var controls: List<ControlFull>? = null

    companion object {
        /**
         * Copies the brief's columns. url and controls come over only when the brief is already a
         * SectionFull, and items are never copied, so the result's items list is empty.
         */
        fun fromBrief(brief: SectionBrief) = SectionFull().also {
            it.guid = brief.guid
            it.title = brief.title
            it.ord = brief.ord
            it.type = brief.type
            (brief as? SectionFull)?.let { full ->
                it.url = full.url
                it.controls = full.controls
            }
        }
    }
}

class ItemFull : Item() {
    @Relation(parentColumn = "guid", entityColumn = "itemId")
    var dates: List<ItemDate> = listOf()
    /**
     * Attributes point back to their item through attributeItem.
     */
    @Relation(parentColumn = "guid", entityColumn = "attributeItem")
    var attributes: List<Attribute> = listOf()
    // the editor item this one was made from, for items of the editor API
    @Ignore var editorItem: EditorItem? = null
}

class ControlFull : Control() {
    @Relation(parentColumn = "guid", entityColumn = "controlId")
    var options: List<ControlOption>? = null
}

data class Dashboard(val toolbarHeightDefault: Int, val toolbarHeightMin: Int, val toolbarSizeMultiplier: Int, val toolbarHeightDefaultMarginRight: Int)

data class DefaultLocation(val latitude: Double, val longitude: Double, val useLastKnown: Boolean)
