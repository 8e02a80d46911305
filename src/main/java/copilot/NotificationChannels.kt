/*
 * Registers one notification channel with the given id, name and importance, and does nothing when
 * getSystemService gives null.
 */
package copilot

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannels {
    fun create(context: Context, id: String, name: String, importance: Int) {
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(id, name, importance))
    }
}
