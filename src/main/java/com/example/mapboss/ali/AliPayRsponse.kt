/*
 * Fields of a payment response: result code and message, app ids, charset, timestamp, trade
 * numbers, total amount and seller id.
 */
package com.example.mapboss.ali

data class AliPayRsponse(
    val code: String,
    val msg: String,
    val app_id: String,
    val auth_app_id: String,
    val charset: String,
    val timestamp: String,
    val out_trade_no: String,
    val total_amount: String,
    val trade_no: String,
    val seller_id: String
    )
