/*
 * One product row; prices are strings, matching the TEXT columns.
 */
package com.example.mapboss.order

data class ProductInfo(val product_id:Int, val des: String, val price: String, val discount_price: String)
