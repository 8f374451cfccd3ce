/*
 * Status fields wrapping a map, whose array holds downloadMap records.
 */
package com.example.mapboss.map

data class downloadMapsJson(
    val success: Boolean,
    val message: String,
    val error_code: String,
    val result: map
)
