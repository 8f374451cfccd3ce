/*
 * Shows a full-width popup where the user picks a membership type and a term of 1, 3 or 12 months,
 * then prices that choice and writes an order summary. Both radio groups' listeners update
 * user_type or pay_duration and call getPriceTime. getPriceTime maps the pair to a 1-based product
 * id and reads that product from OrderManager.m_ProductList. It then prices a renewal, an upgrade
 * with a per-day credit, or a fresh purchase, leaving the amount in pay_price and the new end time
 * in OrderManager.m_end_time. While shown, the map layer behind it is nearly transparent, and
 * dismiss restores it.
 */
package com.example.mapboss.mpopwindow

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.example.mapboss.R
import com.example.mapboss.order.OrderManager
import com.example.mapboss.userauth.UserManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * mContext must be an activity whose layout holds act_allmap or act_selmap, because both init and
 * dismiss look up one of those layers.
 */
class Pay(mContext: Activity, itemsOnClick: View.OnClickListener):PopupWindow() {
    var m_CT: Context = mContext
    var user_type: Int = 2 //1:付费用户，2:VIP用户，3：超级用户
    /**
     * Amount to charge for the current selection, rewritten by each priced call of getPriceTime;
     * on upgrades it is a "%.2f" string after the credit is taken off.
     */
    var pay_price: String = "6.00"
    /**
     * Term in months, only 1, 3 or 12, used both as the product id offset and as the months added
     * to the end date.
     */
    var pay_duration = 1    //缴费期限

    var m_actx: Activity
    var view: View

    init{
        m_actx = mContext
        val inflater: LayoutInflater = LayoutInflater.from(mContext)
        view = inflater.inflate(R.layout.pwd_pay, null)
        //初始化控件相关的内容
        initControls(view)
        //初始化用户信息
        //1:付费用户, 2:vip用户，3：超级用户
        var str_x = "您目前为"
        val type_x=UserManager.m_user.user_type
        // A type outside 0..3 adds no label, so the text is just the prefix followed by the end
        // time.
        when(type_x){
            0->str_x+="游客"
            1->str_x+="付费用户"
            2->str_x+="VIP用户"
            3->str_x+="超级用户"
        }
        str_x+=", ${UserManager.m_user.end_time}到期。"
        tv_usertime.text = str_x
        //初始化控件事件
        btn_back.setOnClickListener(itemsOnClick)
        btn_ali.setOnClickListener(itemsOnClick)
        btn_wechat.setOnClickListener(itemsOnClick)
        //缴费期限事件侦听器
        var str_puser = ""
        var str_gpadd=""
        var str_gpown = ""
        // Each term button picks three captions, one per type button, at offsets 0, 1 and 2 from
        // base ids 1, 4 and 10, the same ids getProid computes.
        rg_durtion.setOnCheckedChangeListener{group, checkedId ->
            when(checkedId){
                R.id.rb_pay_month->{
                    pay_duration = 1
                    str_puser = getCaption(1)
                    str_gpadd = getCaption(4)
                    str_gpown = getCaption(10)
                }
                R.id.rb_pay_season->{
                    pay_duration = 3
                    str_puser = getCaption(2)
                    str_gpadd = getCaption(5)
                    str_gpown = getCaption(11)
                }
                R.id.rb_pay_year->{
                    pay_duration = 12
                    str_puser = getCaption(3)
                    str_gpadd = getCaption(6)
                    str_gpown = getCaption(12)
                }
            }
            // Pricing runs before the captions change; user_type here is whatever the type group
            // last set, or the user's own type during init.
            getPriceTime()
            rb_puser.text = str_puser
            rb_gpadd.text=str_gpadd
            rb_gpown.text = str_gpown
        } //end rg_duration listener
        //用户类型-事件侦听器
        rg_utype.setOnCheckedChangeListener{group, checkedId ->
            when(checkedId){
                R.id.rb_pay_puser->{
                    user_type = 1
                }
                R.id.rb_pay_gpadd->{
                    user_type = 2
                }
                R.id.rb_pay_gpown->{
                    user_type = 3
                }
            }
            // The price follows every type change, including the re-check made by the downgrade
            // guard.
            getPriceTime()
        }
        //默认值初始化
        // The user's own type is what the first price calculation sees. Re-checking a type button
        // runs the rg_utype listener, which sets user_type again from the button.
        user_type = UserManager.m_user.user_type
        // No term is checked yet, so this fires the listener and prices with the user's own type;
        // for a type-0 user getProid keeps its default and prices product 1.
        rg_durtion.check(R.id.rb_pay_month) //触发 rg_duration 相应事件
        // Type 0 selects the type-2 button; the other types select their own.
        when(user_type){
            1->rg_utype.check(R.id.rb_pay_puser)
            3->rg_utype.check(R.id.rb_pay_gpown)
            else -> rg_utype.check(R.id.rb_pay_gpadd)
        }
        //初始化Popwindow相关内容
        setOutsideTouchable(false)
        contentView = view
        //设置宽度为屏幕宽
        val d = Resources.getSystem().displayMetrics.widthPixels
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = d
        //背景地图层设为近乎透明，找不到 act_allmap 时使用 act_selmap
        var m_keymap: FrameLayout
        try {
            // The fallback works because assigning the platform-typed lookup result to a non-null
            // variable throws when the view is absent.
            m_keymap = (m_actx).findViewById<FrameLayout>(R.id.act_allmap)
        }catch (e: Exception){m_keymap = (m_actx).findViewById<FrameLayout>(R.id.act_selmap)}
        m_keymap.alpha = 0.01f
        //设置弹出窗体可点击
        isFocusable = true
    }

    private fun getPriceTime() {
        val tmp_mUType = UserManager.m_user.user_type
        // Downgrade guard: a type-3 user picking type 2 sees the alert and the type-3 button is
        // checked again, which re-enters getPriceTime through the listener with user_type 3. The
        // dialog does not block, so this runs at once. A type-1 user never trips it, since
        // selections start at 1.
        if (tmp_mUType > this.user_type){
            f_showalert(m_CT, "用户权限到期之前，不能降级。", "用户升级")
            when(tmp_mUType){
                2->rg_utype.check(R.id.rb_pay_gpadd)
                3->rg_utype.check(R.id.rb_pay_gpown)
            }
            return
        }
        var tmp_productId = getProid()
        // Product ids start at 1, hence the minus one.
        var tmp_pro = OrderManager.m_ProductList[tmp_productId-1]
        println("---------------------------------------${checkUEndtime()}")
        // Only a known type with at least one full day left counts as active; -1 (expired) and 0
        // (under a day, or an unparsable end time) use the fresh-purchase branch.
        if(tmp_mUType != 0 && checkUEndtime()>0){
            if (tmp_mUType == user_type){
                tmp_productId = getProid()
                tmp_pro = OrderManager.m_ProductList[tmp_productId-1]
                // A same-type renewal extends from the current end time, so no paid days are lost.
                val end_time = getEndtime(pay_duration, UserManager.m_user.end_time)
                pay_price = tmp_pro.discount_price
                setTVOrderTxt(tmp_pro.price, tmp_pro.discount_price, end_time)
            }else{
                //升级时扣除剩余天数的费用
                val tmp_rfee =getRFee()
                // For example, a type-1 user with 20 days left gets a credit of 2.00, so a 30.00
                // discount price becomes "28.00"; the new term starts now.
                val tmp_price = "%.2f".format(tmp_pro.price.toFloat()-tmp_rfee)
                val tmp_dprice = "%.2f".format(tmp_pro.discount_price.toFloat()-tmp_rfee)
                val end_time = getEndtime(pay_duration)
                pay_price = tmp_dprice
                setTVOrderTxt(tmp_price, tmp_dprice, end_time)
            }
        }else{
            val end_time = getEndtime(pay_duration)
            pay_price = tmp_pro.discount_price
            setTVOrderTxt(tmp_pro.price, tmp_pro.discount_price, end_time)
        }
    }

    /**
     * Credit is per remaining day: 0.10 for type 1 and 0.15 for type 2. Other types get 0, and
     * type 3 never reaches the upgrade branch anyway.
     */
    private fun getRFee(): Float{
        val tmp_mUType = UserManager.m_user.user_type
        var fee: Float = 0f
        val days = checkUEndtime()
        when(tmp_mUType){
            1 -> {fee = 0.10f * days; println("------------------------------0.1");println("------------------------------${fee}")}
            2 -> {println("------------------------------0.15");fee = 0.15f * days}
        }
        return fee
    }

    private fun getProid(): Int{
        var tmp_productId: Int = 1 //按用户类型取基础编号，3个月+1，1年+2
        // For example, user_type 2 with pay_duration 12 gives 4 + 2 = 6.
        when(user_type){
            1->tmp_productId = 1
            2->tmp_productId = 4
            3->tmp_productId = 10
        }
        when(pay_duration){
            3->tmp_productId+=1
            12->tmp_productId+=2
        }
        return tmp_productId
    }

    //功能：检查到期日，并取天数（已到期返回 -1）
    private fun checkUEndtime(): Int{
        val sformatter = "yyyy-MM-dd HH:mm"
        val dateFormat = SimpleDateFormat(sformatter)
        val currentDateTime = Calendar.getInstance().time
        val s_x = dateFormat.format(currentDateTime)
        val s_endtime = UserManager.m_user.end_time
        var endTime: Date
        // An unparsable end_time is replaced by the current time, giving a difference of 0 and a
        // result of 0.
        try{ endTime = dateFormat.parse(s_endtime)} catch (e: Exception){ endTime = dateFormat.parse(s_x)}
        // Now is formatted and parsed back so both sides drop seconds and compare at minute
        // precision.
        val startTime = dateFormat.parse(s_x)
        val diff = endTime.time - startTime.time
        if(diff<0) return -1
        // Whole days, truncated: 36 hours left returns 1.
        val tmp_day = (diff/DateUtils.DAY_IN_MILLIS).toInt()
        println(tmp_day)
        return tmp_day
    }

    //设置订单信息
    private fun setTVOrderTxt(tmpPrice: String, tmpDprice: String, endTime: String){
        // Shared order state, overwritten on each pricing so it holds the end time of the latest
        // selection shown.
        OrderManager.m_end_time = endTime
        var str = "本次用户升级，原价 "
        val ssb = SpannableStringBuilder()
        ssb.append(str)
        var span = SpannableString(tmpPrice)
        // The original price is shown red, struck through and 1.5 times larger; the discount price
        // below has the same color and size but no strike.
        span.setSpan(ForegroundColorSpan(Color.parseColor("#FF0000")),0,span.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(StrikethroughSpan(), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(RelativeSizeSpan(1.5f),0,span.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append(span)
        str = "元。活动优惠价 "
        ssb.append(str)
        span = SpannableString(tmpDprice)
        span.setSpan(ForegroundColorSpan(Color.parseColor("#FF0000")),0,span.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(RelativeSizeSpan(1.5f),0,span.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append(span)
        str = "元。\n有效期至 "
        ssb.append(str)
        span = SpannableString(endTime)
        span.setSpan(ForegroundColorSpan(Color.parseColor("#D1894A")), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.append(span)
        tv_order.movementMethod = LinkMovementMethod.getInstance()//设置超链接可点击
        tv_order.text = ssb
        // This replaces the previous assignment with a SPANNABLE buffer holding the same spans.
        tv_order.setText(ssb, TextView.BufferType.SPANNABLE)
        tv_order.highlightColor = ContextCompat.getColor(m_CT, R.color.transparent)//点击超链接时去掉背景色
    }

    //获取到期日 user_etime="" 表示从当前日期开始算
    private fun getEndtime(mon: Int, user_etime:String=""): String{
        val spatten = "yyyy-MM-dd HH:mm"
        // An unparsable user_etime falls back to now, like an empty one.
        val dateFormat = SimpleDateFormat(spatten)
        var date = Date()
        if(user_etime!=""){
            try {
                date = dateFormat.parse(user_etime)
            }catch (e: Exception){date = Date()}
        }
        val cal = Calendar.getInstance()
        cal.time =date
        // Calendar clamps the day: the 31st plus one month lands on the last day of a shorter
        // month, with the time of day kept.
        cal.add(Calendar.MONTH, mon)
        val sdf = SimpleDateFormat(spatten)
        return sdf.format(cal.time)
    }

    //按产品编号（从1开始）取提示信息
    private fun getCaption(i:Int):String{
        // i is 1-based; the term listener asks for ids 1 to 6 and 10 to 12.
        val tmp_pro = OrderManager.m_ProductList[i-1]
        val str_Cap = (tmp_pro.des+": 原价"+tmp_pro.price+"元。活动优惠价："+tmp_pro.discount_price+"元。")
        println(str_Cap)
        return str_Cap
    }

    //初始化控件的
    lateinit var tv_usertime: TextView
    lateinit var btn_back: Button
    lateinit var btn_wechat: Button
    lateinit var btn_ali: Button
    lateinit var rg_durtion: RadioGroup
    lateinit var rg_utype: RadioGroup
    lateinit var rb_puser: RadioButton
    lateinit var rb_gpadd: RadioButton
    lateinit var rb_gpown: RadioButton
    lateinit var tv_order: TextView

    /**
     * Must run before anything touches the fields above; init calls it first, before the listeners
     * are set or any text is written.
     */
    private fun initControls(view: View){
        tv_usertime = view.findViewById(R.id.tv_pay_userinfo)
        btn_back = view.findViewById(R.id.btn_pay_goback)
        btn_wechat = view.findViewById(R.id.btn_pay_wechat)
        btn_ali = view.findViewById(R.id.btn_pay_ali)
        rg_durtion = view.findViewById(R.id.rg_pay_duration)
        rg_utype = view.findViewById(R.id.rg_pay_utype)
        rb_puser = view.findViewById(R.id.rb_pay_puser)
        rb_gpadd = view.findViewById(R.id.rb_pay_gpadd)
        rb_gpown = view.findViewById(R.id.rb_pay_gpown)
        tv_order = view.findViewById(R.id.tv_pay_order)
    }
    //关闭监听事件
    override fun dismiss(){
        //恢复背景地图层的透明度
        var m_keymap: FrameLayout
        try {
            m_keymap = (m_actx).findViewById<FrameLayout>(R.id.act_allmap)
        }catch (e: Exception){m_keymap = (m_actx).findViewById<FrameLayout>(R.id.act_selmap)}
        // The alpha is restored before the window is dismissed, on whichever of the two layers is
        // found.
        m_keymap.alpha = 1f
        super.dismiss()
    }

    //弹出提示框
    fun f_showalert(mcontext: Context, msg: String, s_title: String = "输入检查结果"){
        val dialogBuilder = AlertDialog.Builder(mcontext)
        // The dialog cannot be dismissed by back or outside touch, only by OK. show returns at
        // once, so callers continue without waiting.
        dialogBuilder.setMessage(msg).setCancelable(false)
            .setNegativeButton("OK", DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
        val alert = dialogBuilder.create()
        alert.setTitle(s_title)
        alert.show()
    }
}
