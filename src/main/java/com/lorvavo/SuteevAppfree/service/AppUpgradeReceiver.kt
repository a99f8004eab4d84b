/*
 * Posts the update notice whenever its broadcast arrives and does nothing without a context.
 * Unlike the alarm path, it stores no version code.
 */
package com.lorvavo.SuteevAppfree.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorvavo.SuteevAppfree.R

class AppUpgradeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }

        val notification = Notification()
        notification.CreateNotification(context, context.getString(R.string.updateInfo))
    }
}
