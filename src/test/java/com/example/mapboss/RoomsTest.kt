/*
 * Robolectric tests for rooms, seen from the owner's console and from a member's console. Most
 * setup goes straight to TestServer's API (roomOf, member, inviteUser), and the UI is then driven
 * on a freshly started app. The helpers that open screens record the current popup, do the action,
 * assert it is still the same instance, and then await a different one. This shows the reply is
 * handled off the main thread and the popup is built again afterwards. Tables are read through
 * texts, and buttons inside table rows are clicked by the numeric view ids the app gives them.
 */
package com.example.mapboss

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TableLayout
import android.widget.TextView
import com.example.mapboss.group.GroupManager
import com.example.mapboss.userauth.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    /**
     * Added to every direct TestServer call that the tests make.
     */
    private val pass = "pass" to "YOUR_API_PASS"

    private fun click(view: View?, id: Int) {
        view!!.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Every child of the table must be a ViewGroup row, or the cast throws. Buttons are TextViews,
     * so their labels are joined in too: a row showing "ab", "abcd" and a 送客 button reads
     * "ab|abcd|送客". Hidden cells are skipped and rows with no visible text are dropped, while
     * header rows with text stay.
     */
    private fun texts(table: TableLayout): List<String> = (0 until table.childCount).map { table.getChildAt(it) as android.view.ViewGroup }
        .map { r -> (0 until r.childCount).map { r.getChildAt(it) }.filter { it is TextView && it.visibility == View.VISIBLE }
            .joinToString("|") { (it as TextView).text } }.filter { it.isNotBlank() }

    /** A type-3 user with a room on the server; returns the room id. */
    private fun roomOf(owner: String, key: String = "k1"): String {
        TestServer.paidUser(owner, 3)
        // The room is created with the name 一区 and the given key, and its id is taken from the
        // group_id in the reply. The !! throws if the reply carries no group_id.
        return Regex("\"group_id\":(\\d+)").find(TestServer.get("/api/user/addGroup", "user_id" to TestServer.userId(owner),
            "group_name" to "一区", "group_key" to key, pass))!!.groupValues[1]
    }

    private fun member(room: String? = null, key: String = "k1"): String {
        val name = uniqueName("member")
        TestServer.paidUser(name, 2)
        // Applying with the room's key joins the room, while a wrong key, such as "wrong", leaves
        // an application pending for the owner.
        if (room != null) TestServer.get("/api/user/applyFGroup", "user_id" to TestServer.userId(name), "group_id" to room, "group_key" to key, pass)
        return name
    }

    private fun memberCentre(activity: MainActivity, name: String) {
        // Logging out first lets one test switch between the owner and member accounts on the same
        // activity.
        UserManager.logout()
        logIn(name)
        shadowOf(activity).clickMenuItem(R.id.action_member)
        idle()
    }

    private fun ownerConsole(activity: MainActivity, owner: String): View {
        memberCentre(activity, owner)
        return consoleAfter(activity) { click(activity.m_MemCenter!!.contentView, R.id.btn_mc_gpownReg) }
    }

    /** The owner console that action opens once the server has answered; the screen stays live meanwhile. */
    private fun consoleAfter(activity: MainActivity, action: () -> Unit): View {
        val before = activity.m_GroupOwnManager
        action()
        // Before the reply nothing may have replaced the console. `before` is null on the first
        // open, and the identity check (!==) still counts a console reopened with the same class.
        assertSame(before, activity.m_GroupOwnManager)
        await { activity.m_GroupOwnManager !== before }
        return activity.m_GroupOwnManager!!.contentView
    }

    private fun memberConsole(activity: MainActivity, name: String): View {
        memberCentre(activity, name)
        click(activity.m_MemCenter!!.contentView, R.id.btn_mc_gpaddReg)
        // The member console is m_GAManager, returned only once both of its lists have loaded.
        return loaded(activity.m_GAManager!!.contentView)
    }

    /** The owner's applications and invitations, shown once both lists have come from the server. */
    private fun lists(activity: MainActivity, console: View): View {
        val before = activity.m_OApp
        click(console, R.id.btn_gpom_uwlist)
        // The applications popup counts as shown only when a new m_OApp instance exists.
        await { activity.m_OApp !== before }
        return activity.m_OApp!!.contentView
    }

    /** The member console once both its lists have come from the server. */
    private fun loaded(console: View): View {
        // The progress bar is set to GONE once both lists have come.
        await { console.findViewById<View>(R.id.pbBar_gaman_progress).visibility == View.GONE }
        return console
    }

    /**
     * Lists the rooms the user belongs to, as server text. Tests look for "group_id":<room> in it.
     */
    private fun roomsOf(name: String) = TestServer.get("/api/user/queryAGroup", "user_id" to TestServer.userId(name), pass)
    private fun invitationsOf(name: String) = TestServer.get("/api/user/queryInvGroup", "user_id" to TestServer.userId(name), pass)

    private fun waitForRooms() {
        // Blocks the test thread until GroupManager's counter reaches 2. idle() then runs the UI
        // work posted after the reply.
        while (GroupManager.m_CSRuning < 2) Thread.sleep(10)
        idle()
    }

    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun ownerConsoleShowsTheRoomAndItsMembers() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val guest = member(room)
        val console = ownerConsole(startApp(), owner)
        assertEquals("房间号码：$room", console.findViewById<TextView>(R.id.tv_gpom_gpid).text)
        assertEquals("房间密码：k1", console.findViewById<TextView>(R.id.tv_gpom_gpkey).text)
        // The count of 2 is the owner plus the one guest.
        assertEquals("房间人数：2", console.findViewById<TextView>(R.id.tv_gpom_gpmem).text)
        val rows = texts(console.findViewById(R.id.tab_gpom_group))
        // A guest row shows the first 14 characters of the name, then the full name, then the
        // remove button. take(14) leaves a shorter name whole.
        assertTrue(rows.toString(), rows.contains(guest.take(14) + "|" + guest + "|送客"))
    }

    @Test
    fun createsMyRoomWithTheKeyAsTyped() {
        val owner = uniqueName("owner")
        TestServer.paidUser(owner, 3)
        val activity = startApp()
        val console = ownerConsole(activity, owner)
        assertEquals(View.VISIBLE, console.findViewById<View>(R.id.btn_gpom_new).visibility)
        click(console, R.id.btn_gpom_new)
        val form = activity.m_GroupOwnedNew!!
        form.edt_gname!!.setText("沙巴克")
        // The space and '+' in the key would change under form decoding if they were sent
        // unencoded. The key must come back exactly as typed, both on the console and on the
        // server.
        form.edt_gkey!!.setText("k 1+x")
        val again = consoleAfter(activity) { click(form.contentView, R.id.btn_gponew_submit) }
        assertEquals("房间名：沙巴克", again.findViewById<TextView>(R.id.tv_gpom_gpname).text)
        assertEquals("房间密码：k 1+x", again.findViewById<TextView>(R.id.tv_gpom_gpkey).text)
        assertTrue(TestServer.get("/api/user/queryGroup", "user_id" to TestServer.userId(owner), pass).contains("\"group_key\":\"k 1+x\""))
    }

    @Test
    fun changesMyRoomsKeyAfterCheckingTheOldOne() {
        val owner = uniqueName("owner")
        roomOf(owner)
        val activity = startApp()
        click(ownerConsole(activity, owner), R.id.btn_gpom_chgpwd)
        val form = activity.m_GroupOwnedChgPwd!!
        form.edt_opass!!.setText("wrong")
        form.edt_npass!!.setText("k2")
        form.edt_cnpass!!.setText("k2")
        click(form.contentView, R.id.btn_gpochgpwd_submit)
        // A wrong old key must raise this alert and leave the form open for another try.
        assertEquals("房间密码不正确，请重新输入！", latestAlert())
        form.edt_opass!!.setText("k1")
        val again = consoleAfter(activity) { click(form.contentView, R.id.btn_gpochgpwd_submit) }
        // The console is built again with the new key.
        assertEquals("房间密码：k2", again.findViewById<TextView>(R.id.tv_gpom_gpkey).text)
        assertTrue(TestServer.get("/api/user/queryGroup", "user_id" to TestServer.userId(owner), pass).contains("\"group_key\":\"k2\""))
    }

    @Test
    fun removesAMemberButNotTheOwner() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val guest = member(room)
        val console = ownerConsole(startApp(), owner)
        val table = console.findViewById<TableLayout>(R.id.tab_gpom_group)
        // Row buttons are numbered in table order. 3001 is the owner's row, which only gives an
        // alert.
        click(table, 3001)
        assertEquals("房主不能走。", latestAlert())
        // 3002 is the guest's row.
        click(table, 3002)
        // The table is built again after the reply, and the screen stays live meanwhile.
        assertEquals(2, texts(table).count { it.endsWith("送客") })
        await { texts(table).count { it.endsWith("送客") } == 1 }
        assertFalse(roomsOf(guest).contains("\"group_id\":$room"))
        assertEquals("房间人数：1", console.findViewById<TextView>(R.id.tv_gpom_gpmem).text)
    }

    @Test
    fun showsMyRoomsLog() {
        val owner = uniqueName("owner")
        val room = roomOf(owner, "钥 匙&2")
        val activity = startApp()
        click(ownerConsole(activity, owner), R.id.btn_gpom_log)
        val url = shadowOf(activity.m_Privacy!!.contentView.findViewById<WebView>(R.id.wbv_agmnt_view)).lastLoadedUrl
        // The log page URL carries the room id and the key form-encoded as UTF-8, with the space
        // as '+' and '&' as %26.
        assertEquals(TestServer.base + "/logView?group_id=$room&key=%E9%92%A5+%E5%8C%99%262&pass=LOG_VIEW_PASS_PLACEHOLDER", url)
        // Fetches the page itself and requires that it does not show the wrong-room-or-key
        // message.
        assertFalse(java.net.URL(url).readText().contains("房间号或密码不正确。"))
    }

    @Test
    fun showsTheApplicationsAndInvitationsJustFetched() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        // A wrong key leaves a pending application. The invitee below is invited directly through
        // the API instead.
        val applicant = member(room, key = "wrong")
        val invitee = member()
        TestServer.get("/api/user/inviteUser", "group_id" to room, "owner_id" to TestServer.userId(owner), "user_id" to TestServer.userId(invitee), "group_name" to "一区", pass)
        val activity = startApp()
        val lists = lists(activity, ownerConsole(activity, owner))
        // A pending application row ends with its approve and refuse buttons.
        assertTrue(texts(lists.findViewById(R.id.tab_uwlist_app)).any { it.contains(applicant) && it.endsWith("同意|不同意") })
        assertTrue(texts(lists.findViewById(R.id.tab_uwlist_inv)).any { it.contains(invitee) })
    }

    private fun applicationList(owner: String, room: String): Pair<MainActivity, String> {
        val applicant = member(room, key = "wrong")
        val activity = startApp()
        lists(activity, ownerConsole(activity, owner))
        return activity to applicant
    }

    @Test
    fun approvesAnApplication() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val (activity, applicant) = applicationList(owner, room)
        // 3001 is the approve button of the first application row.
        click(activity.m_OApp!!.contentView, 3001)
        waitForRooms()
        assertTrue(roomsOf(applicant).contains("\"group_id\":$room"))
        assertTrue(texts(activity.m_OApp!!.contentView.findViewById(R.id.tab_uwlist_app)).none { it.contains(applicant) })
    }

    @Test
    fun rejectsAnApplication() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val (activity, applicant) = applicationList(owner, room)
        // 4001 is the refuse button of the first application row.
        click(activity.m_OApp!!.contentView, 4001)
        waitForRooms()
        assertFalse(roomsOf(applicant).contains("\"group_id\":$room"))
        // A refused application must also leave the owner's pending list on the server.
        assertEquals(TestServer.get("/api/user/queryUWList", "user_id" to TestServer.userId(owner), pass).contains(applicant), false)
    }

    private fun searchFor(activity: MainActivity, owner: String, code: String): View {
        lists(activity, ownerConsole(activity, owner))
        click(activity.m_OApp!!.contentView, R.id.btn_uwlsit_inv)
        val search = activity.m_InvUser!!
        search.edt_search.setText(code)
        // The search code is the target's user name as returned by member().
        click(search.contentView, R.id.btn_invuser_search)
        // The bar shows while the server looks.
        val bar = search.contentView.findViewById<View>(R.id.pbBar_invuser_progress)
        assertEquals(View.VISIBLE, bar.visibility)
        await { bar.visibility == View.GONE }
        return search.contentView
    }

    @Test
    fun searchesUsersToInvite() {
        val owner = uniqueName("owner")
        roomOf(owner)
        val target = member()
        val activity = startApp()
        val rows = texts(searchFor(activity, owner, target).findViewById(R.id.tab_invuser_app))
        // drop(1) removes the header row, leaving the one match with its invite button.
        assertEquals(listOf(target.take(14) + "|" + target + "|邀请"), rows.drop(1))
        click(activity.m_InvUser!!.contentView, R.id.btn_invuser_search)
        // Searching the same code again must finish too, and pbBar_search is the progress bar of
        // that search popup.
        await { activity.m_InvUser!!.pbBar_search.visibility == View.GONE }
        activity.m_InvUser!!.edt_search.setText("")
        click(activity.m_InvUser!!.contentView, R.id.btn_invuser_search)
        // An empty code is refused with an alert.
        assertEquals("搜索码不能为空", latestAlert())
        // The popup dims the screen while it is open, and closing it lights the screen again.
        activity.m_InvUser!!.dismiss()
        // Dismissing the popup must set the main screen's alpha back to 1.
        assertEquals(1f, activity.findViewById<View>(R.id.act_selmap).alpha)
    }

    @Test
    fun invitesAUser() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val target = member()
        val activity = startApp()
        val search = searchFor(activity, owner, target)
        // 3001 is the invite button of the first result.
        click(search, 3001)
        // The header and the result row are both still there straight after the click, and the
        // result row goes only after the reply.
        assertEquals(2, texts(search.findViewById(R.id.tab_invuser_app)).size)
        await { texts(search.findViewById(R.id.tab_invuser_app)).size == 1 }
        assertTrue(invitationsOf(target).contains("\"group_id\":$room"))
    }

    @Test
    fun memberConsoleShowsMyRoomsAndInvitations() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val other = uniqueName("owner")
        val room2 = roomOf(other)
        val name = member(room)
        // The second room is owned by another user, so its row can only appear as an invitation.
        TestServer.get("/api/user/inviteUser", "group_id" to room2, "owner_id" to TestServer.userId(other), "user_id" to TestServer.userId(name), "group_name" to "一区", pass)
        val console = memberConsole(startApp(), name)
        assertTrue(texts(console.findViewById(R.id.tab_gaman_group)).any { it.startsWith("$room|一区|") })
        // Rows start with the room id and then the room name, so the test can tell the member's
        // room table from the invitation table.
        assertTrue(texts(console.findViewById(R.id.tab_gaman_inv)).any { it.startsWith("$room2|一区|") })
    }

    @Test
    fun leavesARoomWithOneTapAndItsTimersGo() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val name = member(room)
        // A map is created on the server for the owner, and a local row with the same map id is
        // stored in the device database.
        val map = Regex("\"map_id\":(\\d+)").find(TestServer.get("/api/map/addMap", "user_id" to TestServer.userId(owner), "map_name" to "苍月",
            "boss_name" to "牛魔", "inter" to 30, "rftime" to "", pass))!!.groupValues[1]
        val db = MapDBHelper(RuntimeEnvironment.getApplication(), null, null, 1)
        db.insertMap(AllMapModel("0", "苍月", "牛魔", 30, 1, "", 1, map))
        val activity = startApp()
        // The owner's console, opened on this device by the owner's account, caches the room.
        ownerConsole(activity, owner)
        val console = memberConsole(activity, name)
        // 7001 is the leave button of the first room row, and it asks for confirmation before the
        // member leaves.
        click(console, 7001)
        assertTrue(latestAlert()!!.startsWith("离开房间"))
        confirm()
        assertFalse(roomsOf(name).contains("\"group_id\":$room"))
        // Leaving also removes that room's maps from the local database.
        assertTrue(db.readAllMaps().isEmpty())
    }

    @Test
    fun theOwnerCannotLeaveTheirOwnRoom() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val console = memberConsole(startApp(), owner)
        click(console, 7001)
        // The owner's own room is refused at once, and its row stays in the table.
        assertEquals("自己是房主，不能离开。", latestAlert())
        assertTrue(texts(console.findViewById(R.id.tab_gaman_group)).any { it.startsWith("$room|") })
    }

    @Test
    fun acceptsAnInvitation() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val name = member()
        TestServer.get("/api/user/inviteUser", "group_id" to room, "owner_id" to TestServer.userId(owner), "user_id" to TestServer.userId(name), "group_name" to "一区", pass)
        val console = memberConsole(startApp(), name)
        // 70001 is the accept button of the first invitation row.
        click(console, 70001)
        await { texts(console.findViewById(R.id.tab_gaman_group)).any { it.startsWith("$room|") } }
        assertTrue(roomsOf(name).contains("\"group_id\":$room"))
    }

    private fun apply(activity: MainActivity, name: String, room: String, key: String) {
        click(memberConsole(activity, name), R.id.btn_gaman_apply)
        val form = activity.m_GAAppGroup!!
        // Room id and key are typed into the apply form as plain text.
        form.edt_group_id!!.setText(room)
        form.edt_group_key!!.setText(key)
        val before = activity.m_GAManager
        click(form.contentView, R.id.btn_appg_submit)
        // The answer comes after the reply, and the screen stays live meanwhile.
        assertSame(before, activity.m_GAManager)
        await { activity.m_GAManager !== before }
        loaded(activity.m_GAManager!!.contentView)
    }

    @Test
    fun applyingWithTheKeyJoinsAndSaysSoAfterwards() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val name = member()
        val activity = startApp()
        apply(activity, name, room, "k1")
        // With the right key the member is admitted straight away.
        assertTrue(latestAlert()!!.startsWith("成功进入房间后"))
        assertTrue(roomsOf(name).contains("\"group_id\":$room"))
        assertTrue(texts(activity.m_GAManager!!.contentView.findViewById(R.id.tab_gaman_group)).any { it.startsWith("$room|") })
    }

    @Test
    fun applyingWithAWrongKeyLeavesTheApplicationPending() {
        val owner = uniqueName("owner")
        val room = roomOf(owner)
        val name = member()
        val activity = startApp()
        apply(activity, name, room, "nope")
        // With a wrong key the member is not admitted, and the application appears in the owner's
        // pending list.
        assertEquals("房间密码不符，申请已提交，请等待房主同意。", latestAlert())
        assertFalse(roomsOf(name).contains("\"group_id\":$room"))
        assertTrue(TestServer.get("/api/user/queryUWList", "user_id" to TestServer.userId(owner), pass).contains(name))
        // A room id that the server does not know gives the failure alert.
        apply(activity, name, "99999", "k1")
        assertEquals("申请失败，请检查房间号和网络后再试。", latestAlert())
    }

    @Test
    fun theConsoleOpensWhenTheReplyIsNotJson() {
        val owner = uniqueName("owner")
        roomOf(owner)
        val activity = startApp()
        memberCentre(activity, owner)
        // API paths appended to this address land after "x=" in the query, so every request gets
        // the FAQ page back instead of JSON.
        BuildConfig.SERVER_ADDRESS = TestServer.base + "/fun/qa?x="
        click(activity.m_MemCenter!!.contentView, R.id.btn_mc_gpownReg)
        await { activity.m_GroupOwnManager?.isShowing == true }
        // The counter still reaches 2, so GroupManager ends its run even when the reply cannot be
        // parsed.
        assertEquals(2, GroupManager.m_CSRuning)
    }

    @Test
    fun ownersMapReachesAMemberApprovedIntoTheRoom() {
        val owner = uniqueName("owner")
        TestServer.paidUser(owner, 3)
        val name = member()
        val activity = startApp()
        click(ownerConsole(activity, owner), R.id.btn_gpom_new)
        activity.m_GroupOwnedNew!!.edt_gname!!.setText("三区")
        activity.m_GroupOwnedNew!!.edt_gkey!!.setText("k3")
        consoleAfter(activity) { click(activity.m_GroupOwnedNew!!.contentView, R.id.btn_gponew_submit) }
        // The new room's id is taken from GroupManager's group, as set by the creation.
        val room = GroupManager.m_group.group_id.toString()
        activity.m_GroupOwnManager!!.dismiss()

        // An empty key does not match k3, so this leaves a pending application for the owner to
        // approve.
        apply(activity, name, room, "")
        activity.m_GAManager!!.dismiss()

        lists(activity, ownerConsole(activity, owner))
        // The owner approves the first application, which is the member's.
        click(activity.m_OApp!!.contentView, 3001)
        waitForRooms()
        activity.m_OApp!!.dismiss()
        activity.findViewById<Button>(R.id.btn_saddmap).performClick()
        idle()
        // With the member approved, the owner adds a map 沙城 through the add-map popup and sends it
        // to the server.
        submitAddMap((activity.fragment as SelMap).createUserPopWin!!, "沙城", server = true)

        shadowOf(activity).clickMenuItem(R.id.action_member)
        click(activity.m_MemCenter!!.contentView, R.id.btn_mc_logout)
        // The owner logs out through the member centre and the member logs in on the same
        // activity.
        logIn(name)
        click(activity.findViewById(R.id.act_selmap), R.id.btn_sshow_all)
        val table = activity.findViewById<TableLayout>(R.id.tableMaps)
        // The member's full map table must show the owner's map in a row that begins with
        // 沙城|蛇王|60| and ends with |客.
        assertTrue(texts(table).toString(), texts(table).any { it.startsWith("沙城|蛇王|60|") && it.endsWith("|客") })
    }
}
