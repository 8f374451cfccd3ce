/*
 * Response shape carrying only a success flag, a message and an error code.
 */
package com.example.mapboss.order

data class resultJson(
    val success: Boolean,
    val message: String,
    val error_code: String
)
