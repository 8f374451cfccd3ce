package com.example.mapboss.voice

import android.app.Activity

public object VoiceManager {

    public lateinit var m_tts: TTS;
    public var m_initilization = 0

    fun init(activity: Activity): Boolean{

        val str_voice = ""

        m_tts = TTS(activity, str_voice, true);

        m_initilization = m_tts.m_initilization

        return true
    }

    fun speakOut(str_voice: String){

        m_tts.speakOut(str_voice)

    }

    fun destory(){
        m_tts.destroy();
    }


}
