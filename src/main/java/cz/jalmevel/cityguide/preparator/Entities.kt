/*
 * Room entities for the stored guide content: sections, links from points of interest to sections,
 * items with their dates, attributes, and the controls of a section with their options. Rows refer
 * to each other only through plain id columns (sectionId, itemId, controlId, attributeItem). No
 * foreign keys are declared, so Room does not check or cascade these links.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.PrimaryKey
import cz.jalmevel.et_importer.data.type.StringPath
import java.io.Serializable
import java.util.Date

@Entity(tableName = "section")
class Section(@PrimaryKey var guid: Long, var name: String?, var ord: Int, var type: Int, var url: String?)

/**
 * With a composite primary key, each pair of idx and poi_id can be stored only once.
 */
@Entity(tableName = "poi_section", primaryKeys = ["idx", "poi_id"])
class PoiSection(var idx: Long, var poi_id: Long)

@Entity(tableName = "item")
open class Item : Serializable {
    @PrimaryKey var guid: Long = 0
    var sectionId: Long = 0
    var ord: Int = 0
    var title: String? = null
    var text: String? = null
    var textHtml: String? = null
    var textBlocks: String? = null
    var thumbnailUrl: String? = null
    /**
     * StringPath and the Date columns of ItemDate are not types Room stores natively, so Room
     * needs a type converter for them.
     */
    var thumbnailPath: StringPath? = null
}

@Entity(tableName = "item_date")
class ItemDate(@PrimaryKey var guid: Long, var itemId: Long, var startDate: Date?, var endDate: Date?) : Serializable

@Entity(tableName = "attribute")
class Attribute(
    @PrimaryKey var guid: Long,
    var attributeItem: Long?,
    var type: String?,
    var value: String?,
    var path: StringPath? = null
) : Serializable

@Entity(tableName = "control")
open class Control : Serializable {
    @PrimaryKey var guid: Long = 0
    var sectionId: Long = 0
    var type: String? = null
    var value: String? = null
}

@Entity(tableName = "control_option")
class ControlOption(
    @PrimaryKey var guid: Long,
    var controlId: Long,
    var type: String?,
    var name: String?,
    var value: String?,
    var sortIndex: Int
) : Serializable
