/*
 * Decodes one drawable resource when constructed and cuts it into a grid of tiles, stored under
 * "column;row" keys that the indexed get operator reads. The centered cut makes each tile no wider
 * than its height, so a wide image loses equal strips on both sides instead of being stretched.
 */
package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import cz.jalmevel.et_kutils.appContext

import java.util.HashMap

import kotlin.math.min

class BackgroundImageCut(imageRes: Int, val columns: Int, val rows: Int) {

    /**
     * Stays empty if decoding fails or rows or columns is zero, so get then returns null.
     */
    val map: HashMap<String, Bitmap> = HashMap()

    operator fun get(col: Int, row: Int): Bitmap?{
        return map["$col;$row"]
    }

    /**
     * This works only because map's initializer runs before this block, since Kotlin runs
     * initializers in declaration order.
     */
    init {
        val bmp = BitmapFactory.decodeResource(appContext.resources, imageRes)
        bmp?.let {
            splitBitmapNotStretchCetered(it, rows, columns)
        }
    }

    fun splitBitmap(bitmap: Bitmap, rows: Int, columns: Int){
        if(columns == 0 || rows == 0){
            return
        }
        // Integer division drops leftover pixels: a width of 1001 over 2 columns gives 500-pixel
        // tiles.
        val thumbnailWidth = bitmap.width / columns
        val thumbnailHeight = bitmap.height / rows
        for (column in 0..(columns - 1)) {
            for (row in 0..(rows - 1)) {
                val key = "$column;$row"

                val thumbnail = Bitmap.createBitmap(
                        bitmap,
                        column * thumbnailWidth,
                        row * thumbnailHeight,
                        thumbnailWidth,
                        thumbnailHeight)
                map[key] = thumbnail
            }
        }
    }

    fun splitBitmapNotStretchCetered(bitmap: Bitmap, rows: Int, columns: Int){
        if(columns == 0 || rows == 0){
            return
        }
        val thumbnailHeight = bitmap.height / rows
        // Example: a 1000x600 source with 3 rows and 2 columns gives tile height 200, usedWidth
        // 400, tile width 200 and offset 300, so the tiles start at x 300 and 500.
        val usedWidth = min(thumbnailHeight * columns, bitmap.width)
        val thumbnailWidth: Int = usedWidth / columns
        // centers the cut area horizontally within the source bitmap
        val offset = (bitmap.width - usedWidth) / 2

        for (column in 0..(columns - 1)) {
            for (row in 0..(rows - 1)) {
                val key = "$column;$row"

                val thumbnail = Bitmap.createBitmap(
                        bitmap,
                        column * thumbnailWidth + offset,
                        row * thumbnailHeight,
                        thumbnailWidth,
                        thumbnailHeight)
                map[key] = thumbnail
            }
        }
    }

}
