/*
 * Counts down to a refresh moment and shows the time left in a TextView, which turns red near the
 * end and green at the end. The refresh moment is either now plus a number of minutes or a given
 * time string, and each tick recomputes the seconds left from the wall clock against that string.
 * Near the end, f_alert turns those seconds into minute marks and passes each new mark once to
 * f_Vibrate, which vibrates, speaks through VoiceManager or plays a raw ring, as a preference
 * selects. When the countdown ends, ResetFTime clears the "已刷新" text after a delay taken from
 * another preference. The constructor starts the timer, and f_cancel stops it.
 */
package com.example.mapboss

import android.annotation.SuppressLint
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.mapboss.voice.VoiceManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * int_sInter is a count of minutes and is used only when str_rftime is empty. Otherwise str_rftime
 * must be written in the str_rfformt pattern. int_in is the tick interval in seconds.
 */
class MyTimer(str_voice: String, int_sInter: Int, tv: TextView, m_v: Vibrator, str_rftime: String = "", str_rfformt: String = "yyyy-MM-dd HH:mm:ss", int_in: Int = 1) {
    lateinit var m_timer: CountDownTimer
    /**
     * This is the total length handed to CountDownTimer, in milliseconds. For example, int_sInter
     * 5 gives 300000, and a refresh time 250 s ahead gives 250000.
     */
    var int_millisInt: Long = 0
    /**
     * Both onTick and ResetFTime measure against this text, so their precision is whatever
     * m_RFFormat keeps.
     */
    val str_fresh: String
    /**
     * This is the tick interval in milliseconds, for example 1000 for the default int_in of 1.
     */
    var int_val: Long = 0
    val m_RFFormat = str_rfformt
    val m_voicestring = str_voice
    var m_vi=m_v
    // The last minute mark alerted, in seconds left; marks already reached when the timer starts count as done.
    var m_alerted = Int.MAX_VALUE

    init {
        if (str_rftime == "") {
            int_millisInt = int_sInter.toLong() * 60000
            // A 10-minute timer gives 600 s and a mark of 600. That is above every alert limit, so
            // all marks from 300 down can still fire.
            m_alerted = markOf(int_millisInt / 1000)
            int_val = int_in.toLong() * 1000
            // m_RFFormat is already set here because property initializers declared above run
            // before this init block.
            str_fresh = getFreshTime(int_sInter)
            if (this::m_timer.isInitialized) {
                m_timer.cancel()
            }
            m_timer = object : CountDownTimer(int_millisInt, int_val) {
                override fun onFinish() {
                    tv.text = "已刷新"
                    ResetFTime(tv)
                    // Only mark 0 passes a limit of 0. It fires here unless a last tick has
                    // already fired mark 0.
                    f_alert(0, 0, tv.context)
                    tv.setTextColor(ContextCompat.getColor(tv.context, R.color.green))
                }

                override fun onTick(millisUntilFinished: Long) {
                    // The time left comes from the wall clock, not from millisUntilFinished, so
                    // the display stays true even when ticks arrive late.
                    val m_sec: Long = getInterFromRF(str_fresh, str_rfformt)
                    tv.text = getRemnTime(m_sec)
                    // The preference is read on every tick, so a change takes effect during a
                    // running countdown. A value other than 0, 1 or 2 leaves both the colour and
                    // the alerts untouched.
                    when (getSPKeyValue(tv.context, "str_tm_inter")) {
                        0 -> {
                            // With this setting the text turns red from 5:00 left, and the marks
                            // 300, 240, 180, 120, 60 and 0 can alert.
                            if (m_sec.toInt() <= 300) {
                                tv.setTextColor(
                                    ContextCompat.getColor(
                                        tv.context,
                                        R.color.red
                                    )
                                )
                            }
                            f_alert(m_sec, 300, tv.context)
                        }
                        1 -> {
                            if (m_sec.toInt() <= 120) {
                                tv.setTextColor(
                                    ContextCompat.getColor(
                                        tv.context,
                                        R.color.red
                                    )
                                )
                            }
                            f_alert(m_sec, 120, tv.context)
                        }
                        2 -> {
                            if (m_sec.toInt() <= 60) {
                                tv.setTextColor(
                                    ContextCompat.getColor(
                                        tv.context,
                                        R.color.red
                                    )
                                )
                            }
                            f_alert(m_sec, 60, tv.context)
                        }
                    }
                }
            }.start()
        } else {
            str_fresh = str_rftime
            // This is the number of seconds until the given time, clamped at 0. It is 0 when that
            // time has passed or cannot be parsed.
            int_millisInt = getInterFromRF(str_rftime, str_rfformt) * 1000
            // m_alerted is set before start because CountDownTimer.start calls onFinish at once
            // when the length is 0 or less. In that case markOf(0) is 0, so f_alert(0, 0) fires
            // nothing.
            m_alerted = markOf(int_millisInt / 1000)
            int_val = int_in.toLong() * 1000
            if (this::m_timer.isInitialized) {
                m_timer.cancel()
            }
            // For example, a refresh time 250 s ahead gives a starting mark of 300, so the first
            // alert is mark 240.
            m_timer = object : CountDownTimer(
                int_millisInt,      // The number of millis in the future from the call
                int_val
            ) {
                override fun onFinish() {
                    tv.text = "已刷新"
                    ResetFTime(tv)
                    f_alert(0, 0, tv.context)
                    tv.setTextColor(ContextCompat.getColor(tv.context, R.color.green))
                }

                override fun onTick(millisUntilFinished: Long) {
                    val m_sec: Long = getInterFromRF(str_fresh, str_rfformt)
                    tv.text = getRemnTime(m_sec)
                    when (getSPKeyValue(tv.context, "str_tm_inter")) {
                        0 -> {
                            if (m_sec.toInt() <= 300) {
                                tv.setTextColor(
                                    ContextCompat.getColor(
                                        tv.context,
                                        R.color.red
                                    )
                                )
                            }
                            f_alert(m_sec, 300, tv.context)
                        }
                        1 -> {
                            if (m_sec.toInt() <= 120) {
                                tv.setTextColor(
                                    ContextCompat.getColor(
                                        tv.context,
                                        R.color.red
                                    )
                                )
                            }
                            f_alert(m_sec, 120, tv.context)
                        }
                        2 -> {
                            if (m_sec.toInt() <= 60) {
                                tv.setTextColor(
                                    ContextCompat.getColor(
                                        tv.context,
                                        R.color.red
                                    )
                                )
                            }
                            f_alert(m_sec, 60, tv.context)
                        }
                    }

                }
            }.start()
        }

    }

    /**
     * Clears the text once the minutes since the refresh reach the threshold: 3 for "str_ft_inter"
     * 1, 5 for 2. A value of 0 leaves the text alone. Any other value keeps a threshold of 0, so
     * the text is cleared as soon as the refresh time is reached. Before the threshold it looks
     * again a minute later, while the text still says "已刷新".
     */
    private fun ResetFTime(tv: TextView) {
        // This counts whole minutes since the refresh, truncated toward zero. At 150 s after the
        // refresh it gives 2, and at 30 s before the refresh it gives 0.
        val m_sec: Long = getInterAfter(str_fresh, m_RFFormat)
        val m_ft_inter = getSPKeyValue(tv.context, "str_ft_inter")
        var m_ft_inter_value = 0L
        // A negative value means the refresh is still at least a minute ahead. In that case
        // nothing is cleared and no retry is posted.
        if (m_sec.toInt() >= 0) {
            if (m_ft_inter == 0) return
            when (m_ft_inter) {
                1 -> m_ft_inter_value = 3L
                2 -> m_ft_inter_value = 5L
            }
            if (m_sec.toInt() >= m_ft_inter_value) {
                tv.text = ""
            } else {
                // If anything else has written to the view during the minute, this check ends the
                // chain of retries.
                tv.postDelayed({ if (tv.text == "已刷新") ResetFTime(tv) }, 60000)
            }
        }
    }

    /**
     * Fires the alert of the minute mark that the countdown has reached (300, 240, ... 0 seconds
     * left), once per mark, also when a tick comes late. Marks above limit, or already reached when
     * the timer started, give no alert.
     */
    fun f_alert(m_sec: Long, limit: Int, m_c: Context) {
        // For example, 241 s gives 300, 240 gives 240, 61 gives 120 and 0 gives 0.
        val mark = markOf(m_sec)
        // When a tick jumps from 245 to 175 s, only mark 180 fires and mark 240 never does,
        // because m_alerted then drops below it.
        if (mark <= limit && mark < m_alerted) {
            m_alerted = mark
            f_Vibrate(mark, m_c)
        }
    }

    // The minute mark reached with m_sec seconds left: the nearest multiple of 60 at or above it.
    private fun markOf(m_sec: Long) = ((m_sec + 59) / 60 * 60).toInt()

    /**
     * This only stops the countdown. A retry that ResetFTime has already posted on the view still
     * runs.
     */
    fun f_cancel() {
        if (this::m_timer.isInitialized) {
            m_timer.cancel()
        }
    }

    /**
     * Returns now plus min minutes, formatted with m_RFFormat and not with spatten. A negative min
     * gives a moment in the past.
     */
    fun getFreshTime(min: Int, spatten: String = "yyyy-MM-dd HH:mm:ss"): String {    //用来获得刷新的时间
        val date = Date()
        val mydate: Calendar = Calendar.getInstance()
        mydate.time = date
        mydate.add(Calendar.MINUTE, min)
        val sd = SimpleDateFormat(m_RFFormat)
        return sd.format(mydate.time)
    }

    /**
     * For example, 3725 gives "1:2:05", 65 gives "1:05" and 0 gives "0:00". Minutes are padded
     * only after an hour part.
     */
    fun getRemnTime(l_sec: Long = 0L): String {     //将剩余时间写成字符串
        val m_hour = l_sec / 3600
        val l_minus = l_sec % 3600
        val m_minu = l_minus / 60
        val m_sec = l_minus % 60
        var str_r = ""
        if (m_hour > 0) str_r = "$m_hour:"
        if (m_sec >= 10) {
            str_r += "$m_minu:$m_sec"
        } else {
            str_r += "$m_minu:0$m_sec"
        }
        return str_r
    }

    /**
     * Now is formatted through the same pattern and parsed back, so both times lose whatever the
     * pattern drops. With a pattern that has no seconds, the result is always a whole number of
     * minutes.
     */
    fun getInterFromRF(s_endtime: String, sformatter: String): Long {    //获取距离刷新剩余时间
        @SuppressLint("SimpleDateFormat") val dateFormat = SimpleDateFormat(sformatter)
        val s_x = dateFormat.format(Calendar.getInstance().time)
        var endTime: Date
        try {
            endTime = dateFormat.parse(s_endtime)
        } catch (e: Exception) {
            // If the end time cannot be parsed, now is used instead, so the result is 0.
            endTime = dateFormat.parse(s_x)
        }
        val startTime = dateFormat.parse(s_x)

        // 获取两个时间的时间差，并将时间差转换为毫秒
        var diffMS = endTime.time - startTime.time
        // A refresh time in the past counts as no time left rather than a negative value.
        if (diffMS < 0) diffMS = 0
        // 将毫秒转为秒
        return diffMS / 1000
    }

    /**
     * This is the counterpart of getInterFromRF. It counts whole minutes since the refresh, is not
     * clamped, and is negative while the refresh is still more than a minute ahead.
     */
    fun getInterAfter(s_endtime: String, sformatter: String): Long {    //用来获取刷新之后的时间
        //用SimpleDateFormat规定时间格式，然后调用它的parse方法，返回一个Date对象
        @SuppressLint("SimpleDateFormat") val dateFormat = SimpleDateFormat(sformatter)
        val s_x = dateFormat.format(Calendar.getInstance().time)
        var endTime: Date
        try {
            endTime = dateFormat.parse(s_endtime)
        } catch (e: Exception) {
            endTime = dateFormat.parse(s_x)
        }
        val startTime = dateFormat.parse(s_x)

        // 获取两个时间的时间差，并将时间差转换为毫秒
        val diffMS = endTime.time - startTime.time
        // For an end of 10:00:00 and now 10:02:30, the difference is -150000 ms, which becomes
        // -150 s, then -2 min, and finally 2.
        return diffMS / 1000 / 60 * -1
    }

    /**
     * The "str_tm_mode" preference picks the alert: 0 vibrates, 2 speaks a phrase, 1 (local voice)
     * and 3 play the matching raw ring. Other values do nothing.
     */
    fun f_Vibrate(int_RMin: Int, m_c: Context) {
        val m_int_mode = getSPKeyValue(m_c, "str_tm_mode")
        when (m_int_mode) {
            0 ->  {
                // Below API 26, mode 0 does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    m_vi.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE))
                }
            }
            2 ->  {
                // Only exact minute marks from 0 to 300 have a phrase. A mark that falls between
                // them stays silent.
                when (int_RMin) {
                    0 -> {
                        val str_v = "$m_voicestring  已刷新"
                        VoiceManager.speakOut(str_v)
                    }
                    60 -> {
                        val str_v = "$m_voicestring  还有一分钟刷新"
                        VoiceManager.speakOut(str_v)
                    }
                    120 -> {
                        val str_v = "$m_voicestring  还有2分钟刷新"
                        VoiceManager.speakOut(str_v)
                    }
                    180 -> {
                        val str_v = "$m_voicestring  还有三分钟刷新"
                        VoiceManager.speakOut(str_v)
                    }
                    240 -> {
                        val str_v = "$m_voicestring  还有四分钟刷新"
                        VoiceManager.speakOut(str_v)
                    }
                    300 -> {
                        val str_v = "$m_voicestring  还有五分钟刷新"
                        VoiceManager.speakOut(str_v)
                    }
                }
            }
            1, 3 -> {
                when (int_RMin) {
                    0 -> {
                        // The raw resource is addressed by its package name and numeric id, so
                        // RingtoneManager can load it like any other ringtone URI.
                        val ringtoneUri = Uri.parse("android.resource://" + m_c.packageName + "/" + R.raw.ring0)
                        val ringtoneSound = RingtoneManager.getRingtone(m_c, ringtoneUri)
                        ringtoneSound!!.play()
                    }
                    60 -> {
                        val ringtoneUri = Uri.parse("android.resource://" + m_c.packageName + "/" + R.raw.ring60)
                        val ringtoneSound = RingtoneManager.getRingtone(m_c, ringtoneUri)
                        ringtoneSound!!.play()
                    }
                    120 -> {
                        val ringtoneUri = Uri.parse("android.resource://" + m_c.packageName + "/" + R.raw.ring120)
                        val ringtoneSound = RingtoneManager.getRingtone(m_c, ringtoneUri)
                        ringtoneSound!!.play()
                    }
                    180 -> {
                        val ringtoneUri = Uri.parse("android.resource://" + m_c.packageName + "/" + R.raw.ring180)
                        val ringtoneSound = RingtoneManager.getRingtone(m_c, ringtoneUri)
                        ringtoneSound!!.play()
                    }
                    240 -> {
                        val ringtoneUri = Uri.parse("android.resource://" + m_c.packageName + "/" + R.raw.ring240)
                        val ringtoneSound = RingtoneManager.getRingtone(m_c, ringtoneUri)
                        ringtoneSound!!.play()
                    }
                    300 -> {
                        val ringtoneUri = Uri.parse("android.resource://" + m_c.packageName + "/" + R.raw.ring300)
                        val ringtoneSound = RingtoneManager.getRingtone(m_c, ringtoneUri)
                        ringtoneSound!!.play()
                    }
                }
            }
        }
    }

    /**
     * Every setting is stored as a string in the preferences file named by R.string.sp_name and
     * parsed to an Int. A stored value that is not a whole number makes toInt throw.
     */
    fun getSPKeyValue(m_c:Context,key:String):Int{
        val sp_name = m_c.getString(R.string.sp_name)
        val m_sp = m_c.getSharedPreferences(sp_name, Context.MODE_PRIVATE)
        return if (key=="str_tm_mode") {
            // The default mode is voice (2) when the TTS engine is ready, otherwise ringtone (3).
            if (VoiceManager.m_initilization == 1) {
                m_sp.getString(key, "2").toString().toInt()
            } else {
                m_sp.getString(key, "3").toString().toInt()
            }
        } else m_sp.getString(key, "0").toString().toInt()
    }

}
