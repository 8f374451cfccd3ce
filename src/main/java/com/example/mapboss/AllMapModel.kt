/*
 * Holds one stored map row: id, names, interval, flags, time and source.
 */
package com.example.mapboss

class AllMapModel(
    val map_id: String,
    val map_name: String,
    val boss_name: String,
    val inter: Int,
    val bl_active:Int,
    val frtime:String,
    val vn:Int,
    var source:String
    ) {
}
