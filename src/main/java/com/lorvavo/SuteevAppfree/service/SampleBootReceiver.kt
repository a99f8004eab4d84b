/*
 * After boot completes, sets the last-run time in shared preferences to now and schedules a daily
 * inexact RTC_WAKEUP alarm. That alarm sends broadcasts to AlarmReceiver, starting at the next
 * noon. Broadcasts with any other action are ignored. Because of the reset, AlarmReceiver measures
 * its first day gap from the boot time.
 */
package com.lorvavo.SuteevAppfree.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorvavo.SuteevAppfree.R
import java.util.Calendar

class SampleBootReceiver : BroadcastReceiver() {
    private var alarmIntent: PendingIntent? = null
    private var alarmMgr: AlarmManager? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val calendar: Calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            // Targets noon today, or tomorrow if noon has already passed, so that it does not fire
            // at once after boot.
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            // For example, booting at 14:30 gives 12:00 today, which has already passed, so the
            // first alarm fires at 12:00 tomorrow. Booting at 09:00 keeps 12:00 today.
            if (calendar.timeInMillis <= System.currentTimeMillis()) calendar.add(Calendar.DATE, 1)


            alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmIntent = Intent(context, AlarmReceiver::class.java).let { intent ->
                PendingIntent.getBroadcast(context, 0, intent, 0)
            }
            val sharedPref = context.getSharedPreferences(context.getString(R.string.suteevpref), Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            // Saving the boot time as the last run restarts AlarmReceiver's day count from this
            // point.
            editor.putLong(
                context.getString(R.string.suteevlastrunpref),
                System.currentTimeMillis()
            )
            editor.apply()
            // The same component, request code 0 and flags 0 match the PendingIntent built above,
            // so both refer to one system object. Setting an alarm with it replaces any earlier
            // alarm that used this intent.
            val pendingIntent = Intent(context, AlarmReceiver::class.java).let { intent ->
                PendingIntent.getBroadcast(context, 0, intent, 0)
            }

            // The daily repeat is inexact, so delivery can drift from noon.
            alarmMgr?.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                pendingIntent
            )
        }
    }
}
