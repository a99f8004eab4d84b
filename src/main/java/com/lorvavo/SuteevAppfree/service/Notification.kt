/*
 * Builds and shows one notification that uses a custom small layout with the given text and opens
 * MainTabsActivity when tapped. On Android 8.0 and later it first registers a low-importance
 * channel with vibration off. Older versions get the channel id passed to the builder, but no
 * channel is created. Every call uses notification id 1234, so a new notice replaces the previous
 * one.
 */
package com.lorvavo.SuteevAppfree.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.lorvavo.SuteevAppfree.MainTabsActivity
import com.lorvavo.SuteevAppfree.R

class Notification {
    fun CreateNotification(context: Context, text: String) {

        val CHANNEL_ID = context.getString(R.string.channel_name) // The id of the channel.
        val intent = Intent(context, MainTabsActivity::class.java)
        // Request code 0 and an intent without extras mean that repeated calls match the same
        // PendingIntent, and FLAG_IMMUTABLE stops the system from altering it.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val contentView = RemoteViews(context.packageName, R.layout.notification_small)

        contentView.setTextViewText(R.id.textView, text);
        // The click is wired to the notifLayout view as well as set as the content intent, so taps
        // on the custom view also open the activity.
        contentView.setOnClickPendingIntent(R.id.notifLayout, pendingIntent);

        val mBuilder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Сказки Сутеева"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.description = ""
            mChannel.enableVibration(false)
            // Registering a channel id that already exists creates no duplicate, so repeating this
            // on every call is harmless.
            mNotificationManager.createNotificationChannel(mChannel)
            mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setCustomContentView(contentView)
                .setSmallIcon(R.drawable.icon_main)
                .setContentIntent(pendingIntent)
                .setContentTitle("Агния Барто")
                .setContentText(text)
        } else {
            mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_main)
                .setCustomContentView(contentView)
                .setContentIntent(pendingIntent)
                .setContentTitle("Агния Барто")
                .setContentText(text)
        }

        mNotificationManager.notify(1234, mBuilder.build())
    }
}
