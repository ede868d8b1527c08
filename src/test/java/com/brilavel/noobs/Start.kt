/*
 * Keeps a stack of live activities, each with the request code that started it; the newest is top.
 * Steps act on top, or on the dialog showing over it. After every step, follow() runs the main
 * looper and opens whatever the top activity started. It also removes finished activities and
 * delivers their results to the new top, until nothing changes. Each step's effect is printed.
 */
package com.brilavel.noobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric, its host here, as Android would: the manifest's launcher
 * activity first, then each activity the app starts, with results handed back on Back and Up.
 * Takes the user's steps from the system property "steps" (see README). It asserts nothing and
 * is no test: surefire's default patterns skip it; run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The Int is the request code; -1 marks the launched activity, and results are delivered only
     * for codes of 0 or more.
     */
    private val activities = mutableListOf<Pair<ActivityController<out Activity>, Int>>()
    /**
     * Throws once every activity has finished and the stack is empty.
     */
    private val top get() = activities.last().first.get()
    /**
     * Numbers the screenshots from 1.
     */
    private var shots = 0

    @Test
    fun start() {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1)
        // Steps are separated by spaces; empty pieces are dropped, so doubled spaces do no harm.
        val steps = System.getProperty("steps", "").split(" ").filter { it.isNotEmpty() }
        for (step in steps.ifEmpty { listOf("print", "shot") }) {
            // Without a colon, substringAfter returns the whole step; only card, fav, tap and wait
            // use arg. For example, "card:2" gives name card and arg "2".
            val arg = step.substringAfter(":")
            when (step.substringBefore(":")) {
                "card" -> card(arg.toInt()).performClick()
                "fav" -> card(arg.toInt()).findViewById<View>(R.id.ic_fav).performClick()
                "tap" -> (dialog()?.window ?: top.window).decorView
                    .findViewById<View>(app.resources.getIdentifier(arg, "id", app.packageName)).performClick()
                "menu" -> shadowOf(top).clickMenuItem(R.id.favorites)
                "back" -> dialog()?.cancel() ?: top.onBackPressed()
                "up" -> shadowOf(top).clickMenuItem(android.R.id.home)
                "grant" -> {
                    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    // The system answers the request on screen, if there is one.
                    shadowOf(top).lastRequestedPermission?.let {
                        // A zero for each permission is PERMISSION_GRANTED, as the real system
                        // would answer.
                        top.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
                    }
                }
                "wait" -> {
                    // Sleeps in real time and also advances the looper by the same number of
                    // seconds. Waits timed either way then elapse; "wait:3" gives 3000 ms and 3 s.
                    Thread.sleep(arg.toLong() * 1000)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(arg.toLong()))
                }
                "print" -> print()
                "shot" -> shot()
                else -> throw IllegalArgumentException("unknown step $step")
            }
            // Handles the activities the step started or finished before reporting which one is on
            // screen.
            follow()
            println("[$step] on screen: ${top.javaClass.simpleName}")
        }
    }

    private fun open(intent: Intent, requestCode: Int) {
        val name = intent.component?.className
        // An intent with no component class, such as a permission request or a store link, is
        // printed rather than opened.
        if (name == null) {
            val permissions = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
            println("handed to the system: ${intent.action} ${permissions?.toList() ?: intent.data}, code $requestCode")
        } else {
            val activity = Class.forName(name).asSubclass(Activity::class.java)
            // The activity beneath is left resumed, not paused or stopped.
            activities += Robolectric.buildActivity(activity, intent).setup() to requestCode
            println("started ${top.javaClass.simpleName}")
        }
        follow()
    }

    /** Opens what the app started and closes what it finished, handing results to the caller. */
    private fun follow() {
        // Runs every queued task, so posted ad loads and click effects happen before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(top).nextStartedActivityForResult
        // Only the top's started activities are looked at; they are opened before any finished
        // activity is removed.
        if (started != null) return open(started.intent, started.requestCode)
        // Looks at the whole stack, so a launcher that finishes after starting the next screen is
        // also removed.
        val finished = activities.firstOrNull { it.first.get().isFinishing } ?: return
        val wasTop = finished == activities.last()
        activities -= finished
        val (controller, requestCode) = finished
        controller.pause().stop().destroy()
        println("finished ${controller.get().javaClass.simpleName}")
        // A result goes only to the activity that was beneath the finished one, and only when it
        // expected one.
        if (wasTop && requestCode >= 0) {
            val done = shadowOf(controller.get())
            shadowOf(top).callOnActivityResult(requestCode, done.resultCode, done.resultIntent)
        }
        // Recurses one change at a time until nothing is started or finishing.
        follow()
    }

    private fun card(n: Int): View {
        val rv = top.findViewById<RecyclerView>(R.id.rv)
        // n counts from 1, so card(1) is adapter position 0; scrolling first binds a view holder,
        // and !! throws if none is bound.
        rv.scrollToPosition(n - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return rv.findViewHolderForAdapterPosition(n - 1)!!.itemView
    }

    private fun print() {
        println("== ${top.javaClass.simpleName}: ${top.title}")
        print(top.window.decorView, "")
        dialog()?.let {
            println("== dialog")
            print(it.window!!.decorView, "")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
        // Cleared so each toast is printed once.
        ShadowToast.reset()
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()
            ?.forEach { println("== saved: $it (${it.length()} bytes)") }
    }

    private fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun print(view: View, indent: String) {
        // Hidden views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) app.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val checked = if ((view as? Checkable)?.isChecked == true) " (checked)" else ""
        // Only views with an id or text are printed, e.g. a TextView with id skin_name_tv and text
        // X prints TextView skin_name_tv "X", indented two spaces per level.
        if (id.isNotEmpty() || text.isNotEmpty()) println("$indent${view.javaClass.simpleName} $id$text$checked")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }

    private fun shot() {
        val view = top.window.decorView
        // Throws if the window has not been laid out and its size is still zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        dialog()?.window?.decorView?.let {
            // Centres the dialog over the screen; a 900-pixel-wide dialog on a 1080-pixel-wide
            // window is shifted 90 pixels right.
            canvas.translate((view.width - it.width) / 2f, (view.height - it.height) / 2f)
            it.draw(canvas)
        }
        // The target folder must already exist, or opening the stream throws.
        val file = File("target/screen-${++shots}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${file.absolutePath}")
    }
}
