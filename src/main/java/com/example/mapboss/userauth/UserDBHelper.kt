/*
 * Keeps the signed-in user as a row of table t_user in the SQLite file maptimer.db. insertUser
 * adds a row, getUserInfo reads the first row back as a UserModel, and logout deletes every row,
 * so calling logout before insertUser keeps at most one user stored. The table is created with IF
 * NOT EXISTS when the database is created and on every open, and getUserInfo creates it again if
 * its query fails. A change of DATABASE_VERSION up or down drops the table, which discards the
 * stored user.
 */
package com.example.mapboss.userauth

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

class UserDBHelper(context: Context):
    SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ){
    companion object {
        /**
         * Any change to this number makes the next open run onUpgrade or onDowngrade, and both
         * drop t_user.
         */
        val DATABASE_VERSION = 1
        val DATABASE_NAME = "maptimer.db"
        /**
         * IF NOT EXISTS lets onOpen and getUserInfo run this statement again without error.
         * user_id has no key or unique constraint, so each insert adds a new row.
         */
        private val SQL_CREATE_ALL_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + "${UserDBContract.UserEntries.TABLE_NAME_USER} (" +
                    "${UserDBContract.UserEntries.COLUMN_USER_ID} INTEGER ," +
                    "${UserDBContract.UserEntries.COLUMN_USER_NAME} TEXT," +
                    "${UserDBContract.UserEntries.COLUMN_USER_NNAME} TEXT," +
                    "${UserDBContract.UserEntries.COLUMN_USER_TYPE} INTEGER," +
                    "${UserDBContract.UserEntries.COLUMN_USER_STIME} TEXT," +
                    "${UserDBContract.UserEntries.COLUMN_USER_ETIME} TEXT," +
                    "${UserDBContract.UserEntries.COLUMN_USER_RMTH} INTEGER )"
        private val SQL_DELETE_ALL_ENTRIES =
            "DROP TABLE IF EXISTS ${UserDBContract.UserEntries.TABLE_NAME_USER}"
    }

    override fun onCreate(db: SQLiteDatabase?) {//数据库首次创建时调用此函数
        db?.execSQL(SQL_CREATE_ALL_ENTRIES)
    }

    /**
     * maptimer.db is shared by four helpers and only the first to open it gets onCreate, so each
     * makes sure its own tables exist whenever it opens the file.
     */
    override fun onOpen(db: SQLiteDatabase?) {
        // After onCreate has run for a new file, onOpen runs it again; that second run does
        // nothing because the table already exists.
        onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {//如果数据库需要升级时，调用此函数
        // The drop happens before the table is recreated, so any stored user is lost on a version
        // change.
        db?.execSQL(SQL_DELETE_ALL_ENTRIES)
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // SQLiteOpenHelper throws on a downgrade by default, so this routes a downgrade through
        // the same drop-and-recreate path.
        onUpgrade(db, oldVersion, newVersion)
    }

    fun getUserInfo():UserModel{
        // A user_id of -255 with empty strings is what the caller receives when no row could be
        // read.
        var m_user = UserModel(-255,"","",0,"","",0)
        // The writable handle is needed because the catch branch may have to create the table.
        val db = writableDatabase
        var str_sql= "select * from ${UserDBContract.UserEntries.TABLE_NAME_USER}"
        val cursor = try {
            db.rawQuery(str_sql, null)
        } catch (e: SQLiteException) {
            // When the query fails, for example because t_user is missing, the table is created
            // and the placeholder is returned; no cursor exists on this path to close.
            db.execSQL(SQL_CREATE_ALL_ENTRIES)
            return m_user
        }
        // Only the first row is read. Any further rows left by repeated inserts are ignored.
        if (cursor.moveToFirst()) {
            try {
                // The integer columns are read as text and then parsed. A NULL or non-numeric
                // value throws, and so does a missing column, because getColumnIndex returns -1.
                // m_user is replaced only after all seven reads succeed, so any failure leaves the
                // placeholder.
                val user_id = cursor.getString(cursor.getColumnIndex(UserDBContract.UserEntries.COLUMN_USER_ID)).toInt()
                val user_name = cursor.getString(cursor.getColumnIndex(UserDBContract.UserEntries.COLUMN_USER_NAME))
                val user_nname = cursor.getString(cursor.getColumnIndex(UserDBContract.UserEntries.COLUMN_USER_NNAME))
                val user_type = cursor.getString(cursor.getColumnIndex(UserDBContract.UserEntries.COLUMN_USER_TYPE)).toInt()
                val start_time = cursor.getString(cursor.getColumnIndex(UserDBContract.UserEntries.COLUMN_USER_STIME))
                val end_time = cursor.getString(cursor.getColumnIndex(UserDBContract.UserEntries.COLUMN_USER_ETIME))
                val reg_method = cursor.getString(cursor.getColumnIndex(UserDBContract.UserEntries.COLUMN_USER_RMTH)).toInt()
                m_user = UserModel(user_id,user_name,user_nname,user_type,start_time,end_time,reg_method)
            } catch (e: Exception) {
            }
        }
        cursor.close()
        return m_user
    }

    /**
     * Prints the statement and returns false on an SQLiteException instead of throwing.
     */
    fun exeSql(str_sql: String): Boolean {
        val db = writableDatabase
        println(str_sql)
        return try {
            db.execSQL(str_sql)
            true
        } catch (e: SQLiteException) {
            false
        }
    }

    fun insertUser(m_User: UserModel): Boolean {
        val db = writableDatabase
        var values = ContentValues()
        values.put(UserDBContract.UserEntries.COLUMN_USER_ID, m_User.user_id)
        values.put(UserDBContract.UserEntries.COLUMN_USER_NAME, m_User.user_name)
        values.put(UserDBContract.UserEntries.COLUMN_USER_NNAME, m_User.user_nname)
        values.put(UserDBContract.UserEntries.COLUMN_USER_TYPE, m_User.user_type)
        values.put(UserDBContract.UserEntries.COLUMN_USER_STIME, m_User.start_time)
        values.put(UserDBContract.UserEntries.COLUMN_USER_ETIME, m_User.end_time)
        values.put(UserDBContract.UserEntries.COLUMN_USER_RMTH, m_User.reg_method)
        try {
            // A plain insert that adds a row and never replaces an existing one.
            val newRowIdAll = db.insert(UserDBContract.UserEntries.TABLE_NAME_USER, null, values)
            println("intsert into db ($newRowIdAll)")
            return true
        }catch (e:Exception){
            println("Fail to add user")
        }
        return false
    }

     fun logout(){
        // Empties the table, so the next getUserInfo call returns the -255 placeholder. The
        // Boolean result from exeSql is discarded.
        var str_sql = "DELETE from ${UserDBContract.UserEntries.TABLE_NAME_USER}"
        exeSql(str_sql)
     }

}
