@file:JvmName("SkinKt")

package com.brilavel.noobs

/**
 * Names both the preferences file and the key that holds the JSON list inside it.
 */
const val FAVORITE = "favorite"
