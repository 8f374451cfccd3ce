/*
 * Keeps a product table in a SQLite file. The table is created if missing on every open, and
 * dropped and recreated on any version change. updateProductList replaces all rows, and
 * getProductList reads them back in cursor order. On SQL errors, exeSql and getProductList re-run
 * the create statement and report false or an empty list.
 */
package com.example.mapboss.order

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import java.util.ArrayList

class OrderDBHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME, null, DATABASE_VERSION
) {
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(SQL_CREATE_ALL_ENTRIES)
    }

    /**
     * maptimer.db is shared by four helpers and only the first to open it gets onCreate, so each
     * makes sure its own tables exist whenever it opens the file.
     */
    override fun onOpen(db: SQLiteDatabase?) {
        onCreate(db)
    }

    /**
     * Dropping the table discards all stored products, which come back only after the next
     * updateProductList.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        db?.execSQL(SQL_DELETE_ALL_ENTRIES)
        onCreate(db)
    }

    /**
     * Treats a downgrade like an upgrade instead of the platform default, which throws.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        onUpgrade(db,oldVersion,newVersion)
    }

    /**
     * Returns false on any SQLiteException. The failed statement is not retried, but the table is
     * recreated so later calls can work.
     */
    fun exeSql(str_sql: String) : Boolean {
        val db: SQLiteDatabase = this.writableDatabase
        println(str_sql)
        try {
            db.execSQL(str_sql)
        } catch (e: SQLiteException){
            db.execSQL(SQL_CREATE_ALL_ENTRIES)
            return false
        }
        return true
    }

    fun updateProductList( productList : Array<ProductInfo>): Boolean {
        val db : SQLiteDatabase = this.writableDatabase
        // 删除当前产品列表
        val str_sql = "delete from ${ProductDBContract.ProductEntries.TABLE_NAME_Product}"
        // The delete's result is not checked, so inserts go ahead either way.
        exeSql(str_sql)
        // 添加新的产品
        productList.forEach {
            val values = ContentValues().apply {
                put(ProductDBContract.ProductEntries.COLUMN_PRODUCT_ID, it.product_id)
                put(ProductDBContract.ProductEntries.COLUMN_PRODUCT_DESC, it.des)
                put(ProductDBContract.ProductEntries.COLUMN_PRODUCT_PRICE, it.price)
                put(ProductDBContract.ProductEntries.COLUMN_PRODUCT_DPRICE, it.discount_price)
            }
            // Insert the new row , returning the primary key value of the new row
            try {
                // SQLiteDatabase.insert returns -1 on a constraint or SQL error rather than
                // throwing, so that value just gets printed.
                val newRowIdAll  = db.insert(ProductDBContract.ProductEntries.TABLE_NAME_Product, null, values)
                println("intsert into db (" + newRowIdAll + ")")
            } catch (e: Exception) {
                // Rows inserted before the failure stay in the table.
                db.close()
                println("Fail to add product")
                return false
            }
        }
        return true
    }

    fun getProductList(): ArrayList<ProductInfo> {
        val m_productList = ArrayList<ProductInfo>()
        val db: SQLiteDatabase = this.writableDatabase
        val str_sql = "select * from ${ProductDBContract.ProductEntries.TABLE_NAME_Product}"
        // A missing table makes rawQuery throw. The table is then created, and the caller gets an
        // empty list.
        val cursor = try {
            db.rawQuery(str_sql,null)
        } catch (e: SQLiteException){
            db.execSQL(SQL_CREATE_ALL_ENTRIES)
            db.close()
            return ArrayList()
        }
        // moveToFirst returns false for an empty table, giving an empty list.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // getColumnIndex gives -1 for a missing column, which makes the getter throw.
                val product_id = cursor.getInt(cursor.getColumnIndex(ProductDBContract.ProductEntries.COLUMN_PRODUCT_ID))
                val dsc = cursor.getString(cursor.getColumnIndex(ProductDBContract.ProductEntries.COLUMN_PRODUCT_DESC))
                val price = cursor.getString(cursor.getColumnIndex(ProductDBContract.ProductEntries.COLUMN_PRODUCT_PRICE))
                val dprice = cursor.getString(cursor.getColumnIndex(ProductDBContract.ProductEntries.COLUMN_PRODUCT_DPRICE))
                val productInfo = ProductInfo(product_id,dsc,price,dprice)
                m_productList.add(productInfo)
                cursor.moveToNext()
            }
        }
        cursor.close()
        return m_productList
    }

    companion object {
        /**
         * Raising this number runs onUpgrade, wiping the product rows.
         */
        val DATABASE_VERSION = 1
        val DATABASE_NAME = "maptimer.db"
        /**
         * IF NOT EXISTS makes the repeated run from onOpen harmless. The table has no primary key,
         * so duplicate product_id values are allowed.
         */
        private val SQL_CREATE_ALL_ENTRIES =
            "CREATE TABLE IF NOT EXISTS ${ProductDBContract.ProductEntries.TABLE_NAME_Product} (" +
                    "${ProductDBContract.ProductEntries.COLUMN_PRODUCT_ID} INTEGER ," +
                    "${ProductDBContract.ProductEntries.COLUMN_PRODUCT_DESC} TEXT," +
                    "${ProductDBContract.ProductEntries.COLUMN_PRODUCT_PRICE} TEXT," +
                    "${ProductDBContract.ProductEntries.COLUMN_PRODUCT_DPRICE} TEXT)"
        private val SQL_DELETE_ALL_ENTRIES =
            "DROP TABLE IF EXISTS ${ProductDBContract.ProductEntries.TABLE_NAME_Product}"
    }
}
