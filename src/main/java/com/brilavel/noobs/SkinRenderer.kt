package com.brilavel.noobs

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Draws a 64x64 skin texture as the character seen from the front or from the back.
 */
object SkinRenderer {

    enum class Side { FRONT, BACK }

    /**
     * The view is 16 x 32 texture pixels, each drawn as a scale x scale block; it is transparent
     * where no part is, and each part's second layer is drawn over its first where it is not
     * transparent.
     */
    fun getSkinPreview(skin: Bitmap, side: Side, scale: Int, model: BasicSkin.Model): Bitmap {
        val w = model.armWidth
        // A part: width, height, first layer's x, y and second layer's x, y in the texture,
        // then its x, y in the view.
        val parts = if (side == Side.FRONT) arrayOf(
            intArrayOf(8, 8, 8, 8, 40, 8, 4, 0), // head
            intArrayOf(8, 12, 20, 20, 20, 36, 4, 8), // body
            intArrayOf(w, 12, 44, 20, 44, 36, 4 - w, 8), // right arm
            intArrayOf(w, 12, 36, 52, 52, 52, 12, 8), // left arm
            intArrayOf(4, 12, 4, 20, 4, 36, 4, 20), // right leg
            intArrayOf(4, 12, 20, 52, 4, 52, 8, 20) // left leg
        ) else arrayOf(
            intArrayOf(8, 8, 24, 8, 56, 8, 4, 0),
            intArrayOf(8, 12, 32, 20, 32, 36, 4, 8),
            intArrayOf(w, 12, 48 + w, 20, 48 + w, 36, 12, 8),
            intArrayOf(w, 12, 40 + w, 52, 56 + w, 52, 4 - w, 8),
            intArrayOf(4, 12, 12, 20, 12, 36, 8, 20),
            intArrayOf(4, 12, 28, 52, 12, 52, 4, 20)
        )
        val view = IntArray(16 * 32)
        for (p in parts) for (y in 0 until p[1]) for (x in 0 until p[0]) {
            val second = skin.getPixel(p[4] + x, p[5] + y)
            view[(p[7] + y) * 16 + p[6] + x] =
                if (Color.alpha(second) != 0) second else skin.getPixel(p[2] + x, p[3] + y)
        }
        val width = 16 * scale
        val pixels = IntArray(width * 32 * scale) { view[it / width / scale * 16 + it % width / scale] }
        return Bitmap.createBitmap(pixels, width, 32 * scale, Bitmap.Config.ARGB_8888)
    }
}
