/*
 * Drives the device-connection screen under Robolectric against a StandInTest backend. It checks
 * that the device's web page is loaded from StandIn, and that a nine-slide tutorial opens at start
 * and again from the menu. It also checks that leaving for login takes two taps on proceed and
 * stores the "arduino" flag, which SplashActivityTest shows routes later starts to LoginActivity.
 */
package com.cyritra.jarra

import android.app.Dialog
import android.view.View
import android.webkit.WebView
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter
import com.daimajia.slider.library.Tricks.ViewPagerEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConnectToArduinoTest : StandInTest() {

    private fun slides(dialog: Dialog): Int {
        assertTrue(dialog.isShowing)
        val pager = dialog.findViewById<ViewPagerEx>(com.daimajia.slider.library.R.id.daimajia_slider_viewpager)
        // realCount gives the slide count itself, because the looping adapter's own count is not
        // the number of slides.
        return (pager.adapter as InfinitePagerAdapter).realCount
    }

    @Test
    fun showsTheDevicePageAndTutorialThenProceedsToLoginOnTheSecondTap() {
        val activity = Robolectric.buildActivity(ConnectToArduino::class.java).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        // pointAt has set the device address to StandIn, whose "/" context serves the set-up page.
        assertEquals(standIn.address, web.lastLoadedUrl)
        val tutorial = ShadowDialog.getLatestDialog()
        assertEquals(9, slides(tutorial))
        tutorial.dismiss()

        shadowOf(activity).clickMenuItem(R.id.tutorial)
        // A menu tap must build a new dialog, not re-show the dismissed one.
        assertNotSame(tutorial, ShadowDialog.getLatestDialog())
        assertEquals(9, slides(ShadowDialog.getLatestDialog()))

        val refresh = activity.findViewById<View>(R.id.refresh)
        refresh.performClick()
        refresh.performClick()
        // Two taps are expected to give a single reload.
        assertEquals(1, web.reloadInvocations)

        val proceed = activity.findViewById<View>(R.id.proceed)
        proceed.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The first tap only shows a dialog; no activity starts until the second tap.
        assertNull(shadowOf(activity).nextStartedActivity)
        proceed.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("true", prefs.getString("arduino", null))
    }
}
