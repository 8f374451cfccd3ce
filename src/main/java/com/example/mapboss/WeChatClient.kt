package com.example.mapboss

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.example.mapboss.listener.OnWeChatAuthLoginListener
import com.example.mapboss.listener.OnWeChatPaymentListener
import com.example.mapboss.order.OrderManager
import com.example.mapboss.utils.AppUtils
import com.example.mapboss.wxapi.IPaymentWechat
import java.net.MalformedURLException
import kotlinx.coroutines.launch

object WeChatClient {

    var isLoggable: Boolean = false

    var isRegistered: Boolean = false

    lateinit var applicationContext: Context
    lateinit var m_lifecycleScope: LifecycleCoroutineScope

    lateinit var m_params: IPaymentWechat

    /**
     * Must run before authLogin or payment; they read lateinit properties set here and would throw
     * if those are still unset.
     */
    fun init(plifecycleScope: LifecycleCoroutineScope, context: Context, isLoggable: Boolean): Boolean {
        applicationContext = context
        this.isLoggable=isLoggable
        m_lifecycleScope = plifecycleScope

        m_params = IPaymentWechat(m_lifecycleScope, applicationContext)

        return true

    }



    /**
     * 微信授权登录，未安装微信时回调 onNotInstall
     */
    fun authLogin(listener: OnWeChatAuthLoginListener) {

        // When WeChat is not installed, only onNotInstall is called and no login is started.
        if (!AppUtils.isWeChatInstalled(applicationContext)) {
            listener.onNotInstall()
            return
        }
        WeChatBaseHelper(applicationContext).authLogin(listener)
    }

    /**
     * 用于支付安装id，自动完成所有支付流程
     */
    fun payment(product_id: Int, listener: OnWeChatPaymentListener, total:String="0") {
        if (!AppUtils.isWeChatInstalled(applicationContext)) {
            listener.onNotInstall()
            return
        }
        //先生成m_params参数，再用m_params参数得到正式的params，获得prepay_id
        var tmp_run =0;
        // The rest runs once the request has ended, while the calling thread goes on.
        m_lifecycleScope.launch {
            m_params.initWechatPay(product_id, total)


            //必须确保接收到微信信息后，再继续
            println("2222-----------------------------"+m_params.m_wechatPay)
            // initWechatPay has waited for the WeChat reply, so m_running is already at least 2.
            while ( tmp_run < 2) {
                tmp_run= m_params.m_running
            }

            println("333-----------------------------"+m_params.m_wechatPay)

            // OrderManager holds this request's prepay id, empty when it failed, so a cancel never
            // reaches an earlier order.
            OrderManager.m_prepay_id = m_params.m_wechatPay.prepayid
            // An empty prepay id means the order request failed: the listener is told so.
            if(m_params.onPrepayId()!="")
            {
                WeChatBaseHelper(applicationContext).payment(m_params, listener)
            }
            else
            {
                println("Error: null prepayid")
                listener.onWeChatPaymentError(null, "null prepayid")
            }
        }
    }

    @Throws(MalformedURLException::class)
    fun PaymentSuccess(){
        OrderManager.confirmOrder()
    }

}
