/*
 * A TimerTask that starts MainActivity from the given splash on its UI thread.
 */
package com.brilavel.noobs.base

import java.util.TimerTask

internal class SplashScreenStartTask(private val activity: SplashScreenActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread { activity.startMainActivity() }
    }
}
