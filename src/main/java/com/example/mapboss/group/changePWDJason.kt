/*
 * Carries a success flag, a message and an error code string.
 */
package com.example.mapboss.group

data class changePWDJason(
    val success: Boolean,
    val message: String,
    val error_code: String
)
