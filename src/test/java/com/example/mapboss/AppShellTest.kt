/*
 * Checks the app shell of MainActivity: the two map tabs and the fragment each shows, recreation
 * from saved state, the first-run consent dialog with its stored first flag, the renewal reminder
 * and the popup each menu item opens. Each test starts the app with startApp and reads results
 * from views, preferences or the latest dialog.
 */
package com.example.mapboss

import android.os.Looper
import android.widget.PopupWindow
import android.widget.TextView
import com.example.mapboss.userauth.UserManager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppShellTest {

    @Test
    fun startsOnActiveMapsAndSwitchesTabs() {
        val activity = startApp()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("活跃地图", "备用地图"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Tab 0 shows SelMap and tab 1 AllMap; the layout ids act_selmap and act_allmap confirm
        // which fragment's view is attached.
        assertTrue(activity.fragment is SelMap)
        assertNotNull(activity.findViewById(R.id.act_selmap))

        tabs.getTabAt(1)!!.select()
        idle()
        assertTrue(activity.fragment is AllMap)
        assertNotNull(activity.findViewById(R.id.act_allmap))
        tabs.getTabAt(0)!!.select()
        idle()
        assertTrue(activity.fragment is SelMap)

        // The system recreates the activity and the shown fragment from saved state, e.g. after ending the process.
        val saved = Robolectric.buildActivity(MainActivity::class.java).setup()
        saved.recreate()
        idle()
        saved.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        saved.recreate()
        idle()
        // Although tab 1 was selected before this second recreation, the restored activity is
        // expected to show the active-maps fragment.
        assertNotNull(saved.get().findViewById(R.id.act_selmap))
    }

    @Test
    fun firstRunConsentIsStoredWhenAgreed() {
        val activity = startApp(firstRun = true)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(R.id.tv_first_content).text.contains("《用户协议》"))
        dialog.findViewById<TextView>(R.id.tv_firts_agree).performClick()
        // Agreeing stores 1 under first; reading back the default 0 would mean nothing was
        // written.
        assertEquals("1", prefs().getString("first", "0"))
        assertTrue(!activity.isFinishing)

        // The consent popup class hands its two buttons to the listener it is given.
        val pressed = mutableListOf<Int>()
        val link = object : android.text.style.ClickableSpan() { override fun onClick(widget: android.view.View) {} }
        // The listener records the id of each view it is handed, so the list shows back reported
        // as tv_first_disagree and agree as tv_firts_agree.
        val popup = com.example.mapboss.mpopwindow.FirstLoadApp(activity, { pressed.add(it.id) }, link, link)
        popup.btn_back.performClick()
        popup.btn_agree.performClick()
        assertEquals(listOf(R.id.tv_first_disagree, R.id.tv_firts_agree), pressed)
    }

    @Test
    fun firstRunConsentRefusedClosesTheApp() {
        val activity = startApp(firstRun = true)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_first_disagree).performClick()
        // Refusing finishes the activity and leaves first at its default 0.
        assertTrue(activity.isFinishing)
        assertEquals("0", prefs().getString("first", "0"))
    }

    @Test
    fun renewalReminderShowsForAnEntitlementEndingWithinAWeek() {
        val name = uniqueName()
        TestServer.paidUser(name, 1)
        startApp()
        logIn(name)
        // The end time is moved three days ahead, inside the week the reminder covers, and written
        // straight to t_user in yyyy-MM-dd HH:mm form so the second startApp reads it.
        val soon = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 3) }
        UserManager.m_userDBHelper.writableDatabase.execSQL("update t_user set end_time=?", arrayOf(SimpleDateFormat("yyyy-MM-dd HH:mm").format(soon.time)))
        startApp()
        assertEquals("请及时续费!", latestAlert())
    }

    @Test
    fun eachMenuItemOpensItsPopup() {
        val activity = startApp()
        // m_Privacy serves three items, so each popup is dismissed after its check; otherwise a
        // popup left open would pass the next item's check.
        val opened = mapOf<Int, () -> PopupWindow?>(
            R.id.action_mapsetting to { activity.m_SetFTime },
            R.id.action_timersetting to { activity.m_SetTimerMode },
            R.id.action_syssetting to { activity.m_SetSys },
            R.id.action_member to { activity.m_UsrRegModel },
            R.id.action_upolice to { activity.m_Privacy },
            R.id.action_usecurity to { activity.m_Privacy },
            R.id.action_contactus to { activity.m_adv },
            R.id.action_helper to { activity.m_Privacy })
        for ((item, popup) in opened) {
            shadowOf(activity).clickMenuItem(item)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("menu item $item", popup()!!.isShowing)
            popup()!!.dismiss()
        }
    }
}
