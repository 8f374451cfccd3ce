/*
 * Holds lateinit CountDownTimer and AllMapModel fields; constructing it prints 0 to standard
 * output.
 */
package com.example.mapboss

import android.os.CountDownTimer

class ShowSelMapModel {

    lateinit var mtimer:CountDownTimer
    lateinit var DBMapModel:AllMapModel

    init{
        System.out.println( 0 )
    }
}
