/*
 * Robolectric tests for buying a membership plan. The tests go from the member centre to a plan
 * page, open the Pay popup, and then check the Alipay and WeChat outcomes. The helpers run in a
 * set order: memberCentre logs in and opens the member centre, and openPay goes on through the
 * owner plan page's submit to the Pay popup. Alipay results are injected by posting a message to
 * MainActivity's private mHandler, and WeChat results by calling onResp on a WXPayEntryActivity.
 * State passes between steps through the OrderManager, aliPayManager and UserManager singletons.
 * The tests spin on their running counters until these reach 2 before they read the results.
 * Results are checked against toasts, alerts, TestServer's request log, the server's user record
 * and the local user database.
 */
package com.example.mapboss

import android.os.Handler
import android.os.Message
import android.webkit.WebView
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import com.example.mapboss.ali.aliPayManager
import com.example.mapboss.order.OrderManager
import com.example.mapboss.userauth.UserManager
import com.example.mapboss.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Looks the id up as a Button, so it fails with a ClassCastException if the view is not a
     * Button. idle() runs after the click, so the work the click posts is done before the caller
     * checks.
     */
    private fun click(view: android.view.View?, id: Int) {
        view!!.findViewById<Button>(id).performClick()
        idle()
    }

    /**
     * The user must already exist on TestServer, through userId or paidUser, before logIn is
     * called with that name.
     */
    private fun memberCentre(name: String): MainActivity {
        val activity = startApp()
        logIn(name)
        shadowOf(activity).clickMenuItem(R.id.action_member)
        idle()
        return activity
    }

    /** Member centre, then the owner plan page, then its submit: the Pay popup. */
    private fun openPay(name: String): MainActivity {
        val activity = memberCentre(name)
        // The member centre's pay button leads to the owner plan page (m_GroupOwnReg), not
        // straight to Pay.
        click(activity.m_MemCenter!!.contentView, R.id.btn_mc_pay)
        click(activity.m_GroupOwnReg!!.contentView, R.id.btn_gpown_submit)
        // Pay opens once the products have come, and the screen stays live meanwhile.
        assertNull(activity.m_Pay)
        await { activity.m_Pay != null }
        return activity
    }

    /**
     * Fetches the server's user record, passing the name as both uname and u_nname. Tests search
     * the returned text for substrings such as "user_type":2.
     */
    private fun serverUser(name: String) = TestServer.get("/api/user/queryUser", "uname" to name, "u_nname" to name, "pass" to "API_PASS_PLACEHOLDER")

    /** Hands MainActivity's handler an Alipay result, as the thread running PayTask does. */
    private fun alipayAnswers(activity: MainActivity, status: String, result: String) {
        // Reads the private field by reflection. A rename of mHandler makes getDeclaredField throw
        // NoSuchFieldException.
        val handler = MainActivity::class.java.getDeclaredField("mHandler").apply { isAccessible = true }.get(activity) as Handler
        // The message has what = 1 and a map with the resultStatus/result/memo keys of an Alipay
        // PayTask result. sendMessage only queues it, so idle() follows so that the handler has
        // run before the caller asserts.
        handler.sendMessage(Message.obtain(handler, 1, mapOf("resultStatus" to status, "result" to result, "memo" to "")))
        idle()
    }

    /** The order that the Ali button asks the server for, without the SDK's own (unpaid) answer. */
    private fun aliOrder(activity: MainActivity) {
        val pay = activity.m_Pay!!
        // Sets the plan type and duration on OrderManager, as the Ali button would, before the
        // order is asked for.
        OrderManager.m_order_utype = pay.user_type
        OrderManager.m_order_ptime = pay.pay_duration
        // The first argument is 10 when the chosen plan type is 3 and 4 otherwise. The price is
        // passed as the popup's formatted string, for example "30.00".
        aliPayManager.getOrderinfo(if (pay.user_type == 3) 10 else 4, pay.pay_price)
        // Blocks the test thread, checking every 10 ms, until the order request has set
        // m_aliRunning to 2. After that, m_MBToAliOrderID and m_orderinfo hold this order.
        while (aliPayManager.m_aliRunning < 2) Thread.sleep(10)
    }

    /** Presses Pay's WeChat button; the order is asked for while the screen stays live. */
    private fun weChatPay(activity: MainActivity) {
        // "pending" is a marker that only a new answer replaces. The check right after the click
        // shows the request did not complete on the main thread. The await then waits for any
        // answer, failed or not, to overwrite it.
        OrderManager.m_prepay_id = "pending"
        click(activity.m_Pay!!.contentView, R.id.btn_pay_wechat)
        assertEquals("pending", OrderManager.m_prepay_id)
        await { OrderManager.m_prepay_id != "pending" }
    }

    @Test
    fun ownerPlanPageOpensFromTheMemberCentre() {
        val name = uniqueName()
        TestServer.userId(name)
        val activity = memberCentre(name)
        click(activity.m_MemCenter!!.contentView, R.id.btn_mc_gpownReg)
        val page = activity.m_GroupOwnReg!!
        // The owner plan page shows a bundled asset page in its own web view.
        assertEquals("file:///android_asset/usertimer.html", shadowOf(page.contentView.findViewById<WebView>(R.id.wbv_gpown_view)).lastLoadedUrl)
        click(page.contentView, R.id.btn_gpown_back)
        assertTrue(activity.m_MemCenter!!.isShowing)
    }

    @Test
    fun memberPlanPageOpensFromTheMemberCentre() {
        val name = uniqueName()
        TestServer.userId(name)
        val activity = memberCentre(name)
        click(activity.m_MemCenter!!.contentView, R.id.btn_mc_gpaddReg)
        val page = activity.m_GroupAddReg!!
        assertEquals("file:///android_asset/usertimer.html", shadowOf(page.contentView.findViewById<WebView>(R.id.wbv_gpadd_view)).lastLoadedUrl)
        click(page.contentView, R.id.btn_gpadd_back)
        assertTrue(activity.m_MemCenter!!.isShowing)
    }

    @Test
    fun payShowsThePriceAndEndDateOfTheChosenPlan() {
        val name = uniqueName()
        TestServer.userId(name)
        val activity = openPay(name)
        val pay = activity.m_Pay!!
        assertTrue(pay.isShowing)
        // Pay opens with the member plan (rb_pay_gpadd) checked for a user who has not paid.
        assertEquals(R.id.rb_pay_gpadd, pay.contentView.findViewById<RadioGroup>(R.id.rg_pay_utype).checkedRadioButtonId)
        assertEquals("30.00", pay.pay_price)
        pay.contentView.findViewById<RadioGroup>(R.id.rg_pay_duration).check(R.id.rb_pay_year)
        // Checking the yearly option reprices the plan. Twelve months at 30.00 is 360.00, and
        // 324.00 is 360.00 × 0.9. The order summary below still names 360.00 beside the discounted
        // price.
        assertEquals("324.00", pay.pay_price)
        val order = pay.contentView.findViewById<TextView>(R.id.tv_pay_order).text.toString()
        // The order text must also carry the end date that OrderManager worked out for this plan.
        assertTrue(order, order.contains("360.00") && order.contains(OrderManager.m_end_time))
    }

    @Test
    fun aSuperUserRenewsTheirOwnTypeWithoutTheDowngradeAlert() {
        val name = uniqueName()
        TestServer.paidUser(name, 3)
        val activity = openPay(name)
        // A type-3 user gets the owner plan preselected at its own price of 60.00, and no alert
        // about changing type.
        assertEquals(R.id.rb_pay_gpown, activity.m_Pay!!.contentView.findViewById<RadioGroup>(R.id.rg_pay_utype).checkedRadioButtonId)
        assertEquals("60.00", activity.m_Pay!!.pay_price)
        assertNull(latestAlert())
    }

    @Test
    fun payDoesNotOpenWithoutTheProductList() {
        val name = uniqueName()
        TestServer.userId(name)
        val activity = memberCentre(name)
        click(activity.m_MemCenter!!.contentView, R.id.btn_mc_pay)
        // Port 1 on the loopback address refuses connections. The member centre and plan page are
        // already open, so only the product request fails.
        BuildConfig.SERVER_ADDRESS = "http://127.0.0.1:1"
        click(activity.m_GroupOwnReg!!.contentView, R.id.btn_gpown_submit)
        await { latestAlert() != null }
        assertEquals("无法连接到网络，请检查网络连接。", latestAlert())
        // Pay is never built when the product list does not come.
        assertNull(activity.m_Pay)
    }

    @Test
    fun alipayAnsweringUnpaidCancelsTheOrderAndLeavesTheUserAsItWas() {
        val name = uniqueName()
        val id = TestServer.userId(name)
        val activity = openPay(name)
        // This presses the real Ali button, so the SDK's own answer is used, and under Robolectric
        // that answer is "not paid".
        click(activity.m_Pay!!.contentView, R.id.btn_pay_ali)
        await { ShadowToast.getTextOfLatestToast() == "付款失败" }
        val order = aliPayManager.m_MBToAliOrderID
        // The cancel goes to the server with the app's own order id and status=-1.
        await { TestServer.requests.any { it.startsWith("/api/payscope/updateOrderAli") && it.contains("order_id=$order") && it.contains("status=-1") } }
        assertTrue(TestServer.requests.any { it.startsWith("/api/payscope/getAliOrder") && it.contains("user_id=$id") })
        // Both the server record and the local database must still show user_type 0.
        assertTrue(serverUser(name).contains("\"user_type\":0"))
        assertEquals(0, UserManager.m_userDBHelper.getUserInfo().user_type)
    }

    @Test
    fun alipayPaidRaisesTheUserOnTheDeviceAndTheServerAndTheAppStays() {
        val name = uniqueName()
        TestServer.userId(name)
        val activity = openPay(name)
        aliOrder(activity)
        val order = aliPayManager.m_MBToAliOrderID
        // Status 9000 with a response whose out_trade_no is this order and whose total_amount is
        // the 30.00 plan price.
        alipayAnswers(activity, "9000", """{"alipay_trade_app_pay_response":{"code":"10000","msg":"Success","app_id":"A",
            "auth_app_id":"A","charset":"utf-8","timestamp":"2026-12-17 12:00:00","out_trade_no":"$order","total_amount":"30.00",
            "trade_no":"2026121722001","seller_id":"S"},"sign":"s","sign_type":"RSA2"}""")
        assertEquals("付款成功", ShadowToast.getTextOfLatestToast())
        // The user is raised once the server has confirmed the order.
        await { UserManager.m_user.user_type == 2 }
        // Waits until UserManager has finished its background work, so the server and local checks
        // below see the final state.
        while (UserManager.m_UMRunning < 2) Thread.sleep(10)
        assertFalse(activity.isFinishing)
        // The server record must have user_type 2 directly followed by a user_etime equal to
        // OrderManager's end time.
        assertTrue(serverUser(name), serverUser(name).contains("\"user_type\":2,\"user_etime\":\"" + OrderManager.m_end_time))
        assertEquals(2, UserManager.m_userDBHelper.getUserInfo().user_type)
        click(activity.window.decorView, R.id.btn_sshow_all)
        // Request log entries read as the path, a space, then the parameters in braces. The
        // show-all button must then ask for the maps of this user's id.
        await { TestServer.requests.any { it.startsWith("/api/map/downloadMM {user_id=${TestServer.userId(name)}}") } }
    }

    @Test
    fun alipayNeverPaysThePreviousOrderAgainWhenTheOrderRequestFails() {
        val name = uniqueName()
        TestServer.userId(name)
        val activity = openPay(name)
        aliOrder(activity)
        // The first call left an order string behind, and the next request is made to fail.
        assertTrue(aliPayManager.m_orderinfo.isNotEmpty())
        BuildConfig.SERVER_ADDRESS = "http://127.0.0.1:1"
        click(activity.m_Pay!!.contentView, R.id.btn_pay_ali)
        await { latestAlert() != null }
        assertEquals("连接服务器错误。", latestAlert())
        // The failed request clears m_orderinfo, so the old order string cannot be sent to the SDK
        // again.
        assertEquals("", aliPayManager.m_orderinfo)
    }

    @Test
    fun alipayCancelledByTheUserCancelsTheOrder() {
        val name = uniqueName()
        TestServer.userId(name)
        val activity = openPay(name)
        aliOrder(activity)
        // Status 6001 with an empty result takes the "not completed" path, and then the order is
        // cancelled on the server with status=-1.
        alipayAnswers(activity, "6001", "")
        assertEquals("您未完成付款", ShadowToast.getTextOfLatestToast())
        val order = aliPayManager.m_MBToAliOrderID
        await { TestServer.requests.any { it.startsWith("/api/payscope/updateOrderAli") && it.contains("order_id=$order") && it.contains("status=-1") } }
    }

    @Test
    fun weChatPayWithoutWeChatSaysSo() {
        val name = uniqueName()
        TestServer.userId(name)
        val activity = openPay(name)
        click(activity.m_Pay!!.contentView, R.id.btn_pay_wechat)
        // No WeChat is installed in this test, so the button only shows a toast.
        assertEquals("微信未安装", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun weChatPayReportsAFailedOrderRequestAndLeavesThePreviousOrder() {
        installWeChat()
        val name = uniqueName()
        TestServer.userId(name)
        val activity = openPay(name)
        weChatPay(activity)
        // Keeps the prepay id from the first, successful order.
        val previous = OrderManager.m_prepay_id
        // A price of "0.00" makes the second order request fail.
        activity.m_Pay!!.pay_price = "0.00"
        weChatPay(activity)
        assertEquals("支付错误", ShadowToast.getTextOfLatestToast())
        // Waits for the order work to end, so that any later request would already be in the log
        // before the check below.
        await { OrderManager.m_OrderRunning >= 2 }
        // The failed request must not go on to update the earlier order under its prepay id.
        assertFalse(TestServer.requests.any { it.startsWith("/api/product/updateOrder {prepay_id=$previous") })
    }

    @Test
    fun weChatPayPaidRaisesTheUser() {
        installWeChat()
        val name = uniqueName()
        TestServer.userId(name)
        val activity = openPay(name)
        weChatPay(activity)
        // The prepay id in OrderManager starts with "wxMB".
        assertTrue(OrderManager.m_prepay_id.startsWith("wxMB"))
        // The pay request uses the fixed package value that WeChat's app payment needs.
        assertEquals("Sign=WXPay", WeChatClient.m_params.onPackageValue())
        // WeChat answers the payment by starting WXPayEntryActivity, which the SDK hands the response.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        // ERR_OK is the success code of the WeChat SDK response.
        entry.onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        await { ShadowToast.getTextOfLatestToast() == "支付成功" }
        // Waits until UserManager's background work has ended before the server and local user
        // records are checked.
        while (UserManager.m_UMRunning < 2) Thread.sleep(10)
        assertTrue(serverUser(name), serverUser(name).contains("\"user_type\":2"))
        assertEquals(2, UserManager.m_userDBHelper.getUserInfo().user_type)
    }

    @Test
    fun payBackReturnsToThePlanPageItCameFrom() {
        val name = uniqueName()
        TestServer.userId(name)
        val activity = openPay(name)
        click(activity.m_Pay!!.contentView, R.id.btn_pay_goback)
        // Back from Pay reopens the plan page that submitted it.
        assertTrue(activity.m_GroupOwnReg!!.isShowing)
        click(activity.m_GroupOwnReg!!.contentView, R.id.btn_gpown_back)
        click(activity.m_MemCenter!!.contentView, R.id.btn_mc_gpaddReg)
        // This time Pay is reached from the member plan page, so back must go there and leave the
        // owner page closed.
        click(activity.m_GroupAddReg!!.contentView, R.id.btn_gpadd_submit)
        click(activity.m_Pay!!.contentView, R.id.btn_pay_goback)
        assertTrue(activity.m_GroupAddReg!!.isShowing)
        assertFalse(activity.m_GroupOwnReg!!.isShowing)
    }
}
