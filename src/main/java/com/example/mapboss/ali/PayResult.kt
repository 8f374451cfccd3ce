package com.example.mapboss.ali

/**
 * The Map that PayTask.payV2 returns: resultStatus ("9000" paid, "6001" cancelled, other codes
 * failed) and result, the JSON string that aliPayManager.PaymentSuccess parses.
 */
class PayResult(rawResult: Map<String, String>) {
    private val resultStatus: String? = rawResult["resultStatus"]
    private val result: String? = rawResult["result"]

    fun getResultStatus(): String? {
        return resultStatus
    }

    fun getResult(): String? {
        return result
    }
}
