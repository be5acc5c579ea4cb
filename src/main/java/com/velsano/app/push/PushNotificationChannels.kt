/*
 * Registers the service notification channel under SERVICE_CHANNEL_ID, with a localized name, a
 * localized description and high importance.
 */
package com.velsano.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.velsano.app.R

object PushNotificationChannels {
    const val SERVICE_CHANNEL_ID = "zhiya_service"

    fun ensureCreated(context: Context) {
        // Returns silently when no NotificationManager is available.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            SERVICE_CHANNEL_ID,
            context.getString(R.string.push_channel_service_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.push_channel_service_description)
        }
        // Repeat calls are allowed. Creating an existing channel again updates its name and
        // description but keeps the importance the user chose.
        manager.createNotificationChannel(channel)
    }
}
