/*
 * Wraps a product array; data-class equality compares the array by reference.
 */
package com.example.mapboss.order

data class ProductList(val ProductList: Array<ProductInfo>)
