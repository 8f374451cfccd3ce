/*
 * Names the t_user table and its seven columns so the SQL text and the column lookups in
 * UserDBHelper use the same strings.
 */
package com.example.mapboss.userauth

import android.provider.BaseColumns

/**
 * UserEntries implements BaseColumns, but the table built from these names has no _id column.
 */
object UserDBContract{
    public class UserEntries: BaseColumns{
        companion object{
            val TABLE_NAME_USER = "t_user"
            val COLUMN_USER_ID = "user_id"
            val COLUMN_USER_NAME = "user_name"
            val COLUMN_USER_NNAME = "user_nname"
            val COLUMN_USER_TYPE = "user_type"
            val COLUMN_USER_STIME = "start_time"
            val COLUMN_USER_ETIME = "end_time"
            val COLUMN_USER_RMTH = "reg_method"
        }
    }
}
