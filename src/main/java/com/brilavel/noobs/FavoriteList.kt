/*
 * Stores favorite skin filenames as a JSON string array in private shared preferences under the
 * FAVORITE key. getList loads them into a cache that addSkin and removeSkin edit and write back,
 * so call getList first.
 */
package com.brilavel.noobs

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

class FavoriteList(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(FAVORITE, Context.MODE_PRIVATE)
    private var listofSkins: Array<String> = emptyArray()

    fun getList(): Array<String> {
        var list = Gson().fromJson(
            sharedPreferences.getString(FAVORITE, null),
            Array<String>::class.java
        )
        // Gson yields null when nothing is stored yet, so an empty array is used instead.
        if (list == null) list = emptyArray()
        listofSkins = list
        return list
    }

    fun addSkin(filename: String) {
        listofSkins += filename
        sharedPreferences.edit().putString(FAVORITE, Gson().toJson(listofSkins)).apply()
    }

    fun removeSkin(filename: String) {
        val list = listofSkins.toMutableList()
        // Removes only the first matching entry.
        list.remove(filename)
        listofSkins = list.toTypedArray()
        sharedPreferences.edit().putString(FAVORITE, Gson().toJson(list)).apply()
    }

}
