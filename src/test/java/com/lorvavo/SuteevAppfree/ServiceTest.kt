/*
 * Checks the background jobs under Robolectric: the daily alarm's reminder and new-version
 * notices, the boot and package-replaced receivers, and the in-app update offered through Play
 * Core's fake manager. alarm() saves a last-run time, clears posted notifications, fires the one
 * scheduled alarm, and returns notification 1234, or null when nothing was posted. Tests first
 * build the main screen or send the boot broadcast, since each of these schedules the alarm.
 */
package com.lorvavo.SuteevAppfree

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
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
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/** Jobs 11 to 14: reminders, boot, update notices, in-app update. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(app.getString(R.string.suteevpref), Context.MODE_PRIVATE)
    private val lastRun = app.getString(R.string.suteevlastrunpref)
    private val version = app.getString(R.string.suteevcurverspref)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun daysAgo(days: Long) = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)

    /** Fires the daily alarm that the main screen set, and takes what it posted. */
    private fun alarm(lastRunAt: Long): Notification? {
        prefs.edit().putLong(lastRun, lastRunAt).commit()
        // Clearing first means a null result shows that this firing posted nothing.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()
        return notifications.getNotification(1234)
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun alarmRemindsAfterAWeekThenAfterAMonthAndTellsOfANewVersionOnce() {
        Robolectric.buildActivity(MainTabsActivity::class.java).setup()
        // Storing the current version code keeps the new-version notice out of the first firings.
        prefs.edit().putInt(version, BuildConfig.VERSION_CODE).commit()
        val reminder = alarm(daysAgo(8))!!
        assertEquals(app.getString(R.string.reminder), reminder.text())
        assertEquals(MainTabsActivity::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component!!.className)
        // After the reminder, "countDay" is expected to be 30, and a last run 10 days ago then no
        // longer posts anything.
        assertEquals(30L, prefs.getLong("countDay", 0))
        assertNull(alarm(daysAgo(10)))

        // A stored code one below the build's makes the next firing post the update notice, even
        // after a run one day ago. It also saves the current code, so the notice is not posted
        // again.
        prefs.edit().putInt(version, BuildConfig.VERSION_CODE - 1).commit()
        assertEquals(app.getString(R.string.updateInfo), alarm(daysAgo(1))!!.text())
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt(version, 0))
        assertNull(alarm(daysAgo(1)))
    }

    @Test
    fun bootResetsTheLastRunAndSetsTheDailyAlarm() {
        afternoon()
        // A last run 20 days back must be replaced by a time close to now.
        prefs.edit().putLong(lastRun, daysAgo(20)).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle()
        assertTrue(prefs.getLong(lastRun, 0) > daysAgo(1))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun packageReplacedPostsTheUpdateNotice() {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        idle()
        assertEquals(app.getString(R.string.updateInfo), notifications.getNotification(1234).text())
    }

    @Test
    fun anAvailableUpdateIsOfferedAndRestartedOnceDownloaded() {
        // Play Store is absent here: Play Core's own fake stands in for it
        val main = Robolectric.buildActivity(MainTabsActivity::class.java)
        val playStore = FakeAppUpdateManager(app)
        // The activity's lazy appUpdateManager is swapped through its backing delegate field
        // before setup, so onCreate already uses the fake.
        ReflectionHelpers.setField(main.get(), "appUpdateManager\$delegate", lazyOf<AppUpdateManager>(playStore))
        // A higher version code of flexible type is what the screen is expected to offer.
        playStore.setUpdateAvailable(BuildConfig.VERSION_CODE + 1, AppUpdateType.FLEXIBLE)
        main.setup()
        idle()
        assertTrue(playStore.isConfirmationDialogVisible)

        playStore.userAcceptsUpdate()
        playStore.downloadStarts()
        playStore.downloadCompletes()
        idle()
        // After the download, the message and its restart action are searched for among all the
        // window's views, ignoring the button's letter case.
        val shown = views(main.get().window.decorView).filterIsInstance<TextView>()
        assertTrue(shown.any { it.text == "Обновление было скачано." })
        shown.single { it.text.toString().equals("RESTART", true) }.performClick()
        // Restart is expected to begin installing, which the fake shows as its splash screen.
        assertTrue(playStore.isInstallSplashScreenVisible)
    }
}
