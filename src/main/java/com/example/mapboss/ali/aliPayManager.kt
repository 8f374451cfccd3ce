/*
 * Singleton that runs the Alipay order flow, and init must be called first because the scope and
 * context are lateinit. getOrderinfo asks the server for signed order info on an IO coroutine and
 * records progress in m_aliRunning, so callers poll that flag before reading m_orderinfo and
 * m_MBToAliOrderID. PaymentSuccess parses the payment result and reports status "1" to
 * OrderManager, while cancelPay reports "-1" with an empty response.
 */
package com.example.mapboss.ali

import android.content.Context

import androidx.lifecycle.LifecycleCoroutineScope

import com.example.mapboss.order.OrderManager
import com.example.mapboss.userauth.UserManager
import com.squareup.moshi.Moshi

import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object aliPayManager
{
    lateinit var m_lifecycleScope : LifecycleCoroutineScope
    lateinit var m_MBToAliOrderID:String
    lateinit var applicationContext:Context
    // Read from BuildConfig on each access.
    val m_IPAddress get() = com.example.mapboss.BuildConfig.SERVER_ADDRESS
    // 0 = request started, 1 = fetching, 2 = failed, 3 = order info received
    @Volatile
    var m_aliRunning=0;

    lateinit var m_orderinfo:String
    // Set only by PaymentSuccess or cancelPay.
    lateinit var m_AlipayReturn:AliPayRsponse

    // Always returns true.
    fun init(plifecycleScope: LifecycleCoroutineScope,pcontext:Context):Boolean{

        m_orderinfo=""
        m_MBToAliOrderID=""
        applicationContext=pcontext
        m_lifecycleScope=plifecycleScope
        return true
    }
    fun getOrderinfo(product_id:Int, total:String){

        UserManager.init_userInfo()
        // Only the user name is URL-encoded; total is appended as given.
        val str_url=m_IPAddress+"/api/payscope/getAliOrder?user_id="+UserManager.m_user.user_id+
                "&user_nname="+URLEncoder.encode(UserManager.m_user.user_nname, "UTF-8")+
                "&product_id="+product_id+
                "&total="+total+
                "&pass=YOUR_API_PASS"
        // Logs the URL without the pass parameter and everything after it.
        println(str_url.substringBefore("&pass="))
        // Clears the previous result before launching so pollers do not see stale values.
        m_aliRunning=0
        m_orderinfo=""
        m_MBToAliOrderID=""
        val murl= URL(str_url)
        var json = "Cann't fetch data"
        // The block starts once the lifecycle reaches CREATED, and the blocking read runs on the
        // IO dispatcher.
        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    m_aliRunning=1
                    json = murl.readBytes().toString(Charsets.UTF_8)
                    println("Quer result......................")
                    println(json)
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(AliJason::class.java)

                    println(json)
                    val m_result = m_jsonAd.fromJson(json)
                    // A null parse result or a non-numeric error_code throws here and ends in the
                    // catch with status 2.
                    if(m_result!!.error_code.toInt()==0){
                        m_aliRunning=3
                        println("---------------------------get ali pay order info.")
                        m_MBToAliOrderID=m_result.order_id
                        m_orderinfo=m_result.orderinfor
                        println(m_orderinfo)
                    }else{
                        println("--------------------------get ali pay order infor failed.")
                        m_aliRunning=2
                        println(m_result.message)
                    }
                }catch (e:Exception){
                    println("Can't connect to server.")
                    m_aliRunning=2
                    return@withContext
                }
            }
        }
    }

    fun PaymentSuccess(pResult:String){
         // If the JSON lacks alipay_trade_app_pay_response, getAliOrderID throws, and nothing here
         // catches it.
         m_AlipayReturn=getAliOrderID(pResult)
         OrderManager.updateOrderAli(m_AlipayReturn,"1")
    }
    private fun getAliOrderID(pResult:String):AliPayRsponse{

        println("-----------------------------:")

        println(pResult)

        val m_moshi = Moshi.Builder().build()
        val m_jsonAd = m_moshi.adapter(ReturnJson::class.java)
        var m_result = m_jsonAd.fromJson(pResult)
        println("-----------------------------:")
        println(m_result?.alipay_trade_app_pay_response)

        return m_result?.alipay_trade_app_pay_response!!
    }
    fun cancelPay(){

        // Ten empty fields stand for the cancelled payment.
        m_AlipayReturn=AliPayRsponse("","","","","","","","","","")
        OrderManager.updateOrderAli(m_AlipayReturn,"-1")
    }
}
