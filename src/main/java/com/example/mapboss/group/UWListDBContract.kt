/*
 * Holds the SQLite table and column names for two temporary user lists; each nested class names
 * its own table but uses identical column strings.
 */
package com.example.mapboss.group

import android.provider.BaseColumns

object UWListDBContract {

    // 创建数据表
    /* Inner class that defines the table contents */
    class UWEntries: BaseColumns {
        companion object {
            val TABLE_NAME_TMP_UWList = "t_tmp_uwlist"
            val COLUMN_USER_ID = "user_id"
            val COLUMN_USER_NAME = "user_name"
            val COLUMN_USER_NNAME = "user_nname"
        }
    }

    /**
     * Same column strings as UWEntries, so only the table name differs.
     */
    class OWEntries: BaseColumns {
        companion object {
            val TABLE_NAME_TMP_OWList = "t_tmp_owlist"
            val COLUMN_USER_ID = "user_id"
            val COLUMN_USER_NAME = "user_name"
            val COLUMN_USER_NNAME = "user_nname"
        }
    }
}
