package com.lorvavo.SuteevAppfree

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Calendar
import java.util.TimeZone

/**
 * The app's start on these machines (README): does the phone launcher's part and no more. Through
 * Robolectric it launches the launcher activity that the manifest names, in the manifest's
 * application, and writes a picture of the window to target/start.png and the texts shown on it to
 * target/start.txt. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        phoneMediaPlayer()
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity is read from the manifest rather than named here.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher's class name is known only at run time, so the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val window = activity.window.decorView
        // Setup and idle come first because the window needs its laid-out size, and createBitmap
        // rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory, which must already have a target folder.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Only views that are shown, in tree order, one text per line.
        val texts = views(window).filterIsInstance<TextView>().filter { it.isShown }.map { it.text }
        File("target/start.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("${launcher.name} started: target/start.png, target/start.txt")
    }
}

/** The view and all views below it. */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/**
 * Robolectric's media player plays nothing: it is given a length of 5 s for each tale's audio, and,
 * as a phone's player answers, a length of 0 while nothing is loaded (ActivityPlay asks for it in
 * onCreate).
 */
fun phoneMediaPlayer() {
    // Every loaded source reports 5000 ms.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
    // A new player reports length 0 until a source is set.
    ShadowMediaPlayer.setCreateListener { _, shadow ->
        ReflectionHelpers.setField(shadow, "mediaInfo", ShadowMediaPlayer.MediaInfo(0, 0))
    }
}

/** Puts the phone in a time zone where it is now 13:xx, past noon, when the daily alarm is set. */
fun afternoon() = TimeZone.setDefault(TimeZone.getTimeZone(
    "GMT%+d".format(13 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))))
