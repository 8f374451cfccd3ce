/*
 * Holds MapID entries in an array; equals compares it by reference.
 */
package com.example.mapboss.map

data class map_list(
    val mapID_list: Array<MapID>)
