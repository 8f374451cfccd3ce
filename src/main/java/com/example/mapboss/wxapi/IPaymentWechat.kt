/*
 * Requests WeChat payment parameters from the app server and passes them to a payment caller
 * through the IPaymentParams getters. initWechatPay resets m_wechatPay to blank fields, starts the
 * HTTP request on the lifecycle scope, and suspends until m_running reaches 2 or more. The request
 * decodes the JSON reply with Moshi and stores its result in m_wechatPay only when error_code is
 * 0. The getters read m_wechatPay, so they belong after initWechatPay returns.
 */
package com.example.mapboss.wxapi

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.example.mapboss.listener.IPaymentParams
import com.example.mapboss.userauth.UserManager
import com.squareup.moshi.Moshi
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.io.readBytes

class IPaymentWechat(plifecycleScope: LifecycleCoroutineScope, applicationContext: Context):
    IPaymentParams
{
    var m_lifecycleScope: LifecycleCoroutineScope
    lateinit var m_wechatPay: wechatPay

    val m_context: Context
    val m_IPAddress get() = com.example.mapboss.BuildConfig.SERVER_ADDRESS
    // Progress flag shared between the IO coroutine and the waiting loop: 0 before the request, 1
    // while it runs, 2 on an exception, and 3 once a reply has been handled. @Volatile lets the
    // polling coroutine see writes made on the IO thread.
    @Volatile
    var m_running: Int = 0

    init {
        m_lifecycleScope = plifecycleScope
        m_context = applicationContext
    }

    suspend fun initWechatPay(product_id: Int, total: String) {
        // Blank placeholder, so the getters return empty strings when the server replies with a
        // non-zero error_code.
        m_wechatPay = wechatPay("", "", "", "", "", "", "")
        getWechatPay(product_id, total)
        println("------------------------" + product_id)
        // Wait, leaving the thread free, until the request has finished or failed
        while (m_running < 2) { delay(50) }
    }

    private fun getWechatPay(product_id: Int, total: String) {

        var json = "Cann't fetch data"
        UserManager.init_userInfo()

        var str_url = m_IPAddress + "/api/payscope/getPrepayId?user_id=" +
                UserManager.m_user.user_id.toString() +
                "&user_nname=" + URLEncoder.encode(UserManager.m_user.user_nname, "UTF-8") +
                "&product_id=" + product_id.toString() +
                "&total=" + total + "&pass=" + com.example.mapboss.BuildConfig.PAY_PASS
        // Logs the URL with the pass parameter and everything after it cut off.
        println(str_url.substringBefore("&pass="))

        m_running = 0

        val murl = URL(str_url)
        m_lifecycleScope.launchWhenCreated {

            withContext(Dispatchers.IO) {
                try {
                    m_running = 1
                    json = murl.readBytes().toString(Charsets.UTF_8)


                    println("Quer result......................")
                    println(json)
                    val m_moshi = Moshi.Builder()
                        .build()

                    val m_jsonAd = m_moshi.adapter(WechatJson::class.java)


                    println(json)
                    // A null parse result throws here and lands in the catch block, which sets
                    // m_running to 2.
                    val m_result: WechatJson = m_jsonAd.fromJson(json)!!
                    if (m_result.error_code.toInt() == 0) {
                        m_running = 3
                        println("approve uw info succeeded.")
                        m_wechatPay = m_result.result
                        println(m_wechatPay)

                    } else {
                        println("approve uw info failed.")
                        println(m_result.message)

                    }
                } catch (e: Exception) {
                    println("Can't connect to server.")
                    m_running = 2
                    return@withContext
                }
                m_running = 3
            }


        }
    }

    override fun onAppId(): String { return m_wechatPay.appid }

    override fun onPartnerId(): String { return m_wechatPay.partnerid }

    override fun onPrepayId(): String { return m_wechatPay.prepayid }

    override fun onPackageValue(): String { return m_wechatPay.m_package }

    override fun onNonceStr(): String { return m_wechatPay.noncestr }

    override fun onTimeStamp(): String { return m_wechatPay.timestamp }

    override fun onSign(): String { return m_wechatPay.sign }
}
