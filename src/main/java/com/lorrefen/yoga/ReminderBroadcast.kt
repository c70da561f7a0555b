/*
 * Posts the workout reminder when an alarm broadcast arrives. It makes sure the notification
 * channel exists on Android O and later, then builds a notification that opens MainActivity when
 * tapped and cancels itself. It posts that notification under one fixed id.
 */
package com.lorrefen.yoga

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat

/**
 * Called by the weekday alarms that DetailActivity.setReminder schedules; posts the workout
 * reminder, which opens the app when tapped.
 */
class ReminderBroadcast : BroadcastReceiver() {

    val CHANNEL_ID = "workout_reminder"
    /**
     * A fixed id means a later reminder replaces one still showing instead of adding a second.
     */
    val NOTIFICATION_ID = 1

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26, and NotificationCompat ignores the channel id on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Workout reminders", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Tapping starts MainActivity through this PendingIntent; setAutoCancel below then removes
        // the notification.
        val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), 0)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.exercises)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Time for your yoga workout!")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
