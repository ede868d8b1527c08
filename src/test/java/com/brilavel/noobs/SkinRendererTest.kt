package com.brilavel.noobs

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkinRendererTest {
    private val skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)

    private fun fill(x: Int, y: Int, width: Int, height: Int, color: Int) {
        for (i in x until x + width) for (j in y until y + height) skin.setPixel(i, j, color)
    }

    /** The colour of the view's texture pixel x, y, drawn as a 10 x 10 block. */
    private fun Bitmap.at(x: Int, y: Int) = getPixel(x * 10 + 5, y * 10 + 5)

    @Test
    fun drawsEachPartAtItsPlaceWithTheSecondLayerOverTheFirst() {
        // Head, body, right arm, left arm, right leg, left leg: front face x, y, back face x, y,
        // width and height, with ALEX's 3-pixel arms.
        val faces = listOf(
            intArrayOf(8, 8, 24, 8, 8, 8), intArrayOf(20, 20, 32, 20, 8, 12),
            intArrayOf(44, 20, 51, 20, 3, 12), intArrayOf(36, 52, 43, 52, 3, 12),
            intArrayOf(4, 20, 12, 20, 4, 12), intArrayOf(20, 52, 28, 52, 4, 12))
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA)
        faces.forEachIndexed { i, f ->
            fill(f[0], f[1], f[4], f[5], colors[i])
            fill(f[2], f[3], f[4], f[5], colors[i])
        }
        skin.setPixel(43, 11, Color.WHITE) // the head's second layer, front
        skin.setPixel(59, 11, Color.BLACK) // and back
        val front = SkinRenderer.getSkinPreview(skin, SkinRenderer.Side.FRONT, 10, BasicSkin.Model.ALEX)
        val back = SkinRenderer.getSkinPreview(skin, SkinRenderer.Side.BACK, 10, BasicSkin.Model.ALEX)

        val frontPlaces = listOf(4 to 0, 4 to 8, 1 to 8, 12 to 8, 4 to 20, 8 to 20)
        val backPlaces = listOf(4 to 0, 4 to 8, 12 to 8, 1 to 8, 8 to 20, 4 to 20)
        colors.forEachIndexed { i, color ->
            assertEquals(color, front.at(frontPlaces[i].first, frontPlaces[i].second))
            assertEquals(color, back.at(backPlaces[i].first, backPlaces[i].second))
        }
        assertEquals(Color.WHITE, front.at(7, 3))
        assertEquals(Color.BLACK, back.at(7, 3))
        for (view in listOf(front, back)) {
            assertEquals(160, view.width)
            assertEquals(320, view.height)
            assertEquals(Color.BLUE, view.at(if (view == front) 3 else 12, 19))
            assertEquals(Color.TRANSPARENT, view.at(0, 8)) // beside the 3-pixel arms
            assertEquals(Color.TRANSPARENT, view.at(15, 19))
            assertEquals(Color.TRANSPARENT, view.at(3, 0)) // beside the head
            assertEquals(Color.TRANSPARENT, view.at(3, 31)) // beside the legs
        }
    }
}
