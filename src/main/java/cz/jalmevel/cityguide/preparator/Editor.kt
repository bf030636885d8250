/*
 * JSON bodies of the editor API, which Moshi reads and writes by property name; this is why some
 * fields keep the server's snake_case. toItemFull turns a server item into the ItemFull that the
 * list screens show. It keeps the editor data on that item, so a tap opens the editor form.
 */
package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.EditorItem

data class FileObj(val name: String?, val url: String?, val data: String?)

data class AttrEditor(
    val id: Int? = null,
    val value: String? = null,
    val attribute_type: String? = null,
    val file: FileObj? = null,
    val url: String? = null
)

data class EditorItemWithAttributes(
    val title: String,
    val description: String? = null,
    val latitude: Float? = null,
    val longitude: Float? = null,
    val place: String? = null,
    val view_type: String? = null,
    val attributes: List<AttrEditor>? = null,
    val oneSignalID: String? = null,
    val creator: String? = null,
    val id: Int? = null,
    val approved_at: String? = null,
    val subtitle: String? = null
) {
    /**
     * The list form of this item; an item without an id has none.
     */
    fun toItemFull(section: SectionBrief): ItemFull? {
        // The server id becomes the guid; an item without one cannot be listed, so it gives null.
        val guid = id ?: return null
        return ItemFull().also {
            it.guid = guid.toLong()
            it.sectionId = section.guid
            it.title = title
            it.text = description
            // The thumbnail is the file URL of the first ONLINE_IMAGE attribute, or null when
            // there is none.
            it.thumbnailUrl = attributes?.firstOrNull { a -> a.attribute_type == AttributeType.ONLINE_IMAGE.value }?.file?.url
            it.editorItem = EditorItem.fromEditorItemWithAttributesRes(this)
        }
    }
}

data class EditorItemRequestContainer(val data: EditorItemWithAttributes)

/**
 * items may hold nulls. Refusals come in HTTP 200 responses, carried in errorCode and message.
 */
data class EditorListResponse(val errorCode: Int? = null, val message: String? = null, val items: List<EditorItemWithAttributes?>? = null)

data class EditorSingleItemResponse(val errorCode: Int? = null, val message: String? = null, val item: EditorItemWithAttributes? = null)
