package cz.jalmevel.et_kutils.html.utils

import android.graphics.Typeface
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.et_kutils.widgetBase.widgets.ImageWidgetWithButton
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/**
 * One block of formatted text. The type is "header" (level, text), "paragraph" (text),
 * "list" (items) or "image" (url); other types are skipped when rendering.
 */
data class Block(
    var type: String? = null,
    var level: Int? = null,
    var text: String? = null,
    var items: List<String?>? = null,
    var url: String? = null
)

/**
 * Every field is nullable so that JSON with missing or null parts still parses.
 */
data class BlockDocument(var blocks: List<Block?>? = null)

/** Turns block JSON ({"blocks":[...]}) into widgets. */
object BlockRenderer {

    /**
     * KotlinJsonAdapterFactory lets Moshi build the Kotlin data classes by reflection, with the
     * defaults for absent fields.
     */
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(BlockDocument::class.java)

    fun toJson(blocks: List<Block>): String = adapter.toJson(BlockDocument(blocks))

    fun getWidgetsFromJson(json: String): List<MyDynamicWidget<*>> {
        // Malformed JSON gives no widgets instead of an exception.
        val blocks = try {
            adapter.fromJson(json)?.blocks
        } catch (e: Exception) {
            null
        }
        // Null entries are dropped; a block of unknown type gives no widget.
        return blocks.orEmpty().filterNotNull().flatMap { getWidgets(it) }
    }

    private fun getWidgets(block: Block): List<MyDynamicWidget<*>> = when (block.type) {
        "header" -> listOf(textWidget(block.text.orEmpty(), Typeface.BOLD))
        "paragraph" -> listOf(textWidget(block.text.orEmpty()))
        "list" -> block.items.orEmpty().filterNotNull().map { textWidget("• $it") }
        "image" -> if (block.url.isNullOrBlank()) emptyList() else listOf(ImageWidgetWithButton().apply { url = block.url!! })
        else -> emptyList()
    }

    private fun textWidget(text: String, typeface: Int = Typeface.NORMAL) = TextWidget().apply {
        this.text = text
        this.typeface = typeface
    }
}
