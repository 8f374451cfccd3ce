package com.example.mapboss.voice

import android.app.Activity

public object VoiceManager {

    public lateinit var m_tts: TTS;
    // Read from the engine each time: it answers onInit some time after init.
    public val m_initilization: Int
        get() = if (this::m_tts.isInitialized) m_tts.m_initilization else 0

    fun init(activity: Activity): Boolean{

        val str_voice = ""

        m_tts = TTS(activity, str_voice, true);

        return true
    }

    fun speakOut(str_voice: String){

        m_tts.speakOut(str_voice)

    }

    fun destroy(){
        m_tts.destroy();
    }


}
