/*
 * Response shape for a product request, carrying status fields and a ProductList.
 */
package com.example.mapboss.order

data class getProductJson(
    val success: Boolean,
    val message: String,
    val error_code: String,
    val result: ProductList
)
