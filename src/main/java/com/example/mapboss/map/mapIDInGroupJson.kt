/*
 * Status fields wrapping a map_list, whose array holds MapID entries.
 */
package com.example.mapboss.map

data class mapIDInGroupJson(
    val success: Boolean,
    val message: String,
    val error_code: String,
    val result: map_list
)
