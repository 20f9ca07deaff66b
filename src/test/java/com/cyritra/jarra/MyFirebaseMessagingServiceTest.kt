/*
 * Feeds one push with gas "1" straight to the messaging service, through the RemoteMessage stub's
 * map. It checks the notification the service posts: its channel, title, text, and that its tap
 * opens MainActivity.
 */
package com.cyritra.jarra

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    @Test
    fun aPushPostsTheLeakNotificationThatOpensMain() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(mapOf("gas" to "1")))

        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(0)
        assertEquals("my_channel_02", notification.channelId)
        assertEquals("Jarra", shadowOf(notification).contentTitle)
        assertEquals("You have a gas leak", shadowOf(notification).contentText)
        // The pending intent's saved intent shows which activity a tap would open.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }
}
