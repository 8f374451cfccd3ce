/*
 * Drives the member area of MainActivity under Robolectric and checks the user that
 * UserManager.m_user holds afterwards. The helpers build on each other: openMemberArea presses the
 * member menu item, agreeAndClick ticks the agreement box before pressing a registration button,
 * and passwordLogin uses both to submit the password popup. Results are read from the latest toast
 * or alert, and a user_id of -255 is what the tests expect when nobody is logged in. Failing
 * network cases point BuildConfig.SERVER_ADDRESS at port 1 on the loopback address.
 */
package com.example.mapboss

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.example.mapboss.userauth.UserManager
import com.example.mapboss.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private fun openMemberArea(activity: MainActivity) {
        shadowOf(activity).clickMenuItem(R.id.action_member)
        idle()
    }

    private fun click(view: android.view.View?, id: Int) {
        view!!.findViewById<Button>(id).performClick()
        idle()
    }

    private fun agreeAndClick(activity: MainActivity, id: Int) {
        // The agreement box is on the registration popup, so openMemberArea must have shown
        // m_UsrRegModel first or the !! throws.
        val popup = activity.m_UsrRegModel!!.contentView
        popup.findViewById<CheckBox>(R.id.chk_usrrg_ap).isChecked = true
        click(popup, id)
    }

    private fun passwordLogin(activity: MainActivity, name: String, pass: String) {
        openMemberArea(activity)
        agreeAndClick(activity, R.id.btn_usrrg_phone)
        val popup = activity.m_LoginPass!!
        popup.edt_uname.setText(name)
        popup.edt_upass.setText(pass)
        // The dialog shown before the click is kept so the wait ends only when a different dialog
        // object becomes the latest, not on a stale one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        click(popup.contentView, R.id.btn_lgp_login)
        // A name the app takes is answered after the server's reply.
        await { ShadowAlertDialog.getLatestAlertDialog() !== before }
    }

    @Test
    fun memberAreaOffersRegistrationThenTheMemberCentre() {
        val activity = startApp()
        openMemberArea(activity)
        assertTrue(activity.m_UsrRegModel!!.isShowing)
        assertTrue(UserManager.m_user.user_name.startsWith("mboss"))
        activity.m_UsrRegModel!!.dismiss()
        val name = uniqueName()
        // The name gets an id on the test server before logIn, so the second press of the member
        // menu finds a logged-in user and opens the member centre instead of registration.
        TestServer.userId(name)
        logIn(name)
        openMemberArea(activity)
        assertTrue(activity.m_MemCenter!!.isShowing)
    }

    @Test
    fun weChatLoginWithoutWeChatSaysSo() {
        val activity = startApp()
        openMemberArea(activity)
        agreeAndClick(activity, R.id.btn_usrrg_wechat)
        assertEquals("微信未安装", ShadowToast.getTextOfLatestToast())
        // The user id staying at -255 shows that no login took place.
        assertEquals(-255, UserManager.m_user.user_id)
    }

    @Test
    fun weChatLoginCompletesWhenWeChatAnswers() {
        installWeChat()
        val activity = startApp()
        openMemberArea(activity)
        agreeAndClick(activity, R.id.btn_usrrg_wechat)
        assertEquals("开始申请授权登录", ShadowToast.getTextOfLatestToast())
        // The WeChat app answers by starting WXEntryActivity, which the SDK hands the response.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).create().get()
        // A fresh code per run keeps the expected names unique; the asserts below expect both
        // names built from the hex of the code's hash, e.g. a hash of 31 gives union1f and 微信用户1f.
        val code = uniqueName("code")
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = code })
        // The login result arrives asynchronously, so the test waits for the member centre before
        // reading the alert.
        await { activity.m_MemCenter?.isShowing == true }
        assertEquals("登录成功！", latestAlert())
        val hash = Integer.toHexString(code.hashCode())
        assertEquals("union$hash", UserManager.m_user.user_name)
        assertEquals("微信用户$hash", UserManager.m_user.user_nname)
        assertTrue(UserManager.m_user.user_id > 0)
    }

    @Test
    fun passwordLoginTellsTheResultAfterTheServerAnswers() {
        val activity = startApp()
        // Because passwordLogin waits for a new dialog, the alert read next is the one raised
        // after the server's reply.
        passwordLogin(activity, "TESTVIP", "LOGIN_PASS_PLACEHOLDER")
        assertEquals("登录成功！", latestAlert())
        assertEquals("TESTVIP", UserManager.m_user.user_name)
        assertTrue(UserManager.m_user.user_id > 0)
    }

    @Test
    fun passwordLoginRefusesOtherNamesAndAnUnreachableServer() {
        val activity = startApp()
        passwordLogin(activity, "somebody", "LOGIN_PASS_PLACEHOLDER")
        assertEquals("用户名和密码不匹配！", latestAlert())
        activity.m_LoginPass!!.dismiss()
        // From here every request fails to connect, so the same login must end in the network
        // error alert and leave nobody logged in.
        BuildConfig.SERVER_ADDRESS = "http://127.0.0.1:1"
        passwordLogin(activity, "TEST111", "LOGIN_PASS_PLACEHOLDER")
        assertEquals("登录失败，请检查网络后再试。", latestAlert())
        assertEquals(-255, UserManager.m_user.user_id)
    }

    @Test
    fun memberCentreShowsTheAccount() {
        val name = uniqueName()
        TestServer.paidUser(name, 2)
        val activity = startApp()
        logIn(name)
        openMemberArea(activity)
        val popup = activity.m_MemCenter!!.contentView
        // take(14) keeps at most the first 14 characters, so a longer name is still matched by its
        // prefix at the end of the nickname field.
        assertTrue(popup.findViewById<TextView>(R.id.tv_mc_u_nname).text.endsWith(name.take(14)))
        assertTrue(popup.findViewById<TextView>(R.id.tv_mc_utype).text.endsWith("VIP用户"))
        assertTrue(popup.findViewById<TextView>(R.id.tv_mc_uetime).text.endsWith(UserManager.m_user.end_time))
        assertEquals("续费", popup.findViewById<Button>(R.id.btn_mc_pay).text)
        assertEquals("管理", popup.findViewById<Button>(R.id.btn_mc_gpaddReg).text)
        click(popup, R.id.btn_mc_back)
        assertFalse(activity.m_MemCenter!!.isShowing)
    }

    @Test
    fun logoutForgetsTheUserAndTheirServerMapsOnThisDevice() {
        val name = uniqueName()
        TestServer.userId(name)
        // One local map and one map from source 77 marked as owned let the test check that logout
        // keeps only the local one and drops the ownership mark.
        val db = MapDBHelper(org.robolectric.RuntimeEnvironment.getApplication(), null, null, 1)
        db.insertMap(AllMapModel("0", "本地图", "boss", 60, 1, "", 1, "本地"))
        db.insertMap(AllMapModel("0", "房间的", "boss", 60, 1, "", 1, "77"))
        db.insertOMap("77")
        val activity = startApp()
        logIn(name)
        openMemberArea(activity)
        click(activity.m_MemCenter!!.contentView, R.id.btn_mc_logout)
        assertEquals(-255, UserManager.m_user.user_id)
        assertEquals(-255, UserManager.m_userDBHelper.getUserInfo().user_id)
        assertEquals(listOf("本地图"), db.readAllMaps().map { it.map_name })
        assertFalse(db.checkMapOwner("77"))
        val table = activity.findViewById<android.widget.TableLayout>(R.id.tableMaps)
        // Ids 2001 and 2002 are looked up as the name cells of the first two rows; mapNotNull
        // drops an id that no longer exists, so only rows still shown are listed.
        assertEquals(listOf("本地图"), (1..2).mapNotNull { table.findViewById<android.widget.TextView>(2000 + it)?.text?.toString() })
    }

    @Test
    fun registeringReportsWhatTheServerAnswered() {
        startApp()
        // The name holds a space, an ampersand and non-ASCII text, so the id the app receives must
        // match what TestServer.userId finds for the same name.
        val name = uniqueName("新 用户&")
        UserManager.m_user.user_name = name
        UserManager.m_user.user_nname = name
        assertTrue(runBlocking { UserManager.registerUserToServer() })
        assertEquals(TestServer.userId(name), UserManager.m_user.user_id)
        // With the server out of reach, registering fails and says so.
        BuildConfig.SERVER_ADDRESS = "http://127.0.0.1:1"
        assertFalse(runBlocking { UserManager.registerUserToServer() })
    }

    @Test
    fun deletingTheAccountRemovesItOnTheServerAndTheDevice() {
        val name = uniqueName("删 除&")
        val id = TestServer.userId(name)
        val activity = startApp()
        logIn(name)
        openMemberArea(activity)
        click(activity.m_MemCenter!!.contentView, R.id.btn_mc_deleteacc)
        // The question is kept to show that, after pressing OK, it stays the latest alert until
        // the server answers.
        val question = latestAlert()
        (ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The answer comes after the server's, and the screen stays live meanwhile.
        assertEquals(question, latestAlert())
        await { latestAlert() != question }
        assertEquals("用户已注销，本APP不在保存您的信息。如需使用，请重新注册。", latestAlert())
        assertEquals(-255, UserManager.m_user.user_id)
        // After deletion the test server no longer returns the old id for this name.
        assertNotEquals(id, TestServer.userId(name))
    }

    @Test
    fun registerPopupLinksToTheAgreementAndPrivacyPages() {
        val activity = startApp()
        openMemberArea(activity)
        val chk = activity.m_UsrRegModel!!.contentView.findViewById<CheckBox>(R.id.chk_usrrg_ap)
        // Each clickable span of the agreement text is clicked in order and the URL last loaded
        // into the privacy popup's WebView is collected: the agreement page first, then the
        // privacy page.
        val spans = (chk.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        val pages = spans.map {
            it.onClick(chk)
            idle()
            shadowOf(activity.m_Privacy!!.contentView.findViewById<android.webkit.WebView>(R.id.wbv_agmnt_view)).lastLoadedUrl
        }
        assertEquals(listOf("file:///android_asset/agreement.html", "file:///android_asset/privacy.html"), pages)
    }
}
