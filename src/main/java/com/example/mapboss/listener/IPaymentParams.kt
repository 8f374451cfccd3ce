/*
 * Supplies each string value needed to build a payment request, one method per field.
 */
package com.example.mapboss.listener

interface IPaymentParams {
    fun onTimeStamp(): String
    fun onNonceStr(): String
    fun onPartnerId(): String
    fun onPrepayId(): String
    fun onPackageValue(): String
    fun onSign(): String
    fun onAppId(): String
}
