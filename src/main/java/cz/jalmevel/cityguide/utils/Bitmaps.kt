/*
 * Draws a pin bitmap and a rotated direction arrow onto one larger canvas, with the arrow centred
 * over it, and returns null when the arrow drawable cannot be loaded.
 */
package cz.jalmevel.cityguide.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.etBitmap

class Bitmaps {
    companion object {

        fun mergePinDirection(pin: Bitmap, direction: Float): Bitmap? {

            // dist is how much taller the pin is than wide; a 40x60 pin gives dist 20 and an 80x80
            // result.
            val dist: Int = pin.height - pin.width
            val result = Bitmap.createBitmap(pin.width + dist * 2, pin.height + dist, pin.config)

            val directionBitmap = etBitmap(R.drawable.direction)

            if (directionBitmap != null) {
                val canvas = Canvas(result)

                val rotateMatrix = Matrix().apply { postRotate(direction) }

                val pinX = dist.toFloat()
                val pinY = dist.toFloat()
                // Offsetting by dist on both axes centres the pin horizontally and puts it flush
                // with the bottom edge.
                canvas.drawBitmap(pin, pinX, pinY, null)

                // Rotating through a matrix enlarges the bitmap to bound the turned image, so its
                // new size is read afterwards for centring.
                val rotatedDirection = Bitmap.createBitmap(
                    directionBitmap,
                    0,
                    0,
                    directionBitmap.width,
                    directionBitmap.height,
                    rotateMatrix,
                    true
                )

                val directX = (result.width.toFloat() - rotatedDirection.width) / 2
                val directY = (result.height.toFloat() - rotatedDirection.height) / 2
                canvas.drawBitmap(rotatedDirection, directX, directY, null)
            } else {
                return null
            }

            return result
        }
    }
}
