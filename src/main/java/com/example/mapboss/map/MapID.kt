/*
 * Wraps one integer map id, used by addMapJson and map_list.
 */
package com.example.mapboss.map

data class MapID (val map_id: Int)
