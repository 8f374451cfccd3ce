package com.example.mapboss.voice

import android.app.Activity
import android.speech.tts.TextToSpeech
import java.util.Locale

class TTS(val activity: Activity, val i_initilization: String, val useChinese: Boolean): TextToSpeech.OnInitListener {

    //Texttospeech 메소드를 관리하는 인스턴스 선언
    private val tts = TextToSpeech(activity, this)
    var m_initilization = 0

    //TTS 엔진 초기화가 끝났을 때 호출됨
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            if (useChinese) {
                tts.language = Locale.SIMPLIFIED_CHINESE
            }else{
                tts.language = Locale.US
            }
            m_initilization = 1
        } else {
            m_initilization = 0
        }
    }

    fun speakOut(message: String) {

        //text 를 읽어줌. QUEUE_ADD 는 이전 Speech 뒤에 새로운 Speech 를 추가함.
        tts.speak(message, TextToSpeech.QUEUE_ADD, null, null)
    }


    /**
     * Metodo para finalizar a voz da aplicaçao.
     */
    fun destroy(){
        tts.stop()
        tts.shutdown()
    }


}
