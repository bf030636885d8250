/*
 * Maps column types Room cannot store directly to and from SQLite values: Date as epoch
 * milliseconds and StringPath as its string. The four annotated converters turn null into null.
 */
package cz.jalmevel.cityguide

import androidx.room.TypeConverter
import cz.jalmevel.cityguide.utils.PaymentInfo
import cz.jalmevel.et_importer.data.type.StringPath
import java.util.Date

class TypeConvertors {
    @TypeConverter
    fun dateFromLong(time: Long?): Date? = time?.let { Date(it) }

    @TypeConverter
    fun dateToLong(date: Date?): Long? = date?.time

    @TypeConverter
    fun pathFromString(path: String?): StringPath? = path?.let { StringPath(it) }

    @TypeConverter
    fun pathToString(path: StringPath?): String? = path?.value

    fun paymentFromJson(json: String?): PaymentInfo? = json?.let { PaymentInfo.fromJson(it) }
}
