/*
 * One map record; version_no alone is a var and can change.
 */
package com.example.mapboss.map

data class downloadMap(
    val map_id: String,
    val map_name: String,
    val boss_name: String,
    val inter: Int,
    val rftime: String,
    var version_no: Int
)
