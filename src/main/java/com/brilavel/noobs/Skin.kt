/*
 * Holds one skin's name, preview bitmaps, filename and mutable favorite flag.
 */
package com.brilavel.noobs

import android.graphics.Bitmap

data class Skin (
    val name: String,
    val frontPreview: Bitmap,
    val backPreview: Bitmap,
    val filename: String,
    var inFav: Boolean)

const val FAVORITE = "favorite"
