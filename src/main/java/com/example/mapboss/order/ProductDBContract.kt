/*
 * Names the product table and its four columns, used in OrderDBHelper's SQL and ContentValues;
 * OrderDBHelper's create statement declares no _id column.
 */
package com.example.mapboss.order

import android.provider.BaseColumns

object ProductDBContract {
    /* Inner class that defines the table contents */
    class ProductEntries : BaseColumns {
        companion object {
            val TABLE_NAME_Product = "t_product"
            val COLUMN_PRODUCT_ID = "product_id"
            val COLUMN_PRODUCT_DESC = "product_desc"
            val COLUMN_PRODUCT_PRICE = "price"
            val COLUMN_PRODUCT_DPRICE = "discount_price"
        }
    }
}
