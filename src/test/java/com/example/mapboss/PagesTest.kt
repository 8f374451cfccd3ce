/*
 * Robolectric tests that open pages and popups from MainActivity's options menu. Each test checks
 * either the URL a web view last loaded or a request that reached TestServer. The help centre,
 * FAQ, user agreement and privacy pages all load into the one web view inside m_Privacy, so pageOf
 * reads that view for every page check. menu clicks an item and then calls idle(), so the popup it
 * opens is there before the test looks for it.
 */
package com.example.mapboss

import android.webkit.WebView
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * Returns the last URL loaded into m_Privacy's web view, and null if nothing has been loaded.
     * The !! throws if no test step has created m_Privacy yet.
     */
    private fun pageOf(activity: MainActivity) =
        shadowOf(activity.m_Privacy!!.contentView.findViewById<WebView>(R.id.wbv_agmnt_view)).lastLoadedUrl

    private fun menu(activity: MainActivity, item: Int) {
        shadowOf(activity).clickMenuItem(item)
        idle()
    }

    @Test
    fun helpCentreOpensTheServersHelpPage() {
        val activity = startApp()
        menu(activity, R.id.action_helper)
        assertEquals(TestServer.base + "/fun/helpcenter", pageOf(activity))
    }

    @Test
    fun adviceReachesTheServerAsTyped() {
        val activity = startApp()
        menu(activity, R.id.action_contactus)
        val advice = activity.m_adv!!
        // Submitting with nothing typed must show the empty-advice alert first.
        advice.contentView.findViewById<Button>(R.id.btn_adv_submit).performClick()
        assertEquals("建议为空。", latestAlert())
        // The text mixes spaces, '&' and '#', which would split or cut a query string if sent raw.
        // The check below expects it in the logged request exactly as typed.
        advice.edt_con.setText("计时 很好 & 好用#1")
        advice.contentView.findViewById<Button>(R.id.btn_adv_submit).performClick()
        // The popup closes on submit, before the request is seen, so the request is awaited rather
        // than asserted at once.
        assertFalse(advice.isShowing)
        await { TestServer.requests.any { it.startsWith("/api/user/submitAdv") && it.contains("adv_con=计时 很好 & 好用#1") } }
    }

    @Test
    fun faqOpensFromTheAdvicePage() {
        val activity = startApp()
        menu(activity, R.id.action_contactus)
        // The FAQ link on the advice popup also loads into m_Privacy's web view, not into a view
        // of its own.
        activity.m_adv!!.contentView.findViewById<Button>(R.id.btn_adv_link).performClick()
        assertEquals(TestServer.base + "/fun/qa", pageOf(activity))
    }

    @Test
    fun userAgreementShowsTheBundledPageAndCloses() {
        val activity = startApp()
        menu(activity, R.id.action_upolice)
        assertEquals("file:///android_asset/agreement.html", pageOf(activity))
        activity.m_Privacy!!.contentView.findViewById<Button>(R.id.btn_agreement_goback).performClick()
        assertFalse(activity.m_Privacy!!.isShowing)
    }

    @Test
    fun privacyPolicyShowsTheBundledPage() {
        val activity = startApp()
        menu(activity, R.id.action_usecurity)
        assertEquals("file:///android_asset/privacy.html", pageOf(activity))
        assertTrue(activity.m_Privacy!!.isShowing)
    }
}
