/*
 * Pairs an integer result with a message string as an immutable value.
 */
package com.example.mapboss

class ReturnModel(val int_result: Int, val str_msg: String) {
}
