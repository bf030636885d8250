package cz.jalmevel.et_importer.data.type

import java.io.Serializable

/**
 * A path of a file stored by the importer, relative to the app's files directory.
 */
data class StringPath(val value: String) : Serializable
