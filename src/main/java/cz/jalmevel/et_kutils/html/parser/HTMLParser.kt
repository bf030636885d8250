package cz.jalmevel.et_kutils.html.parser

import cz.jalmevel.et_kutils.html.utils.Block
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Every run of whitespace, newlines included, folds to one space, so only <br> puts a "\n" into
 * the collected text.
 */
private val WHITESPACE = Regex("\\s+")
private val HEADER = Regex("h[1-6]")

/**
 * Converts HTML into the block JSON read by [BlockRenderer]: headings, paragraphs, lists and images.
 * Inline markup (links, bold, ...) keeps only its text.
 */
class HTMLParser {

    private val blocks = mutableListOf<Block>()
    private val text = StringBuilder()

    fun parseToString(html: String): String {
        // The collected blocks stay in the instance between calls and are cleared here, so one
        // parser can be reused.
        blocks.clear()
        walk(Jsoup.parse(html).body())
        flush()
        return BlockRenderer.toJson(blocks)
    }

    private fun walk(node: Node) {
        if (node is TextNode) text.append(node.wholeText.replace(WHITESPACE, " "))
        if (node !is Element) return
        val tag = node.normalName()
        when {
            tag == "br" -> text.append("\n")
            tag == "img" -> add(Block(type = "image", url = node.attr("src")), node.attr("src").isNotBlank())
            // tag[1] - '0' turns the digit into an Int: "h3" gives level 3.
            tag.matches(HEADER) -> add(Block(type = "header", level = tag[1] - '0', text = node.text()), node.text().isNotBlank())
            tag == "ul" || tag == "ol" -> {
                // Only direct li children become items, and each item is the whole text inside it,
                // nested lists included.
                val items = node.select("> li").eachText()
                add(Block(type = "list", items = items), items.isNotEmpty())
            }
            // Block elements (p, div, ...) end the current paragraph before and after their content.
            node.isBlock -> {
                flush()
                node.childNodes().forEach { walk(it) }
                flush()
            }
            else -> node.childNodes().forEach { walk(it) }
        }
    }

    private fun add(block: Block, notEmpty: Boolean) {
        // Flushing first puts the inline text before this element into its own paragraph, ahead of
        // the block.
        flush()
        if (notEmpty) blocks.add(block)
    }

    // Turns the collected inline text into a paragraph; <br> line breaks are kept.
    private fun flush() {
        // Lines are trimmed and empty ones dropped: "a \n\n b " becomes "a\nb".
        val paragraph = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        text.clear()
        if (paragraph.isNotEmpty()) blocks.add(Block(type = "paragraph", text = paragraph))
    }
}
