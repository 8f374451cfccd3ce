/*
 * Holds constant names for a temporary user table and its user id, name and nname columns.
 */
package com.example.mapboss.group

import android.provider.BaseColumns

object InvUserDBContract {
    class IUEntries: BaseColumns {
        companion object {
            val TABLE_NAME_TMP_IUList = "t_tmp_iulist"
            val COLUMN_USER_ID = "user_id"
            val COLUMN_USER_NAME = "user_name"
            val COLUMN_USER_NNAME = "user_nname"
        }
    }
}
