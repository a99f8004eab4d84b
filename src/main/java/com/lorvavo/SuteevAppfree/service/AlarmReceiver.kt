/*
 * Handles each alarm broadcast and decides which notification, if any, to post. It reads the
 * last-run time and the notify period from shared preferences and records now as the new last run.
 * It then compares the whole days since the previous run with that period.
 */
package com.lorvavo.SuteevAppfree.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorvavo.SuteevAppfree.R
import java.util.concurrent.TimeUnit

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val sharedPref = context?.getSharedPreferences(context.getString(R.string.suteevpref), Context.MODE_PRIVATE)
        val editor = sharedPref?.edit()
        // This defaults to 0 when nothing is stored, which yields a large day gap and sends
        // control to the reminder branch.
        val sharedLastRun = sharedPref?.getLong(context!!.getString(R.string.suteevlastrunpref), 0)
        val daysPeriodToNotifyDefault: Long = 7

        val daysPeriodToNotify = sharedPref?.getLong("countDay", daysPeriodToNotifyDefault)

        // The new time is saved before the comparison, but the comparison still uses the value
        // read above.
        editor?.putLong(context!!.getString(R.string.suteevlastrunpref), System.currentTimeMillis())
        editor?.apply()
        // Both times become whole UTC days since the epoch, so going from 23:00 to 01:00 across
        // UTC midnight counts as 1 day.
        val today = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
        val lastRun = TimeUnit.MILLISECONDS.toDays(sharedLastRun!!)

        val daysSinceLastRun = today - lastRun
        if (daysSinceLastRun < daysPeriodToNotify!!) {
            val sharedVer = sharedPref?.getInt(context!!.getString(R.string.suteevcurverspref), 0)
            val curVersionCode = context!!.packageManager.getPackageInfo(context.packageName, 0).versionCode
            // The update notice appears only once per version code, because that code is stored
            // right after posting.
            if (sharedVer!! < curVersionCode) {
                val notification = Notification()
                notification.CreateNotification(context, context.getString(R.string.updateInfo))
                editor?.putInt(context.getString(R.string.suteevcurverspref), curVersionCode);
                editor?.apply()
            }
        } else {
            // After a reminder, the period changes from the default of 7 days to 30.
            editor?.putLong("countDay", 30);
            editor?.apply()
            val notification = Notification()
            notification.CreateNotification(context!!, context.getString(R.string.reminder));
        }
    }
}
