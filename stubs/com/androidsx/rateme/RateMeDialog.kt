/*
 * Replacement for com.androidsx.rateme.RateMeDialog, which no package registry here serves,
 * written from the app's caller: a dialog that asks the user to rate the app in its store.
 */
package com.androidsx.rateme

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.TextView

class RateMeDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val header = TextView(activity).apply {
            text = args.getString("appName")
            setCompoundDrawablesWithIntrinsicBounds(args.getInt("icon"), 0, 0, 0)
            compoundDrawablePadding = 24
            setBackgroundColor(args.getInt("headerColor"))
        }
        val body = TextView(activity).apply {
            text = "Do you like this app? Please rate it in the store."
            setBackgroundColor(args.getInt("bodyColor"))
        }
        for (view in listOf(header, body)) {
            view.setTextColor(Color.WHITE)
            view.setPadding(32, 32, 32, 32)
        }
        val dialog = AlertDialog.Builder(activity)
            .setCustomTitle(header)
            .setView(body)
            .setPositiveButton("Rate") { _, _ ->
                val store = Uri.parse("market://details?id=" + args.getString("packageName"))
                startActivity(Intent(Intent.ACTION_VIEW, store))
            }
            .setNegativeButton("Not now", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(Dialog.BUTTON_POSITIVE).setBackgroundColor(args.getInt("buttonColor"))
        }
        return dialog
    }

    class Builder(appPackageName: String, appName: String) {
        private val args = Bundle().apply {
            putString("packageName", appPackageName)
            putString("appName", appName)
        }

        fun setHeaderBackgroundColor(color: Int) = apply { args.putInt("headerColor", color) }
        fun setBodyBackgroundColor(color: Int) = apply { args.putInt("bodyColor", color) }
        fun showAppIcon(icon: Int) = apply { args.putInt("icon", icon) }
        fun setRateButtonBackgroundColor(color: Int) = apply { args.putInt("buttonColor", color) }
        fun build() = RateMeDialog().also { it.arguments = args }
    }
}
