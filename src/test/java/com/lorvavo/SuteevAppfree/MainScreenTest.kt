/*
 * Checks the main screen under Robolectric: its two tab titles, the bill button, the saved
 * last-run time, the daily alarm it schedules, and the version code saved after a delay. It also
 * checks the six-tile other-apps grid with its store links, and that back and destroy each open
 * ExitActivity while a rotation does not. open builds the activity, runs the main looper until
 * idle and returns the controller, so a test can drive the lifecycle.
 */
package com.lorvavo.SuteevAppfree

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.lorvavo.SuteevAppfree.service.AlarmReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 7 and 8: the main screen, the other apps, leaving. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.getString(R.string.suteevpref), Context.MODE_PRIVATE)

    private fun open() = Robolectric.buildActivity(MainTabsActivity::class.java).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun opensWithBothTabsTheBillButtonAndTheDailyAlarm() {
        // Fixes the local hour at 13, so the alarm trigger time checked below does not depend on
        // when the test runs.
        afternoon()
        val main = open().get()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("СКАЗКИ СУТЕЕВА", "ЕЩЁ ПРИЛОЖЕНИЯ"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.title).text.toString() })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.buttonBill).visibility)
        // The screen saves the current time as the last run, so the value must be less than a
        // minute old.
        assertTrue(System.currentTimeMillis() - prefs.getLong(app.getString(R.string.suteevlastrunpref), 0) < 60000)
        // single() also fails if the screen scheduled more than one alarm.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        main.findViewById<View>(R.id.buttonAudio).performClick()
        val play = shadowOf(main).nextStartedActivity
        assertEquals(ActivityPlay::class.java.name, play.component!!.className)
        assertEquals("audio", play.getStringExtra("razd"))

        // the version code is recorded by a timer 1.5 s after the screen is shown
        val key = app.getString(R.string.suteevcurverspref)
        // Polls every 100 ms for up to 5 s, since idling the main looper does not run this timer;
        // once a value appears, the remaining rounds do not sleep.
        for (i in 1..50) if (prefs.getInt(key, 0) == 0) Thread.sleep(100)
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt(key, 0))
    }

    @Test
    fun otherAppsGridOpensTheTappedAppsStorePage() {
        val main = open().get()
        val grid = main.findViewById<GridView>(R.id.gridview)
        // The grid lists six apps, and the first tile is expected to be the riddles app.
        assertEquals(6, grid.adapter.count)
        val tile = grid.getChildAt(0)
        assertEquals("Загадки для детей", tile.findViewById<TextView>(R.id.exitTitle).text)
        assertEquals(R.drawable.exitriddles,
            shadowOf(tile.findViewById<ImageView>(R.id.exitImage).drawable).createdFromResId)
        tile.performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The item's package name is appended to the store's details link.
        assertEquals("market://details?id=com.lorvavo.riddles", store.dataString)
    }

    @Test
    fun backOrDestroyOpensExitWhichLeavesTheApp() {
        val controller = open()
        // turning the phone is not leaving
        controller.configurationChange(
            Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        controller.get().onBackPressed()
        assertEquals(ExitActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        // Destroying the activity also starts ExitActivity, and that intent is then used to build
        // the exit screen.
        controller.destroy()
        val exitIntent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(ExitActivity::class.java.name, exitIntent.component!!.className)

        val exit = Robolectric.buildActivity(ExitActivity::class.java, exitIntent).setup().get()
        exit.findViewById<View>(R.id.buttonExit).performClick()
        // Leaving moves the whole task back and finishes only the exit screen.
        assertTrue(shadowOf(exit).isTaskMovedToBack)
        assertTrue(exit.isFinishing)
    }
}
