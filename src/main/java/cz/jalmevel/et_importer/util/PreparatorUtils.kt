package cz.jalmevel.et_importer.util

import cz.jalmevel.et_kutils.appContext
import java.io.File

/**
 * Checks existence on every call, so each lookup touches the disk.
 */
object PreparatorUtils {
    /**
     * The stored file of a path, or null when no such file exists.
     */
    fun getLocalFileFromPath(path: String): File? = File(appContext.filesDir, path).takeIf { it.exists() }
}
