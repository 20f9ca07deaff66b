/*
 * Checks tank choice against StandIn. A known device gets its weight stored on the server and
 * locally, then MainActivity opens. A refused choice shows the server's message and stores
 * nothing.
 */
package com.cyritra.jarra

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectTankTest : StandInTest() {

    private fun selectTank(id: String): SelectTank {
        prefs.edit().putString("id", id).commit()
        return Robolectric.buildActivity(SelectTank::class.java).setup().get()
    }

    /**
     * The choice is kept under "Jarra" in preferences file "H", apart from the app's "JArra" file.
     * null means it was never stored.
     */
    private val chosen get() = RuntimeEnvironment.getApplication().getSharedPreferences("H", 0).getString("Jarra", null)

    @Test
    fun tappingATankStoresItsWeightAndOpensMain() {
        val activity = selectTank("d1")
        activity.findViewById<View>(R.id.four).performClick()
        until { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Tank four is expected to send weight 68, which addInitialWeight.php writes into
        // original_weight.
        assertEquals("68", device("d1")!!["original_weight"])
        assertEquals("68", chosen)
    }

    @Test
    fun aRefusedChoiceShowsTheServersMessageAndStoresNothing() {
        // "nobody" has no record, so StandIn replies code 0 with msg "Unknown device", which the
        // handler passes to onServerFailure.
        val activity = selectTank("nobody")
        activity.findViewById<View>(R.id.one).performClick()
        assertEquals("Unknown device", snackbar(activity))
        assertNull(chosen)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
