/*
 * Exercises the two map tables of MainActivity, the active list in SelMap and the backup list in
 * AllMap, against MapDBHelper and the test server. Maps are seeded straight into the database with
 * insertMap or added through the add-map popup, and each result is checked in the database and in
 * rows(), which renders the table as strings such as 盟重|蛇王|60|||本. The last field marks a map as 本
 * local, 主 owned or 客 a room's map. The user's rights decide what works: a login for delete, a
 * paid user for countdowns, a VIP for server sync.
 */
package com.example.mapboss

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TableLayout
import android.widget.TextView
import com.example.mapboss.map.MapManager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MapsTest {
    /**
     * A getter, so every use opens a new helper on the same database instead of holding one across
     * the test.
     */
    private val db get() = MapDBHelper(RuntimeEnvironment.getApplication(), null, null, 1)

    private fun table(activity: MainActivity) = activity.findViewById<TableLayout>(R.id.tableMaps)

    /** The texts of the visible cells of the shown map table, one string per row. */
    private fun rows(activity: MainActivity): List<String> {
        val t = table(activity)
        // Row 0 is skipped and rows with one child or fewer are dropped, so only map rows count;
        // checkboxes are left out because CheckBox is itself a TextView.
        return (1 until t.childCount).map { t.getChildAt(it) as ViewGroup }.filter { it.childCount > 1 }.map { r ->
            (0 until r.childCount).map { r.getChildAt(it) }.filter { it.visibility == View.VISIBLE && it is TextView && it !is CheckBox }
                .joinToString("|") { (it as TextView).text }
        }
    }

    /**
     * Seeds a map with boss boss and interval 60; the default source 本地 shows as 本 in the last
     * column.
     */
    private fun insertMap(name: String, active: Int, source: String = "本地", rftime: String = "") =
        db.insertMap(AllMapModel("0", name, "boss", 60, active, rftime, 1, source))

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<Button>(id).performClick()
        idle()
    }

    private fun addMap(activity: MainActivity, popup: () -> AddMap?, name: String, server: Boolean = false) =
        submitAddMap(popup()!!, name, server)

    private fun selMap(activity: MainActivity) = activity.fragment as SelMap
    /**
     * Selecting tab 1 swaps the shown fragment, so after this call table() reads the backup table.
     */
    private fun allMap(activity: MainActivity): AllMap {
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        return activity.fragment as AllMap
    }

    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun vipUser(type: Int = 2): String {
        val name = uniqueName("vip")
        TestServer.paidUser(name, type)
        return name
    }

    /**
     * Formats now plus the given minutes, e.g. time(30) at 12:00:00 gives 12:30:00 on that date;
     * the fixed-width fields run from year down, so these strings compare correctly as text
     * against frtime.
     */
    private fun time(minutes: Int, pattern: String = "yyyy-MM-dd HH:mm:ss") =
        SimpleDateFormat(pattern).format(Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }.time)

    @Test
    fun listsActiveMapsWithLiveCountdowns() {
        val refresh = time(30)
        insertMap("比奇", 1, rftime = refresh)
        insertMap("备用", 0)
        val activity = startApp()
        // Two seconds pass so the countdown has ticked, which is why the regex accepts 30:00 or
        // any 29:ss.
        idleFor(2)
        val row = rows(activity).single()
        assertTrue(row, Regex("比奇\\|boss\\|60\\|(30:00|29:\\d\\d)\\|.*").matches(row))
        // Characters 11 to 15 of the refresh time are its HH:mm, e.g. 12:30 from a value ending
        // 12:30:00.
        assertTrue(row, row.endsWith("|" + refresh.substring(11, 16) + "|本"))
    }

    @Test
    fun addsALocalMapToTheActiveList() {
        val activity = startApp()
        click(activity, R.id.btn_saddmap)
        addMap(activity, { selMap(activity).createUserPopWin }, "盟重")
        // The expected row shows 蛇王 as the boss name and 本 as the source, and the database holds
        // the map in the active list.
        assertEquals(listOf("盟重|蛇王|60|||本"), rows(activity))
        assertEquals(1, db.readMapswhere("bl_active=1").size)
    }

    @Test
    fun addsAServerMapForAVipUserAndMarksItMine() {
        val name = vipUser()
        val activity = startApp()
        logIn(name)
        click(activity, R.id.btn_saddmap)
        // Android reports a selection with no view while the selected item's view is not made yet.
        val spinner = selMap(activity).createUserPopWin!!.contentView.findViewById<android.widget.Spinner>(R.id.spn_source)
        // Position 1 picks the server source before the popup is submitted with server = true.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        addMap(activity, { selMap(activity).createUserPopWin }, "沙城", server = true)
        assertEquals(listOf("沙城|蛇王|60|||主"), rows(activity))
        val source = db.readMapswhere("bl_active=1").single().source
        // The recorded request shows the server was asked for the map, and the stored source
        // counts as the user's own, hence 主 in the row.
        assertTrue(TestServer.requests.any { it.startsWith("/api/map/addMap") && it.contains("map_name=沙城") })
        assertTrue(MapManager.checkMapOwner(source))
    }

    @Test
    fun selectsAndDeselectsAMapRow() {
        insertMap("比奇", 1)
        val activity = startApp()
        val cell = table(activity).findViewById<TextView>(2001)
        cell.performClick()
        // Cell 2001 is the name cell of the first row; one click adds the map's id to m_TAMap and
        // a second click removes it.
        assertEquals(listOf(db.readMapswhere("bl_active=1").single().map_id.toInt()), selMap(activity).m_TAMap)
        cell.performClick()
        assertTrue(selMap(activity).m_TAMap.isEmpty())
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    fun startsCountdownsForTheSelectedMapsOfAPaidUser() {
        val name = uniqueName()
        TestServer.paidUser(name, 1)
        insertMap("比奇", 1)
        val activity = startApp()
        logIn(name)
        table(activity).findViewById<TextView>(2001).performClick()
        val before = time(60)
        val start = activity.findViewById<Button>(R.id.btn_sstarttimer)
        // The qualifiers fix a 360dp-wide screen so the start button's layout can be checked: it
        // must fit inside its bar and take about a fifth of the bar's width, allowing one pixel of
        // rounding.
        val bar = (start.parent as View).width
        assertTrue(start.right <= bar && start.width >= bar / 5 - 1)
        click(activity, R.id.btn_sstarttimer)
        idleFor(2)
        val row = rows(activity).single()
        // After two seconds a 60-minute countdown reads 1:0:00 or 59:ss, and frtime must fall
        // between the times taken just before and after the click.
        assertTrue(row, Regex("比奇\\|boss\\|60\\|(1:0:00|59:\\d\\d)\\|.*").matches(row))
        assertTrue(db.readMapswhere("bl_active=1").single().frtime in before..time(60))
    }

    @Test
    fun refusesCountdownsToAnUnpaidUser() {
        val name = uniqueName()
        TestServer.userId(name)
        insertMap("比奇", 1)
        val activity = startApp()
        logIn(name)
        table(activity).findViewById<TextView>(2001).performClick()
        click(activity, R.id.btn_sstarttimer)
        assertEquals("请至用户中心续费.", latestAlert())
        assertEquals("", db.readMapswhere("bl_active=1").single().frtime)
    }

    @Test
    fun setsTheRemainingMinutesOfOneMap() {
        val name = uniqueName()
        TestServer.paidUser(name, 1)
        insertMap("比奇", 1)
        val activity = startApp()
        logIn(name)
        // Cell 5001 opens the remaining-minutes editor; the submitted 10 minutes must land between
        // the two time(10) values taken around the submit.
        table(activity).findViewById<TextView>(5001).performClick()
        idle()
        val edit = selMap(activity).CEditRmin!!
        edit.pwer_edt_rmin.setText("10")
        val before = time(10)
        edit.contentView.findViewById<Button>(R.id.pwer_btn_submit).performClick()
        idle()
        val frtime = db.readMapswhere("bl_active=1").single().frtime
        assertTrue(frtime in before..time(10))
        assertTrue(rows(activity).single().endsWith("|" + frtime.substring(11, 16) + "|本"))
    }

    @Test
    fun movesSelectedMapsToTheBackupList() {
        insertMap("比奇", 1)
        val activity = startApp()
        table(activity).findViewById<TextView>(2001).performClick()
        click(activity, R.id.btn_sactmap)
        // rows() only counts map rows, so an empty list means the active table has no maps left.
        assertTrue(rows(activity).isEmpty())
        assertEquals("比奇", db.readMapswhere("bl_active=0").single().map_name)
    }

    @Test
    fun aRebuiltTableDropsTheSelection() {
        insertMap("比奇", 1)
        insertMap("备用", 0)
        val activity = startApp()
        logIn(vipUser())
        table(activity).findViewById<TextView>(2001).performClick()
        // Show all rebuilds the table, so the earlier selection of cell 2001 is gone and the move
        // below finds nothing selected.
        click(activity, R.id.btn_sshow_all)
        click(activity, R.id.btn_sactmap)
        assertEquals("没有选中的地图！", latestAlert())
        assertEquals(1, rows(activity).size)
        allMap(activity)
        // The backup table selects with checkboxes, the first at id 1001, instead of clickable
        // name cells.
        table(activity).findViewById<CheckBox>(1001).isChecked = true
        click(activity, R.id.btn_show_all)
        click(activity, R.id.btn_actmap)
        assertEquals("备用", db.readMapswhere("bl_active=0").single().map_name)
    }

    @Test
    fun deletesSelectedMapsAndTheServerStopsSendingThem() {
        val name = vipUser()
        val activity = startApp()
        logIn(name)
        click(activity, R.id.btn_saddmap)
        addMap(activity, { selMap(activity).createUserPopWin }, "沙城", server = true)
        insertMap("比奇", 1)
        click(activity, R.id.btn_sshow_all)
        table(activity).findViewById<TextView>(2001).performClick()
        table(activity).findViewById<TextView>(2002).performClick()
        // Both the server map and the local map are selected; after deleting, a second sync brings
        // nothing back, showing the server no longer sends the map.
        click(activity, R.id.btn_sdelete)
        confirm()
        assertTrue(rows(activity).isEmpty())
        assertTrue(db.readAllMaps().isEmpty())
        click(activity, R.id.btn_sshow_all)
        assertTrue(rows(activity).isEmpty())
    }

    @Test
    fun deleteNeedsALogin() {
        insertMap("比奇", 1)
        val activity = startApp()
        table(activity).findViewById<TextView>(2001).performClick()
        click(activity, R.id.btn_sdelete)
        assertEquals("请先登录/注册。", latestAlert())
        assertEquals(1, db.readAllMaps().size)
    }

    @Test
    fun syncsRoomMapsNowWithTheSyncButton() {
        val member = vipUser()
        val owner = vipUser(3)
        val ownerId = TestServer.userId(owner)
        // The room id is cut out of the JSON reply by regex; the member then applies to the room
        // and the owner adds 苍月, so the member's sync shows it as 客.
        val room = Regex("\"group_id\":(\\d+)").find(TestServer.get("/api/user/addGroup", "user_id" to ownerId, "group_name" to "一区",
            "group_key" to "k", "pass" to "YOUR_API_PASS"))!!.groupValues[1]
        TestServer.get("/api/user/applyFGroup", "user_id" to TestServer.userId(member), "group_id" to room, "group_key" to "k", "pass" to "YOUR_API_PASS")
        TestServer.get("/api/map/addMap", "user_id" to ownerId, "map_name" to "苍月", "boss_name" to "牛魔", "inter" to 30,
            "rftime" to "", "pass" to "YOUR_API_PASS")
        val activity = startApp()
        logIn(member)
        click(activity, R.id.btn_sshow_all)
        assertEquals(listOf("苍月|牛魔|30|||客"), rows(activity))
    }

    @Test
    fun syncEndsWhenTheReplyIsNotJson() {
        val name = vipUser()
        insertMap("比奇", 1)
        val activity = startApp()
        logIn(name)
        // Requests now go to an address whose reply is not JSON, so the sync ends with m_MMRunning
        // at 2 and the table keeps its one row.
        BuildConfig.SERVER_ADDRESS = TestServer.base + "/fun/qa?x="
        click(activity, R.id.btn_sshow_all)
        assertEquals(2, MapManager.m_MMRunning)
        assertEquals(1, rows(activity).size)
    }

    @Test
    fun syncButtonIsForVipUsersOnly() {
        val name = uniqueName()
        TestServer.paidUser(name, 1)
        val activity = startApp()
        logIn(name)
        click(activity, R.id.btn_sshow_all)
        assertEquals("请先至用户中心升级成为VIP用户。", latestAlert())
    }

    @Test
    fun syncsEveryTwentySecondsUnlessSyncIsManual() {
        val member = vipUser(3)
        val memberId = TestServer.userId(member)
        TestServer.get("/api/user/addGroup", "user_id" to memberId, "group_name" to "二区", "group_key" to "k", "pass" to "YOUR_API_PASS")
        val activity = startApp()
        logIn(member)
        TestServer.get("/api/map/addMap", "user_id" to memberId, "map_name" to "苍月", "boss_name" to "牛魔", "inter" to 30,
            "rftime" to "", "pass" to "YOUR_API_PASS")
        // With str_sys_mode 1 nothing arrives in 21 seconds; after switching to 0 the next 21
        // seconds bring the map and exactly one download request.
        prefs().edit().putString("str_sys_mode", "1").commit()
        idleFor(21)
        assertTrue(rows(activity).isEmpty())
        prefs().edit().putString("str_sys_mode", "0").commit()
        idleFor(21)
        assertEquals(listOf("苍月|牛魔|30|||客"), rows(activity))
        assertEquals(1, TestServer.requests.count { it.startsWith("/api/map/downloadMaps {user_id=$memberId}") })
    }

    @Test
    fun marksEachMapLocalMineOrTheRooms() {
        insertMap("本地图", 1)
        insertMap("我的", 1, source = "501")
        insertMap("房间的", 1, source = "502")
        db.insertOMap("501")
        val activity = startApp()
        // Only 501 is marked as owned, so the three maps show 本, 主 and 客 in the order they were
        // inserted.
        assertEquals(listOf("本", "主", "客"), rows(activity).map { it.substringAfterLast("|") })
    }

    @Test
    fun listsBackupMaps() {
        insertMap("备用", 0)
        insertMap("活跃", 1)
        val activity = startApp()
        allMap(activity)
        assertTrue(rows(activity).single().contains("备用"))
        click(activity, R.id.btn_show_all)
        assertEquals("...计时服务数(1)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addsABackupMap() {
        val activity = startApp()
        val all = allMap(activity)
        click(activity, R.id.btn_addmap)
        addMap(activity, { all.createUserPopWin }, "盟重")
        assertEquals("盟重", db.readMapswhere("bl_active=0").single().map_name)
        assertTrue(rows(activity).single().contains("盟重"))
    }

    @Test
    fun activatesALocalBackupMapWithoutTheServer() {
        insertMap("备用", 0)
        // The address is set both before and after startApp, so the activation below has no server
        // to reach and must complete locally.
        BuildConfig.SERVER_ADDRESS = "http://127.0.0.1:1"
        val activity = startApp()
        BuildConfig.SERVER_ADDRESS = "http://127.0.0.1:1"
        allMap(activity)
        table(activity).findViewById<CheckBox>(1001).isChecked = true
        click(activity, R.id.btn_actmap)
        assertTrue(rows(activity).isEmpty())
        assertEquals("备用", db.readMapswhere("bl_active=1").single().map_name)
    }

    @Test
    fun deletesSelectedBackupMaps() {
        insertMap("备用", 0)
        val activity = startApp()
        allMap(activity)
        table(activity).findViewById<CheckBox>(1001).isChecked = true
        click(activity, R.id.btn_delete)
        // confirm presses the positive button of the latest alert, here the delete confirmation.
        confirm()
        assertTrue(rows(activity).isEmpty())
        assertFalse(db.readAllMaps().any { it.map_name == "备用" })
    }
}
