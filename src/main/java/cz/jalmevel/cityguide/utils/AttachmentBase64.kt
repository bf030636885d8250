/*
 * A Serializable attachment record, and a sell status with an int value for each state.
 */
package cz.jalmevel.cityguide.utils

import java.io.Serializable

data class AttachmentBase64(val id: Int?, val name: String?, val data: String?, val url: String?) : Serializable

enum class SellStatus(val value: Int) {
    AVAILABLE(0),
    SOLD(1)
}
