/*
 * Hosts the two map tabs and drives every account, room, payment, help and settings popup from one
 * screen. Menu items and tab clicks open popups, and all popup buttons go through one shared click
 * listener that dismisses the current popup and opens the next one. Server work is started on
 * singleton managers (UserManager, GroupManager, OrderManager, aliPayManager, WeChatClient), and
 * coroutines then poll each manager's running state every 50 ms until it reaches 2 or more. The
 * code treats 2 as a failure, and in the pay screen higher values as success. Payments choose a
 * product id, pay through Alipay (worker thread plus handler) or WeChat (listener callbacks), then
 * wait on OrderManager before updating the user's rights. onCreate must initialise the managers
 * before any popup or callback uses them.
 */
package com.example.mapboss

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.alipay.sdk.app.PayTask
import com.example.mapboss.ali.PayResult
import com.example.mapboss.ali.aliPayManager
import com.example.mapboss.group.GroupManager
import com.example.mapboss.listener.OnWeChatAuthLoginListener
import com.example.mapboss.listener.OnWeChatPaymentListener
import com.example.mapboss.map.MapManager
import com.example.mapboss.mpopwindow.AdviceShow
import com.example.mapboss.mpopwindow.AgreementShow
import com.example.mapboss.mpopwindow.GAAppGroup
import com.example.mapboss.mpopwindow.GAManager
import com.example.mapboss.mpopwindow.GroupAddReg
import com.example.mapboss.mpopwindow.GroupOwnChgPwd
import com.example.mapboss.mpopwindow.GroupOwnManager
import com.example.mapboss.mpopwindow.GroupOwnReg
import com.example.mapboss.mpopwindow.GroupOwnedNew
import com.example.mapboss.mpopwindow.InvUser
import com.example.mapboss.mpopwindow.LoginPass
import com.example.mapboss.mpopwindow.MemCenter
import com.example.mapboss.mpopwindow.Pay
import com.example.mapboss.mpopwindow.PhoneRegister
import com.example.mapboss.mpopwindow.SetFTimeInter
import com.example.mapboss.mpopwindow.UWList
import com.example.mapboss.mpopwindow.UserRegMode
import com.example.mapboss.net.response.AccessTokenInfo
import com.example.mapboss.net.response.WeChatUserInfo
import com.example.mapboss.order.OrderManager
import com.example.mapboss.userauth.UserManager
import com.example.mapboss.voice.VoiceManager
import com.google.android.material.tabs.TabLayout

import java.net.MalformedURLException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Registered as the WeChat login and payment listener, so WeChatClient reports results through the
 * onWeChat* overrides at the end of the class.
 */
class MainActivity : AppCompatActivity(), OnWeChatAuthLoginListener, OnWeChatPaymentListener {
    var fragmentManager: FragmentManager? = null
    var tabLayout: TabLayout? = null
    var frameLayout: FrameLayout? = null
    var fragmentTransaction: FragmentTransaction? = null
    /**
     * Holds the fragment now shown in frameLayout. logout detaches and reattaches it, so it must
     * be set, which onCreate does, before logout runs.
     */
    var fragment: Fragment? = null
    /**
     * Opened in onCreate. Stores the "first" launch flag and is handed to the three settings
     * popups.
     */
    var m_sp: SharedPreferences? = null
    /**
     * Assigned by showPay only after the product list has loaded. The pay buttons read its
     * user_type, pay_duration and pay_price.
     */
    var m_Pay: Pay? = null
    // The plan page's submit button that opened Pay, where Pay's back button returns.
    var m_PayFrom: Int = 0

    /**
     * Each popup field is replaced by a fresh instance every time its show function runs. The
     * shared listener always acts on the instance shown last, and a field is null until its popup
     * has been shown once.
     */
    var m_UsrRegModel: UserRegMode? = null

    var m_GroupOwnReg: GroupOwnReg? = null
    var m_GAManager: GAManager? = null
    var m_GAAppGroup: GAAppGroup? = null
    var m_LoginPass: LoginPass? = null
    var m_GroupOwnManager: GroupOwnManager? = null
    var m_adv: AdviceShow? = null
    var m_OApp: UWList? = null
    var m_InvUser: InvUser? = null
    var m_SetSys: SetSys? = null
    var m_SetFTime: SetFTimeInter? = null
    var m_Privacy: AgreementShow? = null
    var m_SetTimerMode: SetTimerMode? = null
    var m_MemCenter: MemCenter? = null
    var m_GroupOwnedNew: GroupOwnedNew? = null
    var m_GroupOwnedChgPwd: GroupOwnChgPwd? = null
    var m_GroupAddReg: GroupAddReg? = null
    var m_PhoneRegister: PhoneRegister? = null
    /**
     * Set to 1 when WeChat authorisation starts, 3 on success, and 2 on cancel, denial, error or a
     * missing WeChat app.
     */
    var m_wechatrunning: Int = 0
    /**
     * Both WeChat fields are lateinit. They are first filled in onWeChatAuthLoginStart or
     * onWeChatAuthLoginSuccess, and reading them before either callback throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_wch_unionid: String
    lateinit var m_wch_nname: String
    private val SDK_PAY_FLAG = 1  ///< 支付宝支付结果消息标志
    /**
     * Shared only by the timer-mode, sync and first-time-interval popups. It closes whichever of
     * them owns the back button, and any other id falls through with no effect.
     */
    private val m_onClickListener = View.OnClickListener { view ->
        when (view?.id) {
            R.id.btn_tm_goback -> m_SetTimerMode?.dismiss()
            R.id.btn_sys_goback -> m_SetSys?.dismiss()
            R.id.btn_ft_goback -> m_SetFTime?.dismiss()
        }
    }
    /**
     * The registration popup gets these two spans, so its links open the policy pages anchored on
     * the current tab layout.
     */
    private val m_privacyspanclick: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            showPrivacy()
        }
    }
    private val m_agreementspanclick: ClickableSpan = object : ClickableSpan() {
        override fun onClick(v: View) {
            showAgreement()
        }
    }

    /**
     * The Init variants serve the first-launch dialog and anchor the popup on the tapped text view
     * instead of the tab layout.
     */
    private val m_privacyspanclickInit: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            showPrivacyInit(widget)
        }
    }
    private val m_agreementspanclickInit: ClickableSpan = object : ClickableSpan() {
        override fun onClick(v: View) {
            showAgreementInit(v)
        }
    }

    /**
     * Routes every popup button by view id. Most branches dismiss the popup that owns the button
     * before opening the next one, so the screens behave as a chain: member center, then
     * registration or management, then payment. Back buttons reopen the parent screen.
     */
    private val m_onClickListenerPop = View.OnClickListener { view ->
        when (view?.id) {
            R.id.btn_lgp_back -> {
                m_LoginPass?.dismiss()
                startAuthor()
            }
            R.id.btn_lgp_login -> {
                val m_uname = m_LoginPass!!.edt_uname.text.toString()
                val m_upass = m_LoginPass!!.edt_upass.text.toString()
                // Empty fields are rejected here, before any server call is made.
                if (m_uname == "" || m_upass == "") {
                    f_showalert(m_LoginPass?.m_CT!!, "用户名和密码都不能为空！")
                    return@OnClickListener
                } else {
                    val retm = UserManager.loginByPass(m_uname, m_upass)
                    // A return of -1 is reported as a mismatch at once. Any other value means a
                    // login request is in flight and its outcome is awaited below.
                    if (retm == -1) {
                        f_showalert(m_LoginPass?.m_CT!!, "用户名和密码不匹配！")
                        return@OnClickListener
                    } else {
                        var tmp_state = 0
                        // Waits until UserManager.m_UMRunning reaches 2 or more. Success is then
                        // judged by user_id being zero or above, not by the state value. The alert
                        // uses the popup's context, and the popup is dismissed only on success.
                        lifecycleScope.launch {
                            while (tmp_state < 2) {
                                delay(50)
                                tmp_state = UserManager.m_UMRunning
                            }
                            if (UserManager.m_user.user_id < 0) {
                                f_showalert(m_LoginPass?.m_CT!!, "登录失败，请检查网络后再试。")
                                return@launch
                            }
                            f_showalert(
                                m_LoginPass?.m_CT!!,
                                "登录成功！"
                            )
                            m_LoginPass?.dismiss()
                        }
                    }
                }
            }
            R.id.btn_usrrg_phone -> {
                // Agreement to both documents is required. If the popup or its checkbox is null,
                // the check is skipped and the flow goes on.
                val chk_ap = m_UsrRegModel?.chk_ap
                if (m_UsrRegModel != null && chk_ap != null && !chk_ap.isChecked()) {
                    f_showalert(m_UsrRegModel?.m_CT!!, "请同意《用户协议》和《隐私政策》。")
                    return@OnClickListener
                }
                m_UsrRegModel?.dismiss()
                showLoginPass()
            }
            R.id.btn_usrrg_wechat -> {
                val chk_ap = m_UsrRegModel?.chk_ap
                if (m_UsrRegModel != null && chk_ap != null && !chk_ap.isChecked()) {
                    f_showalert(m_UsrRegModel?.m_CT!!, "请同意《用户协议》和《隐私政策》。")
                    return@OnClickListener
                }
                System.out.println("wechat login")

                // The outcome arrives later through the onWeChatAuthLogin* callbacks, because this
                // activity was registered as the listener.
                WeChatClient.authLogin(this@MainActivity)
                m_UsrRegModel?.dismiss()
            }
            R.id.btn_mc_back -> {
                m_MemCenter?.dismiss()
            }
            R.id.btn_mc_pay -> {
                m_MemCenter?.dismiss()
                showGroupOwnReg()
            }
            R.id.btn_mc_logout -> {
                m_MemCenter?.dismiss()
                logout()
            }
            R.id.btn_mc_deleteacc -> {
                // Only the confirmation dialog opens here. Deletion runs only if the user taps the
                // confirm button, and the dialog outlives the member center popup dismissed below.
                f_deleteUserConfirm(
                    m_MemCenter?.m_CT!!
                )
                m_MemCenter?.dismiss()
            }
            R.id.btn_mc_gpaddReg -> {
                val type_x = UserManager.m_user.user_type

                // A user_type above 1 goes straight to the management screen; 0 or 1 goes to the
                // registration page that leads to payment. For example, type 2 opens the room-join
                // manager and type 1 opens the join registration page.
                if (type_x > 1) {
                    m_MemCenter?.dismiss()
                    showGroupAddManager()
                } else {
                    m_MemCenter?.dismiss()
                    showGroupAddReg()
                }
            }
            R.id.btn_mc_gpownReg -> {
                val type_x = UserManager.m_user.user_type

                if (type_x > 1) {
                    m_MemCenter?.dismiss()
                    showGroupOwnManager()
                } else {
                    m_MemCenter?.dismiss()
                    showGroupOwnReg()
                }
            }
            R.id.btn_gpadd_back -> {
                m_GroupAddReg?.dismiss()
                showMemCenter()
            }
            R.id.btn_gpadd_submit -> {
                // Recorded before showPay so the Pay back button returns to this page. Pay appears
                // only after products load, so this page is closed before Pay is visible; its
                // context is still used for showPay's network alert.
                m_PayFrom = R.id.btn_gpadd_submit
                showPay(m_GroupAddReg?.m_CT!!)
                m_GroupAddReg?.dismiss()
            }
            R.id.btn_gaman_goback -> {
                m_GAManager?.dismiss()
                showMemCenter()
            }
            R.id.btn_gaman_apply -> {
                m_GAManager?.dismiss()
                showAppGroup()
            }
            R.id.btn_appg_back -> {
                m_GAAppGroup?.dismiss()
                showGroupAddManager()
            }
            R.id.btn_appg_submit -> {
                // The room id must parse as an Int, which also rejects an empty id. The key may be
                // empty.
                val m_gid = m_GAAppGroup?.edt_group_id!!.text.toString()
                val m_gkey = m_GAAppGroup?.edt_group_key!!.text.toString()
                try {
                    m_gid.toInt()
                } catch (e: Exception) {
                    f_showalert(
                        m_GAAppGroup?.m_CT!!,
                        "房间号码不能为空，且必须为数字"
                    )
                    return@OnClickListener
                }
                m_GAAppGroup?.dismiss()
                var m_state = 0
                // Resetting the shared state before the request keeps the loop below from taking a
                // finished state left by an earlier call as this call's answer.
                GroupManager.m_CSRuning = 0
                GroupManager.applyGroup(m_gid, m_gkey)
                // The screen stays live while the server answers.
                lifecycleScope.launch {
                    while (m_state < 2) {
                        delay(50)
                        m_state = GroupManager.m_CSRuning
                    }
                    showGroupAddManager()
                    // the console loads the rooms that the check below reads
                    while (GroupManager.m_CSRuning < 2) {
                        delay(50)
                    }
                    // The outcomes are a failed request (state 2); a request that worked but left
                    // the room absent from the user's list, meaning the key did not match and the
                    // application is pending; or success. For example, applying to room 123 with a
                    // wrong key leaves 123 out of getAGroupList and gives the pending message.
                    if (m_state == 2) {
                        f_showalert(m_GAAppGroup?.m_CT!!, "申请失败，请检查房间号和网络后再试。")
                    } else if (GroupManager.getAGroupList().none { it.group_id == m_gid.toInt() }) {
                        f_showalert(m_GAAppGroup?.m_CT!!, "房间密码不符，申请已提交，请等待房主同意。")
                    } else f_showalert(
                        m_GAAppGroup?.m_CT!!,
                        "成功进入房间后，返回主界面。可以手动点击 同 按钮，手动获取该房间所有计时器。或者等待自动刷新该房间内最新更新/新增的的计时器。"
                    )
                }

            }
            R.id.btn_gpown_back -> {
                m_GroupOwnReg?.dismiss()
                showMemCenter()
            }
            R.id.btn_gpown_submit -> {
                m_PayFrom = R.id.btn_gpown_submit
                showPay(m_GroupOwnReg?.m_CT!!)
                m_GroupOwnReg?.dismiss()
            }
            R.id.btn_gpom_goback -> {
                m_GroupOwnManager?.dismiss()
                showMemCenter()
            }
            R.id.btn_gpom_new -> {
                m_GroupOwnManager?.dismiss()
                showGPOMNew()
            }
            R.id.btn_gpom_uwlist -> {
                m_GroupOwnManager?.dismiss()
                showOApp()
            }
            R.id.btn_gpom_log -> {
                m_GroupOwnManager?.dismiss()
                showLog()
            }
            R.id.btn_gpom_chgpwd -> {
                m_GroupOwnManager?.dismiss()
                showChgPWD()
            }
            R.id.btn_gponew_back -> {
                m_GroupOwnedNew?.dismiss()
                showGroupOwnManager()
            }
            R.id.btn_gponew_submit -> {
                // The name and key are only checked for being empty; any content passes to the
                // server.
                val str_gname = m_GroupOwnedNew?.edt_gname?.text.toString()
                val str_gkey = m_GroupOwnedNew?.edt_gkey?.text.toString()
                if (str_gname == "") {
                    f_showalert(
                        m_GroupOwnedNew?.m_CT!!,
                        "房间名不能为空", "开房输入检查"
                    )
                    return@OnClickListener
                }
                if (str_gkey == "") {
                    f_showalert(
                        m_GroupOwnedNew?.m_CT!!,
                        "房间密钥不能为空", "开房输入检查"
                    )
                    return@OnClickListener
                }
                // The request is started here and awaited below. The management screen reopens
                // once the state reaches 2 or more, whether the creation succeeded or not, and it
                // fetches the group info again.
                NewOwnedGroup(str_gname, str_gkey)
                // the console shows the room once the server has it
                lifecycleScope.launch {
                    while (GroupManager.m_CSRuning < 2) {
                        delay(50)
                    }
                    m_GroupOwnedNew?.dismiss()
                    showGroupOwnManager()
                }
            }
            R.id.btn_gpochgpwd_back -> {
                m_GroupOwnedChgPwd?.dismiss()
                showGroupOwnManager()
            }
            R.id.btn_gpochgpwd_submit -> {
                val str_opass = m_GroupOwnedChgPwd?.edt_opass?.text.toString()
                val str_npass = m_GroupOwnedChgPwd?.edt_npass?.text.toString()
                val str_cnpass = m_GroupOwnedChgPwd?.edt_cnpass?.text.toString()
                // The checks run in order: the new key must be non-empty, it must match the
                // confirmation (both fields are cleared on mismatch), and the old key must pass
                // GroupManager.checkPass (the old field is cleared on failure). The change request
                // is sent only after all three pass.
                if (str_npass == "") {
                    f_showalert(
                        m_GroupOwnedChgPwd?.m_CT!!,
                        "房间密钥不能为空", "输入检查"
                    )
                    return@OnClickListener
                }
                if (str_npass != str_cnpass) {
                    f_showalert(
                        m_GroupOwnedChgPwd?.m_CT!!,
                        "新密码输入不一致，请重新输入！", "输入检查"
                    )
                    m_GroupOwnedChgPwd?.edt_npass?.setText("")
                    m_GroupOwnedChgPwd?.edt_cnpass?.setText("")
                    return@OnClickListener
                }
                if (!GroupManager.checkPass(str_opass)) {
                    f_showalert(
                        m_GroupOwnedChgPwd?.m_CT!!,
                        "房间密码不正确，请重新输入！", "输入检查"
                    )
                    m_GroupOwnedChgPwd?.edt_opass?.setText("")
                    return@OnClickListener
                }
                ChgPWDRoom(str_npass)
                // Returns to the management screen once the request settles, whatever its outcome.
                lifecycleScope.launch {
                    while (GroupManager.m_CSRuning < 2) {
                        delay(50)
                    }
                    m_GroupOwnedChgPwd?.dismiss()
                    showGroupOwnManager()
                }

            }
            R.id.btn_uwlsit_goback -> {
                m_OApp?.dismiss()
                showGroupOwnManager()
            }
            R.id.btn_uwlsit_inv -> {
                m_OApp?.dismiss()
                showInvUser()
            }
            R.id.btn_invuser_back -> {
                m_InvUser?.dismiss()
                showOApp()
            }
            R.id.btn_invuser_search -> {
                val str_code = m_InvUser?.edt_search?.text.toString()
                if (str_code == "") {
                    f_showalert(
                        m_InvUser?.m_CT!!,
                        "搜索码不能为空", "输入检查"
                    )
                } else {
                    // The popup runs the search itself; the only check here is that the code is
                    // not empty.
                    m_InvUser?.searUser()
                }
            }
            R.id.btn_pay_goback -> {
                m_Pay?.dismiss()
                // Any origin other than the room-owner page, including the initial 0, returns to
                // the room-join registration page.
                if (m_PayFrom == R.id.btn_gpown_submit) showGroupOwnReg() else showGroupAddReg()
            }
            R.id.btn_pay_ali -> {
                // pay_price must be non-null here. Type and duration are passed as nullable values
                // and unwrapped inside the pay function. The popup is dismissed at once while the
                // order request goes on in the background.
                updateAPayUserAuthAli(m_Pay?.user_type, m_Pay?.pay_duration, m_Pay?.pay_price!!)
                m_Pay?.dismiss()
            }
            R.id.btn_pay_wechat -> {
                updateAPayUserAuthWechat(m_Pay?.user_type, m_Pay?.pay_duration, m_Pay?.pay_price!!)
                m_Pay?.dismiss()
            }
            R.id.btn_agreement_goback -> {
                m_Privacy?.dismiss()
            }
            R.id.btn_adv_back -> {
                m_adv?.dismiss()
            }
            R.id.btn_adv_submit -> {
                val str_con = m_adv?.edt_con!!.text.toString()
                if (str_con == "") {
                    // An empty suggestion keeps the popup open. A non-empty one closes it before
                    // UserManager submits the text.
                    f_showalert(m_adv?.m_CT!!, "建议为空。")
                    return@OnClickListener
                }
                m_adv?.dismiss()
                UserManager.SubAdv(str_con)
            }
            R.id.btn_adv_link -> {
                // The help links are built from the server address fixed at build time and shown
                // in the shared web popup.
                val tmp_url = BuildConfig.SERVER_ADDRESS + "/fun/qa"
                showLink(tmp_url)
            }
        }
    }
    /**
     * Bound to the main looper, so the toasts and coroutine launches below run on the UI thread
     * even though payV2's result is posted from toAliPay's worker thread.
     */
    private val mHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            System.out.println(msg)
            if (msg.what == SDK_PAY_FLAG) {
                // payV2 hands back a Map of result fields. Messages with any other what value are
                // ignored.
                val map = msg.obj as Map<String, String>
                val payResult = PayResult(map)
                val resultStatus = payResult.getResultStatus()
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // 支付成功
                    Toast.makeText(
                        applicationContext,
                        "付款成功",
                        Toast.LENGTH_SHORT
                    ).show()
                    System.out.println("----------------------------------------------------------------------")
                    System.out.println(payResult.getResult()!!)
                    // Reports the result to aliPayManager, then waits for OrderManager to settle.
                    // After that it grants the type and period that updateAPayUserAuthAli stored
                    // in OrderManager before the order was requested.
                    aliPayManager.PaymentSuccess(payResult.getResult()!!)
                    var tmp_ordering = 0
                    lifecycleScope.launch {
                        while (tmp_ordering < 2) {
                            delay(50)
                            tmp_ordering = OrderManager.m_OrderRunning
                        }
                        UserManager.updateAPayUserAuth(
                            OrderManager.m_order_utype,
                            OrderManager.m_order_ptime
                        )
                    }

                    return
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    Toast.makeText(
                        applicationContext,
                        "您未完成付款",
                        Toast.LENGTH_SHORT
                    ).show()
                    System.out.println("----------------------------------------------------------------------")
                    System.out.println(payResult.getResult()!!)
                    aliPayManager.cancelPay()

                } else {
                    Toast.makeText(
                        applicationContext,
                        "付款失败",
                        Toast.LENGTH_SHORT
                    ).show()
                    System.out.println("----------------------------------------------------------------------")
                    System.out.println(payResult.getResult()!!)
                    aliPayManager.cancelPay()
                }
            }
        }
    }

    /**
     * aliPayManager 支付
     */
    private fun toAliPay(orderInfo: String) {
        // payV2 blocks until the payment UI finishes, so it runs on its own thread, and the result
        // goes back to the main thread through mHandler.
        val payThread = Thread {
            val alipay = PayTask(this@MainActivity)
            System.out.println("----------------------------------------:")
            System.out.println(orderInfo)
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        // 在子线程中发起支付，结果通过 mHandler 返回
        payThread.start()
    }

    @SuppressLint("NonConstantResourceId")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The managers are initialised first because the tabs, popups and callbacks all read them.
        // init_userInfo loads the stored user, which checkUserEndTime reads at the end of this
        // method.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        UserManager.init(lifecycleScope, applicationContext, BuildConfig.DEBUG)
        UserManager.init_userInfo()
        GroupManager.init(lifecycleScope, applicationContext)
        MapManager.init(lifecycleScope, applicationContext)
        OrderManager.init(lifecycleScope, applicationContext)
        aliPayManager.init(lifecycleScope, applicationContext)
        VoiceManager.init(this)
        WeChatClient.init(
            lifecycleScope,
            applicationContext, BuildConfig.DEBUG
        )
        val sp_name = getString(R.string.sp_name)
        m_sp = getSharedPreferences(sp_name, Context.MODE_PRIVATE)


        //分页
        this.tabLayout = findViewById(R.id.tabLayout)
        this.frameLayout = findViewById(R.id.frameLayout)
        // The first tab's fragment is shown directly here; later switches go through the tab
        // listener.
        fragment = SelMap(this)
        fragmentManager = supportFragmentManager
        fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction!!.replace(R.id.frameLayout, fragment!!)
        fragmentTransaction!!.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        fragmentTransaction!!.commit()
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Each selection builds a new fragment instance. A position other than 0 or 1
                // shows the previous fragment again. The colours mark the selected tab against the
                // unselected ones.
                when (tab.position) {
                    0 -> fragment = SelMap(this@MainActivity)
                    1 -> fragment = AllMap(this@MainActivity)
                }
                val ft = supportFragmentManager.beginTransaction()
                ft.replace(R.id.frameLayout, fragment!!)
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                ft.commit()
                tab.view.setBackgroundColor(Color.parseColor("#D0081887"))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.view.setBackgroundColor(Color.parseColor("#707874"))
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                tab.view.setBackgroundColor(Color.parseColor("#D0081887"))
            }
        })

        // The flag is stored as a string. A missing value reads as "0" and shows the consent
        // dialog, which writes "1" when the user agrees.
        val tmp_initApp = m_sp?.getString("first", "0")!!.toInt()
        if (tmp_initApp == 0) {
            showDialogFirst()
        }
        // A result of -1 means seven or fewer days of membership remain, so a renewal reminder is
        // shown at startup.
        val tmp_stat = checkUserEndTime()
        if (tmp_stat == -1) {
            f_showalert(this, "请及时续费!", "用户权限检查")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with VoiceManager.init(this) in onCreate, so the voice resources are released
        // together with the activity.
        VoiceManager.destroy()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.mainmenu, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_contactus -> {
                showAdvice()
                Toast.makeText(this, "contact us", Toast.LENGTH_SHORT).show()
            }
            R.id.action_helper -> {
                showHelp()
                Toast.makeText(this, "contact us", Toast.LENGTH_SHORT).show()
            }
            R.id.action_mapsetting -> {
                showFTimeSetting()
                Toast.makeText(this, "item map setting", Toast.LENGTH_SHORT).show()
            }
            R.id.action_member -> {
                startAuthor()
            }
            R.id.action_syssetting -> {
                showSyschronize()
            }
            R.id.action_timersetting -> {
                showTimerMode()
                Toast.makeText(this, "timer setting", Toast.LENGTH_SHORT).show()
            }
            R.id.action_upolice -> {
                showAgreement()
                Toast.makeText(this, "user police", Toast.LENGTH_SHORT).show()
            }
            R.id.action_usecurity -> {
                showPrivacy()
                Toast.makeText(this, "user security", Toast.LENGTH_SHORT).show()
            }
        }
        // Every item is handled above and the call still falls through to the superclass, whose
        // result is returned.
        return super.onOptionsItemSelected(item)
    }

    private fun checkUserEndTime(): Int {
        val mUser_id = UserManager.m_user.user_id
        val endTime = UserManager.m_user.end_time
        // A user_id of -255 skips the check and returns 0. Otherwise -1 is returned when the whole
        // days left are 7 or fewer. For example, 3 days left gives -1 and 10 days gives 0; a past
        // or unreadable end time counts as 0 days, so it also gives -1.
        if (mUser_id == -255) {
            return 0
        } else {
            if (getInterBtwEndNow(endTime) <= 7) {
                return -1
            } else {
                return 0
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    // yyyy-MM-dd HH:mm
    fun getInterBtwEndNow(s_endtime: String): Long {
        val sformatter = "yyyy-MM-dd HH:mm"
        val dateFormat = SimpleDateFormat(sformatter)
        val calendar = Calendar.getInstance()
        val date = calendar.getTime()
        val s_x = dateFormat.format(date)
        var dtStart: Date?
        try {
            dtStart = dateFormat.parse(s_endtime)
        } catch (e: Exception) {
            dtStart = dateFormat.parse(s_x)
        }
        val dtEnd = dateFormat.parse(s_x)
        var diff = dtStart!!.time - dtEnd!!.time
        if (diff < 0) {
            diff = 0
        }
        return (diff / (1000 * 24 * 60 * 60))
    }

    @SuppressLint("ResourceAsColor", "UseCompatLoadingForDrawables")
    private fun showDialogFirst() {
        val dialogBuilder = AlertDialog.Builder(this)
        val alert = dialogBuilder.create()
        alert.show()
        alert.setCancelable(false)
        val window = alert.window
        if (window != null) {
            window.setContentView(R.layout.pwd_firstloadapp)
            window.setGravity(Gravity.CENTER)
            val tv_Content: TextView = window.findViewById(R.id.tv_first_content)
            val tv_Cancel: TextView = window.findViewById(R.id.tv_first_disagree)
            val tv_Agree: TextView = window.findViewById(R.id.tv_firts_agree)
            var str =
                "    感谢您对地图计时器的支持!" + "我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读"
            val ssb = SpannableStringBuilder()
            ssb.append(str)
            // Each linked title gets a click span and an accent colour over its full length.
            // EXCLUSIVE_EXCLUSIVE keeps text appended later from inheriting the spans.
            var span = SpannableString("《用户协议》")
            span.setSpan(m_agreementspanclickInit, 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(
                ForegroundColorSpan(Color.parseColor("#D1894A")),
                0,
                span.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ssb.append(span)
            ssb.append("和")
            span = SpannableString("《隐私政策》")
            span.setSpan(m_privacyspanclickInit, 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(
                ForegroundColorSpan(Color.parseColor("#D1894A")),
                0,
                span.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ssb.append(span)
            str =
                "内的所有条款，尤其是:\n" + "\n" + "    1. 我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款;\n" +
                        "\n" + "    2. 约定我们的限制责任、免责条款;\n" + "\n" + "    3. 其它以颜色或加粗进行标识的重要条款。\n" + "\n" + "    如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!"
            ssb.append(str)
            // LinkMovementMethod is what lets the ClickableSpans receive taps. The transparent
            // highlight hides the tap background.
            tv_Content.setMovementMethod(LinkMovementMethod.getInstance())
            tv_Content.text = ssb //为TextView填充文字区域的内容
            tv_Content.setText(
                ssb,
                TextView.BufferType.SPANNABLE
            )
            tv_Content.highlightColor = ContextCompat.getColor(this, R.color.transparent)
            tv_Cancel.setOnClickListener {
                // 选择不同意时的后续操作
                alert.cancel()
                finish()
            }
            tv_Agree.setOnClickListener {
                // 选择同意隐私政策后的操作
                m_sp?.edit()?.putString("first", "1")?.apply()
                alert.cancel()
            }

            // The dialog window is widened to the full screen width taken from system resources
            // and stretched to full height.
            val d = Resources.getSystem().getDisplayMetrics().widthPixels
            window.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes.width = d
        }
        alert.setTitle("《用户协议》 和 《隐私政策》")
    }

    private fun showAgreement() {
        m_Privacy = AgreementShow(
            this, m_onClickListenerPop,
            "file:///android_asset/agreement.html"
        )
        // The anchor is the layout of the tab now showing: act_allmap is tried first, and
        // act_selmap is used if that lookup throws. The other popup functions share this lookup.
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_Privacy?.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showAgreementInit(v: View) {
        m_Privacy = AgreementShow(
            this, m_onClickListenerPop,
            "file:///android_asset/agreement.html"
        )
        // Anchored on the tapped view because the first-launch dialog is in front when its links
        // are tapped.
        m_Privacy!!.showAtLocation(v, Gravity.CENTER, 10, 10)
    }

    private fun showLink(mUrl: String) {
        // Web pages reuse the agreement popup and its field, so this popup's back button,
        // btn_agreement_goback, closes it.
        m_Privacy = AgreementShow(
            this, m_onClickListenerPop,
            mUrl
        )
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_Privacy?.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showPrivacy() {
        m_Privacy = AgreementShow(this, m_onClickListenerPop, "file:///android_asset/privacy.html")
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_Privacy?.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showPrivacyInit(v: View) {
        m_Privacy = AgreementShow(this, m_onClickListenerPop, "file:///android_asset/privacy.html")
        m_Privacy!!.showAtLocation(v, Gravity.CENTER, 10, 10)
    }

    private fun showAdvice() {
        m_adv = AdviceShow(
            this, m_onClickListenerPop
        )
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_adv?.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)


    }

    private fun showHelp() {
        val tmp_url = BuildConfig.SERVER_ADDRESS + "/fun/helpcenter"
        showLink(tmp_url)
    }

    private fun showLog() {
        // The room id is inserted as is, and the key from GroupManager.m_group is URL-encoded as
        // UTF-8 so characters such as & or spaces cannot split the query string.
        val tmp_url =
            BuildConfig.SERVER_ADDRESS + "/logView?group_id=" + GroupManager.m_group.group_id + "&key=" +
                    java.net.URLEncoder.encode(GroupManager.m_group.group_key.toString(), "UTF-8") + "&pass=LOG_VIEW_PASS_PLACEHOLDER"
        showLink(tmp_url)
    }

    private fun startAuthor() {
        // Reloads the stored user first. An empty user_name means no account yet, so a phone-based
        // name is prepared and the registration choice popup opens; otherwise the member center
        // opens.
        UserManager.init_userInfo()
        if (UserManager.m_user.user_name == "") {
            UserManager.initUserNameByPhone()
            showURegMode()
        } else {

            showMemCenter()
        }
    }


    private fun deleteUser(tmp_con: Context) {
        // Waits for UserManager.m_UMRunning to reach 2 or more. A state of exactly 2 is a server
        // error and leaves local data in place; a higher state logs out and confirms the deletion.
        UserManager.deleteUser()
        var tmp_deleting = 0
        lifecycleScope.launch {
            while (tmp_deleting < 2) {
                delay(50)
                tmp_deleting = UserManager.m_UMRunning
            }
            if (tmp_deleting == 2) {
                f_showalert(tmp_con, "服务器注销出错，请稍微再试。", "注销用户")
                return@launch
            }
            logout()
            f_showalert(tmp_con, "用户已注销，本APP不在保存您的信息。如需使用，请重新注册。", "注销用户")
        }
    }

    private fun logout() {
        // The user is logged out and then reloaded, so m_user reflects the logged-out state before
        // map data is cleared. commitNow runs each transaction at once, so the detach finishes
        // before the attach.
        UserManager.logout()
        UserManager.init_userInfo()
        MapManager.logout()
        // The shown tab builds its table again from what the database now holds.
        supportFragmentManager.beginTransaction().detach(fragment!!).commitNow()
        supportFragmentManager.beginTransaction().attach(fragment!!).commitNow()
    }

    private fun showAppGroup() {
        m_GAAppGroup = GAAppGroup(
            this, m_onClickListenerPop
        )
        Toast.makeText(
            this,
            "...申请和邀请",
            Toast.LENGTH_SHORT
        ).show()
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_GAAppGroup!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showInvUser() {
        m_InvUser = InvUser(
            this, m_onClickListenerPop, lifecycleScope
        )
        Toast.makeText(
            this,
            "...申请和邀请",
            Toast.LENGTH_SHORT
        ).show()
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_InvUser!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showOApp() {
        // Both lists report through the same GroupManager.m_CSRuning state, so the second request
        // starts only after the first has settled. The popup is built only after both have
        // settled.
        GroupManager.getOWlistFromServer()
        lifecycleScope.launch {
            while (GroupManager.m_CSRuning < 2) {
                delay(50)
            }
            GroupManager.getUWlistFromServer()
            while (GroupManager.m_CSRuning < 2) {
                delay(50)
            }
            m_OApp = UWList(
                this@MainActivity, m_onClickListenerPop
            )
            Toast.makeText(
                this@MainActivity,
                "...申请和邀请",
                Toast.LENGTH_SHORT
            ).show()
            var m_flayout: FrameLayout = try {
                findViewById<FrameLayout>(R.id.act_allmap)
            } catch (e: Exception) {
                findViewById<FrameLayout>(R.id.act_selmap)
            }
            m_OApp!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
        }
    }

    private fun NewOwnedGroup(strGName: String, strGKey: String) {
        // Starts the room creation on GroupManager; the caller polls m_CSRuning for the result.
        GroupManager.addOwnedGroup(strGName, strGKey)
    }

    private fun showLoginPass() {
        m_LoginPass = LoginPass(
            this, m_onClickListenerPop
        )
        Toast.makeText(
            this,
            "...用户密码登录",
            Toast.LENGTH_SHORT
        ).show()
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_LoginPass!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showGPOMNew() {
        m_GroupOwnedNew = GroupOwnedNew(
            this, m_onClickListenerPop
        )
        Toast.makeText(
            this,
            "...开通房间功能",
            Toast.LENGTH_SHORT
        ).show()
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_GroupOwnedNew!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }


    private fun showPhoneRegister() {
        m_PhoneRegister = PhoneRegister(
            this, m_onClickListenerPop
        )
        Toast.makeText(
            this,
            "...本机注册开始",
            Toast.LENGTH_SHORT
        ).show()
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_PhoneRegister!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun ChgPWDRoom(strNpass: String) {
        // Starts the key change on GroupManager; the caller waits on m_CSRuning before returning
        // to the management screen.
        GroupManager.chgPWD(strNpass)
    }

    private fun showChgPWD() {
        m_GroupOwnedChgPwd = GroupOwnChgPwd(
            this, m_onClickListenerPop
        )
        Toast.makeText(
            this,
            "...更改房间密码",
            Toast.LENGTH_SHORT
        ).show()
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_GroupOwnedChgPwd!!.showAtLocation(
            m_flayout,
            Gravity.CENTER,
            10,
            10
        )
    }

    private fun showTimerMode() {
        // The settings popups get the preferences to read and write, and the small listener that
        // only handles their back buttons.
        m_SetTimerMode = SetTimerMode(
            this, m_sp, m_onClickListener
        )
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_SetTimerMode?.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showSyschronize() {
        m_SetSys = SetSys(
            this, m_sp, m_onClickListener
        )
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_SetSys?.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showFTimeSetting() {
        m_SetFTime = SetFTimeInter(
            this, m_sp, m_onClickListener
        )
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_SetFTime?.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)

    }


    private fun showURegMode() {
        // Gets the non-Init policy spans, so links tapped here anchor on the tab layout instead of
        // the tapped view.
        m_UsrRegModel = UserRegMode(
            this, m_onClickListenerPop, m_agreementspanclick, m_privacyspanclick
        )
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_UsrRegModel?.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showMemCenter() {
        m_MemCenter = MemCenter(
            this, m_onClickListenerPop
        )
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_MemCenter?.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showGroupOwnReg() {
        m_GroupOwnReg = GroupOwnReg(
            this, m_onClickListenerPop
        )
        Toast.makeText(
            this,
            "...开通房间功能",
            Toast.LENGTH_SHORT
        ).show()
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_GroupOwnReg!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showGroupOwnManager() {
        // Fetches group info for the current user and opens the management popup once the state
        // reaches 2 or more, even after a failed fetch.
        GroupManager.getGroupInfoFromServer(UserManager.m_user.user_id)

        var int_stat = 0
        lifecycleScope.launch {
            while (int_stat < 2) {
                delay(50)
                int_stat = GroupManager.m_CSRuning
            }
            m_GroupOwnManager = GroupOwnManager(
                this@MainActivity, m_onClickListenerPop, lifecycleScope
            )
            Toast.makeText(
                this@MainActivity,
                "...管理房间",
                Toast.LENGTH_SHORT
            ).show()
            var m_flayout: FrameLayout = try {
                findViewById<FrameLayout>(R.id.act_allmap)
            } catch (e: Exception) {
                findViewById<FrameLayout>(R.id.act_selmap)
            }
            m_GroupOwnManager!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
        }
    }

    private fun updateAPayUserAuthAli(u_type: Int?, paytime: Int?, total_fee: String = "0"): Boolean {
        // The product id is a base per user type plus an offset per period: type 1, 2 or 3 gives
        // 1, 4 or 10, and 1, 3 or 12 months adds 0, 1 or 2. For example, type 2 for 3 months gives
        // 4 + 1 = 5. Unlisted values keep base 1 or add 0.
        var tmp_productId = 1
        when (u_type) {
            1 -> tmp_productId = 1
            2 -> tmp_productId = 4
            3 -> tmp_productId = 10
        }
        when (paytime) {
            1 -> tmp_productId += 0
            3 -> tmp_productId += 1
            12 -> tmp_productId += 2
        }
        // Type and period are stored before the order is requested so the success handlers can
        // grant them later. A null type or period throws here.
        OrderManager.m_order_utype = u_type!!
        OrderManager.m_order_ptime = paytime!!
        aliPayManager.getOrderinfo(tmp_productId,total_fee)
        var tmp_RState = 0
        // The context is taken before the coroutine starts because the caller dismisses the Pay
        // popup right after this function returns.
        val m_CT = this.m_Pay?.m_CT!!
        lifecycleScope.launch {
            while (tmp_RState < 2) {
                delay(50)
                tmp_RState = aliPayManager.m_aliRunning
            }
            println("---------------------------------------------:" + aliPayManager.m_orderinfo+": ----" +aliPayManager.m_MBToAliOrderID)
            // An empty order string after the request has settled is treated as a server failure,
            // and Alipay is never started.
            if (aliPayManager.m_orderinfo == "") {
                f_showalert(m_CT, "连接服务器错误。", "连接服务器检查")
                return@launch
            }
            toAliPay(aliPayManager.m_orderinfo)
        }
        // Returns true on every path; the outcome of the payment arrives later through mHandler.
        return true

    }

    private fun updateAPayUserAuthWechat(u_type: Int?, paytime: Int?, total_fee: String = "0"): Boolean {
        // Uses the same product-id mapping as the Alipay path. The result comes back through the
        // onWeChatPayment* callbacks.
        var tmp_productId = 1
        when (u_type) {
            1 -> tmp_productId = 1
            2 -> tmp_productId = 4
            3 -> tmp_productId = 10
        }
        when (paytime) {
            1 -> tmp_productId += 0
            3 -> tmp_productId += 1
            12 -> tmp_productId += 2
        }
        OrderManager.m_order_utype = u_type!!
        OrderManager.m_order_ptime = paytime!!
        WeChatClient.payment(tmp_productId, this,total_fee)
        return true

    }

    private fun showPay(context: Context) {
        // Fetches products, waits for OrderManager, and only then builds the Pay popup.
        OrderManager.getProductInfo()
        var tmp_Running = 0
        lifecycleScope.launch {
            while (tmp_Running < 2) {
                delay(50)
                tmp_Running = OrderManager.m_OrderRunning
            }
            OrderManager.initProductList()
            // A state below 3 or fewer than 12 products blocks the popup. The highest id the pay
            // functions build is 12 (type 3 for 12 months: 10 + 2).
            if (tmp_Running < 3 || OrderManager.m_ProductList.size < 12) {
                f_showalert(context, "无法连接到网络，请检查网络连接。", "网络检查")
                return@launch
            }
            m_Pay = Pay(
                this@MainActivity, m_onClickListenerPop
            )
            Toast.makeText(
                this@MainActivity,
                "...付费",
                Toast.LENGTH_SHORT
            ).show()
            var m_flayout: FrameLayout = try {
                findViewById<FrameLayout>(R.id.act_allmap)
            } catch (e: Exception) {
                findViewById<FrameLayout>(R.id.act_selmap)
            }
            m_Pay!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
        }
    }


    private fun showGroupAddManager() {
        m_GAManager = GAManager(
            this, m_onClickListenerPop
        )
        Toast.makeText(
            this,
            "...开通房间功能",
            Toast.LENGTH_SHORT
        ).show()
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_GAManager!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    private fun showGroupAddReg() {
        m_GroupAddReg = GroupAddReg(
            this, m_onClickListenerPop
        )
        Toast.makeText(
            this,
            "...开通房间功能",
            Toast.LENGTH_SHORT
        ).show()
        var m_flayout: FrameLayout = try {
            findViewById<FrameLayout>(R.id.act_allmap)
        } catch (e: Exception) {
            findViewById<FrameLayout>(R.id.act_selmap)
        }
        m_GroupAddReg!!.showAtLocation(m_flayout, Gravity.CENTER, 10, 10)
    }

    @SuppressLint("WrongThread")
    fun f_showalert(
        mcontext: Context,
        msg: String,
        s_title: String = "输入检查结果"
    ) {
        // A modal alert with a single OK button that can only be closed by that button. The title
        // defaults to the input-check heading. Callers pass the context of the popup that raised
        // the alert.
        val dialogBuilder = AlertDialog.Builder(mcontext)
        dialogBuilder.setMessage(msg)

            .setCancelable(false)

            .setNegativeButton("OK", DialogInterface.OnClickListener { dialog, id ->
                dialog.cancel()
            })
        val alert = dialogBuilder.create()

        alert.setTitle(s_title)
        alert.show()
    }

    fun f_deleteUserConfirm(
        mcontext: Context,
        s_title: String = "注销用户"
    ) {
        // Only the confirm button calls deleteUser, passing on the same context for its later
        // alerts; cancel just closes the dialog.
        val dialogBuilder = AlertDialog.Builder(mcontext)
        val msg =
            "注销用户：注销后，我们将删除您的所有信息。但同时，也无法再为您提供服务。确定要注销吗？"
        dialogBuilder.setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("注销", DialogInterface.OnClickListener { dialog, id ->
                deleteUser(mcontext)
            })
            .setNegativeButton("取消", DialogInterface.OnClickListener { dialog, id ->
                //  Action for "Cancel".
                dialog.cancel()
            })
        val alert = dialogBuilder.create()

        alert.setTitle(s_title)
        alert.show()
    }

    ////////////////////////////------------------------////////////////////////////
    //                              WeChat
    ////////////////////////////------------------------////////////////////////////
    override fun onWeChatAuthLoginStart() {
        Toast.makeText(
            getApplicationContext(), "开始申请授权登录",
            Toast.LENGTH_SHORT
        ).show()
        // Sets the state to 1 and gives both lateinit fields a value, so later reads cannot throw
        // before success arrives.
        m_wechatrunning = 1
        m_wch_nname = ""
        m_wch_unionid = ""
    }

    override fun onWeChatAuthLoginSuccess(
        accessTokenInfo: AccessTokenInfo?,
        weChatUserInfo: WeChatUserInfo?
    ) {
        // Only whether a token arrived is logged; the user info object is logged in full.
        Log.d("MainActivity", "accessTokenInfo received: ${accessTokenInfo != null}")
        Log.d("MainActivity", "weChatUserInfo = $weChatUserInfo")
        Toast.makeText(
            getApplicationContext(), "授权登录成功wechatID : "
                    + weChatUserInfo?.unionid + " 授权登录成功 : " + weChatUserInfo?.nickname
                    + "  access_token = " + accessTokenInfo?.access_token,
            Toast.LENGTH_SHORT
        ).show()
        m_wch_unionid = weChatUserInfo?.unionid.toString()
        m_wch_nname = weChatUserInfo?.nickname.toString()
        System.out.println("-----------------     access token     --------------------------------------")
        System.out.println(m_wch_unionid)
        System.out.println("-----------------     access openid     --------------------------------------")
        System.out.println(m_wch_nname)

        m_wechatrunning = 3
        // The state is reset before the query so the loop below waits for this query rather than a
        // state left by an earlier UserManager call. Spaces are stripped from the nickname before
        // it is sent.
        UserManager.m_UMRunning = 0
        m_wch_nname = m_wch_nname.replace(" ", "")
        System.out.println("---------------------------------:" + m_wch_nname)
        UserManager.queryUserFromServer(1, m_wch_unionid, m_wch_nname)
        var tmp_wechatrunning = 0
        lifecycleScope.launch {
            while (tmp_wechatrunning < 2) {
                delay(50)
                tmp_wechatrunning = UserManager.m_UMRunning
            }
            // Success is judged by user_id being zero or above. On success the member center opens
            // right after the alert.
            if (UserManager.m_user.user_id < 0) {
                f_showalert(this@MainActivity, "登录失败，请检查网络后再试。")
                return@launch
            }
            f_showalert(this@MainActivity, "登录成功！")
            showMemCenter()
        }
    }

    override fun onWeChatAuthLoginCancel() {
        Toast.makeText(
            getApplicationContext(), "取消授权登录",
            Toast.LENGTH_SHORT
        ).show()

        // Cancel, denial, error and a missing WeChat app all set the state to 2 and only show a
        // toast.
        m_wechatrunning = 2
    }

    override fun onWeChatAuthLoginAuthDenied() {
        Toast.makeText(
            getApplicationContext(), "拒绝授权登录",
            Toast.LENGTH_SHORT
        ).show()

        m_wechatrunning = 2
    }

    override fun onWeChatAuthLoginError(errorCode: Int?, errorMessage: String?) {
        Toast.makeText(
            getApplicationContext(), "授权登录异常 错误码:" + errorCode
                    + ",错误信息:" + errorMessage,
            Toast.LENGTH_SHORT
        ).show()
        m_wechatrunning = 2
    }

    override fun onNotInstall() {
        Toast.makeText(getApplicationContext(), "微信未安装", Toast.LENGTH_SHORT).show()
        m_wechatrunning = 2
    }

    override fun onWeChatPaymentStart() {
        Toast.makeText(
            getApplicationContext(), "开始申请授权登录",
            Toast.LENGTH_SHORT
        ).show()
    }

    @Throws(MalformedURLException::class)
    override fun onWeChatPaymentSuccess() {
        // Reports success to WeChatClient, waits for OrderManager to settle, then grants the type
        // and period that updateAPayUserAuthWechat stored in OrderManager.
        WeChatClient.PaymentSuccess()
        var tmp_ordering = 0
        lifecycleScope.launch {
            while (tmp_ordering < 2) {
                delay(50)
                tmp_ordering = OrderManager.m_OrderRunning
            }
            Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show()
            UserManager.updateAPayUserAuth(
                OrderManager.m_order_utype,
                OrderManager.m_order_ptime
            )
        }
    }

    @Throws(MalformedURLException::class)
    override fun onWeChatPaymentCancel() {
        // The WeChat failure paths cancel through OrderManager, while the Alipay failure paths in
        // mHandler cancel through aliPayManager.
        OrderManager.cancelPay()
        Toast.makeText(getApplicationContext(), "支付取消", Toast.LENGTH_SHORT).show()

    }

    @Throws(MalformedURLException::class)
    override fun onWeChatPaymentAuthDenied() {
        OrderManager.cancelPay()
        Toast.makeText(getApplicationContext(), "支付拒绝", Toast.LENGTH_SHORT).show()
    }

    @Throws(MalformedURLException::class)
    override fun onWeChatPaymentError(errorCode: Int?, errorMessage: String?) {
        OrderManager.cancelPay()
        Toast.makeText(getApplicationContext(), "支付错误", Toast.LENGTH_SHORT).show()
    }

}
