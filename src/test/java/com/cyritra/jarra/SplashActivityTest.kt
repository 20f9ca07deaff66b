/*
 * Checks where the splash screen goes for each combination of the stored id and device flag, and
 * that it waits 1.5 s. No StandIn is used, since no request is made.
 */
package com.cyritra.jarra

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private fun routeAfterSplash(vararg prefs: Pair<String, String>): String? {
        // clear() makes each call start from exactly the given preferences.
        val edit = RuntimeEnvironment.getApplication().getSharedPreferences("JArra", 0).edit().clear()
        prefs.forEach { edit.putString(it.first, it.second) }
        edit.commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing may start by 1.4 s and something must start by 1.5 s, which bounds the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun routesAfterOneAndAHalfSecondsByIdAndDeviceFlag() {
        assertEquals(ConnectToArduino::class.java.name, routeAfterSplash())
        assertEquals(LoginActivity::class.java.name, routeAfterSplash("arduino" to "true"))
        // The id alone leads to main; the device flag is not needed.
        assertEquals(MainActivity::class.java.name, routeAfterSplash("id" to "d1"))
    }
}
