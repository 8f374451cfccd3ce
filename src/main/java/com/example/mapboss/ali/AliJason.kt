/*
 * Data holder for a server reply: success flag, message, error code, order id and order info.
 */
package com.example.mapboss.ali

data class AliJason(
    val success: Boolean,
    val message: String,
    val error_code:String,
    val order_id:String,
    val orderinfor:String
)
