/*
 * Sends the app's order requests to the server at the build-configured address and reads the JSON
 * replies with Moshi. One request fetches the product list into the local database, and three
 * others report an order's status change: cancel, confirm, or an Alipay result. Every request
 * method first sets m_OrderRunning to 0 and builds its URL on the calling thread. It then runs the
 * HTTP GET on the IO dispatcher inside the stored lifecycle scope, ending with 2 on an exception
 * or 3 once a reply has been parsed. init must run before any other member, because the database
 * helper, scope and context are lateinit and are filled only there.
 */
package com.example.mapboss.order

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.example.mapboss.ali.AliPayRsponse
import com.example.mapboss.ali.aliPayManager
import com.squareup.moshi.Moshi
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OrderManager {

    /**
     * Set only by init; any method used before init throws UninitializedPropertyAccessException.
     */
    lateinit var m_OrderDBHelper: OrderDBHelper
    lateinit var m_lifecycleScope: LifecycleCoroutineScope

    /**
     * Holds a snapshot read from the database by initProductList and is unset until that call.
     */
    lateinit var m_ProductList : ArrayList<ProductInfo>
    /**
     * The getter reads BuildConfig on each access; every request appends its API path to this
     * base.
     */
    val  m_IPAddress get() = com.example.mapboss.BuildConfig.SERVER_ADDRESS

    // 0: request running, 2: request failed, 3: request finished
    @Volatile
    var  m_OrderRunning  : Int = 0
    /**
     * An empty value means no order exists, so cancelPay and confirmOrder set status 2 and send
     * nothing.
     */
    var  m_prepay_id        = ""
    var  m_end_time         = ""

    lateinit var applicationContext : Context
    var  m_order_utype    : Int = 0
    var  m_order_ptime    : Int = 0

    /**
     * Keeps the scope, so later requests are tied to the lifecycle of its owner; always returns
     * true.
     */
    fun init(plifecycleScope:LifecycleCoroutineScope, context:Context) : Boolean {

        applicationContext = context
        m_OrderDBHelper = OrderDBHelper(context)
        m_lifecycleScope = plifecycleScope
        return true
    }

     public  fun getProductInfo() {

            val  str_url = m_IPAddress +"/api/product/getProduct?pass=YOUR_API_PASS"
            // Prints only the part before the pass parameter, which keeps that value out of the
            // log.
            println(str_url.substringBefore("pass="))
            // Reset before the coroutine starts, so callers polling the status see 0 at once while
            // the request is still pending.
            m_OrderRunning = 0
            val  murl = URL(str_url)

            var json :String = "Cann't fetch data"

            // launchWhenCreated waits until the lifecycle is at least CREATED, and this method
            // returns without waiting for the result.
            m_lifecycleScope.launchWhenCreated {
                withContext(Dispatchers.IO) {
                    try {
                        json =  murl.readBytes().toString(Charsets.UTF_8)
                        // analysis
                        println("Quer result......................")
                        println(json)
                        val  m_moshi = Moshi.Builder().build()
                        val  m_jsonAd = m_moshi.adapter<getProductJson>(getProductJson::class.java)
                        println(json)
                        // A null parse result makes !! throw, and the catch below turns that into
                        // status 2.
                        var m_result = m_jsonAd.fromJson(json)!!

                        // error
                        if (m_result.error_code.toInt()  == 0 ) {

                            //save DB
                            m_OrderDBHelper.updateProductList(m_result.result.ProductList)
                        } else {
                            println("Download group info failed.")
                            println(m_result.message)
                        }
                    } catch(e: Exception) {
                        // Any failure lands here: network, JSON, toInt or database. The
                        // return@withContext skips the status 3 below.
                        m_OrderRunning = 2
                        println("Can't' connect to server")
                        return@withContext
                    }
                    // Reached whether error_code was 0 or not, so 3 means that a reply was
                    // handled, not that it succeeded.
                    m_OrderRunning = 3
                }
            }
        }

    public  fun initProductList() : Boolean {
        // Reads whatever the database holds now; after getProductInfo, wait for status 3 to get
        // the fetched list.
        m_ProductList = m_OrderDBHelper.getProductList()
        return true
    }

    /**
     * The URL constructor can throw synchronously here before any coroutine starts; the status is
     * then left at 0.
     */
    @Throws(MalformedURLException::class)
    public fun cancelPay () {

        m_OrderRunning = 0
        if (m_prepay_id == "") {
            m_OrderRunning = 2
            println("m_prepay_id is null")
            return
        }

        // A status of -1 marks a cancel. For example, prepay_id abc gives
        // updateOrder?prepay_id=abc&status=-1 and then the pass parameter.
        val  str_url = m_IPAddress +"/api/product/updateOrder?prepay_id="+ m_prepay_id+ "&status=-1"+"&pass=YOUR_API_PASS"
        println(str_url.substringBefore("pass="))
        val  murl = URL(str_url)

        var json :String = "Cann't fetch data"

        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json =  murl.readBytes().toString(Charsets.UTF_8)
                    // analysis
                    println("Quer result......................")
                    println(json)
                    val  m_moshi = Moshi.Builder().build()
                    val  m_jsonAd = m_moshi.adapter<resultJson>(resultJson::class.java)
                    println(json)
                    var m_result = m_jsonAd.fromJson(json)!!

                    // error
                    if (m_result.error_code.toInt()  == 0 ) {
                        println("cancel order succeeded.")
                    } else {
                        println("cancel order failed.")
                        println(m_result.message)
                    }
                } catch(e: Exception) {
                    m_OrderRunning = 2
                    println("Can't' connect to server")
                    return@withContext
                }
                m_OrderRunning = 3
            }
        }
    }

    @Throws(MalformedURLException::class)
    fun confirmOrder() {

        m_OrderRunning = 0
        if (m_prepay_id == "") {
            m_OrderRunning = 2
            println("m_prepay_id is null")
            return
        }

        // This is the same endpoint as cancelPay, but with status=1. Only the log text in the
        // reply handling differs.
        val  str_url = m_IPAddress +"/api/product/updateOrder?prepay_id="+ m_prepay_id+ "&status=1"+"&pass=YOUR_API_PASS"
        println(str_url.substringBefore("pass="))
        val  murl = URL(str_url)

        var json :String = "Cann't fetch data"

        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json =  murl.readBytes().toString(Charsets.UTF_8)
                    // analysis
                    println("Quer result......................")
                    println(json)
                    val  m_moshi = Moshi.Builder().build()
                    val  m_jsonAd = m_moshi.adapter<resultJson>(resultJson::class.java)
                    println(json)
                    var m_result = m_jsonAd.fromJson(json)!!

                    // error
                    if (m_result.error_code.toInt()  == 0 ) {
                        println("confirm order succeeded.")
                    } else {
                        println("confirm order failed.")
                        println(m_result.message)
                    }
                } catch(e: Exception) {
                    m_OrderRunning = 2
                    println("Can't' connect to server")
                    return@withContext
                }
                m_OrderRunning = 3
            }
        }
    }


    /**
     * pStatus goes into the URL unchanged and defaults to "1". The app's own order id comes from
     * aliPayManager, and the Alipay trade_no is sent as prepay_id.
     */
    fun updateOrderAli(mAlipayreturn:AliPayRsponse, pStatus:String ="1") {

        m_OrderRunning = 0
        val str_aliOrderID = mAlipayreturn.trade_no
        val str_orderID = aliPayManager.m_MBToAliOrderID

        // Only the app order id is checked; an empty trade_no is still sent.
        if (str_orderID == "") {
            m_OrderRunning = 2
            println("ali pay out_trade_no is null")
            return
        }

        // With an order id of 7 and a trade_no of T9, the URL gives
        // updateOrderAli?order_id=7&prepay_id=T9&status=1 before the pass parameter.
        val  str_url = m_IPAddress +"/api/payscope/updateOrderAli?order_id="+ str_orderID+ "&prepay_id=" + str_aliOrderID + "&status="+pStatus+"&pass=YOUR_API_PASS"
        println(str_url.substringBefore("pass="))
        val  murl = URL(str_url)

        var json :String = "Cann't fetch data"

        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json =  murl.readBytes().toString(Charsets.UTF_8)
                    // analysis
                    println("Quer result......................")
                    println(json)
                    val  m_moshi = Moshi.Builder().build()
                    val  m_jsonAd = m_moshi.adapter<resultJson>(resultJson::class.java)
                    println(json)
                    var m_result = m_jsonAd.fromJson(json)!!

                    // error
                    if (m_result.error_code.toInt()  == 0 ) {
                        println("update ali order succeeded.")
                    } else {
                        println("update order failed.")
                        println(m_result.message)
                    }
                } catch(e: Exception) {
                    m_OrderRunning = 2
                    println("Can't' connect to server")
                    return@withContext
                }
                // As in the other requests, 3 is set after any parsed reply, including one whose
                // error_code is not 0.
                m_OrderRunning = 3
            }
        }
    }

}
