/*
 * Holds constant names for a temporary member-list table; its column strings match
 * InvUserDBContract's, and only the table name differs.
 */
package com.example.mapboss.group

import android.provider.BaseColumns

object MemListDBContract {
    class MemListEntries: BaseColumns {
        companion object {
            val TABLE_NAME_TMP_MEMLIST = "t_tmp_mlist"
            val COLUMN_MEM_ID = "user_id"
            val COLUMN_MEM_NAME = "user_name"
            val COLUMN_MEM_NNAME = "user_nname"

        }
    }
}
