/*
 * Maps preparator API results into Defect objects. The ApiResponse extension finds the item with a
 * given guid in a successful response and passes it, with every attribute in the response, to
 * Item.toDefect. Item.toDefect keeps the attributes linked to the item by guid and takes its
 * photo, category and comments from them by type.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.CityguidePreparatorResponse
import cz.jalmevel.cityguide.preparator.Item
import cz.jalmevel.et_importer.data.type.StringPath
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.defects.Comment
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.defects.DefectsPrefs
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.toString

import org.json.JSONObject

fun ApiResponse<CityguidePreparatorResponse>.toDefect(guid: Long): Defect? {
    // Only a success response can produce a Defect; any other subtype, a missing body, entity or
    // item list, or no matching guid falls through to null.
    when (this) {
        is ApiSuccessResponse -> {
            val body = body as? CityguidePreparatorResponse
            body?.entities?.let { entities ->
                entities.item?.let { items ->
                    return items.firstOrNull { it.guid == guid }?.toDefect(
                        entities.attribute ?: emptyList()
                    )
                }
            }
        }
    }
    return null
}

fun Item.toDefect(attrs: List<Attribute>): Defect {
    // Holds every attribute tied to this item, not only comment entries; later steps filter it by
    // type.
    val comments = attrs.filter { it.attributeItem == guid }
    // An iconId of 1061 selects the open label and any other value the solved label, which is
    // appended in parentheses after the subtitle.
    var subtitleState = if (this.iconId != 1061) R.string.solved else R.string.open
    var subtitleText = subtitle + " (${getAppContext().getString(subtitleState)})"

    // Writes the stored thumbnail path back onto the Item itself, so the receiver changes before
    // it is copied into the Defect.
    this.thumbnailPath = DefectsPrefs.getThumbnailForDefect(guid)?.let { StringPath(it) }

    return Defect().apply {
        time = this@toDefect.releaseDate?.toString(FormatterUtils.FMT_DD_MM_YYYY_HH_MM_SS)
        lat = this@toDefect.latitude?.toDouble()
        lng = this@toDefect.longitude?.toDouble()
        id = guid.toString()
        thumbnailPath = this@toDefect.thumbnailPath?.value // defect's photo path
        imagePath =
            comments.firstOrNull { it.type == AttributeType.SLIDER_IMAGE.value }?.url // defect's photo
        title = this@toDefect.title
        subtitle = subtitleText
        desc = this@toDefect.text ?: ""
        address = this@toDefect.place
        editable = false
        category =
            comments.firstOrNull { it.type == AttributeType.DEFECT_CATEGORY.value }?.value?.let {
                // The category attribute value is parsed as a JSON object and only its category
                // key is used; a missing key yields null, while non-JSON text makes JSONObject
                // throw.
                with(JSONObject(it)) {
                    if (has("category")) {
                        getString("category")
                    } else {
                        null
                    }
                }
            }

        // Each DEFECT_COMMENT attribute becomes a Comment built from its value and text, in
        // attribute order.
        this.comments = comments.filter { it.type == AttributeType.DEFECT_COMMENT.value }.map {
            Comment(it.value, it.text)
        }
    }
}
