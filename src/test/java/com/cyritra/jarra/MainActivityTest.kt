/*
 * Drives the main screen against device d1 in StandIn, with the id and device flag set so that the
 * splash would route here. It checks the weight text and the tank, valve and gas images from the
 * first getLog reply. It then changes the record between polls and checks that the 5-second clock
 * step brings the new reading. Menu items are also checked: refresh, tank and logout, which clears
 * push on the server and id and arduino locally.
 */
package com.cyritra.jarra

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : StandInTest() {

    private fun main(): MainActivity {
        prefs.edit().putString("id", "d1").putString("arduino", "true").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the first getLog reply. The text shown is the screen's reading of d1's
        // starting record.
        until { text(activity) == "6 Kg\n48.0%" }
        return activity
    }

    private fun text(activity: MainActivity) = activity.findViewById<TextView>(R.id.value).text.toString()

    private fun image(activity: MainActivity, id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Moves the clock 5 s, over the polling interval the tests expect.
     */
    private fun nextPoll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun showsTheReadingAndFollowsItAtTheNextPoll() {
        val activity = main()
        assertEquals(R.drawable.j5, image(activity, R.id.jarra))
        assertEquals(R.drawable.valve_open, image(activity, R.id.statusImage))
        assertEquals(R.drawable.no_leak, image(activity, R.id.gas_image))
        assertEquals("There is no gas leak in your house.", activity.findViewById<TextView>(R.id.gas).text)

        // edit rewrites devices.json, which StandIn reads on every request, so the next poll sees
        // it without a restart.
        edit("d1", "weight" to "15", "original_weight" to "26", "gas" to "1")
        nextPoll()
        until { text(activity) == "1 Kg\n8.0%" }
        assertEquals(R.drawable.j8, image(activity, R.id.jarra))
        assertEquals(R.drawable.leak, image(activity, R.id.gas_image))
        assertEquals("There is a gas leak in your house.", activity.findViewById<TextView>(R.id.gas).text)
    }

    @Test
    fun tappingTheValveClosesItAndTheNextPollShowsItClosed() {
        val activity = main()
        activity.findViewById<View>(R.id.statusImage).performClick()
        // closeValve.php sets status from the "status" parameter, so the record shows the value
        // the tap sent.
        until { device("d1")!!["status"] == "0" }
        nextPoll()
        // The closed image is expected once the next poll reads status 0.
        until { image(activity, R.id.statusImage) == R.drawable.valve_closed }
    }

    @Test
    fun menuRefreshesOpensTankAndLogsOut() {
        val activity = main()
        edit("d1", "weight" to "26.5")
        shadowOf(activity).clickMenuItem(R.id.refresh)
        until { text(activity) == "12.5 Kg\n100.0%" }
        assertEquals(R.drawable.j1, image(activity, R.id.jarra))

        shadowOf(activity).clickMenuItem(R.id.tank)
        assertEquals(SelectTank::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Push is set first so that logout.php's clearing to "" is visible.
        edit("d1", "push" to "token")
        shadowOf(activity).clickMenuItem(R.id.logout)
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        until { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("", device("d1")!!["push"])
        // Logout leaves id and arduino as "" rather than removing them.
        assertEquals("", prefs.getString("id", null))
        assertEquals("", prefs.getString("arduino", null))
    }
}
