/*
 * Names SQLite tables and columns for temporary group data, declaring one set of column names
 * alongside three table names.
 */
package com.example.mapboss.group

import android.provider.BaseColumns

object AGroupDBContract {
    /**
     * BaseColumns supplies the _ID and _COUNT names; every other constant sits in the companion
     * object.
     */
    class Entries : BaseColumns{
        companion object{
            val TABLE_NAME_TMP_AGROUP = "t_tmp_agroup"

            val TABLE_NAME_TMP_GROUPINV = "t_tmp_groupinv"

            val TABLE_NAME_TMP_GROUPAPP = "t_tmp_groupapp"

            val COLUMN_GROUP_ID = "group_id"

            val COLUMN_GROUP_NAME = "group_name"

            /**
             * Written in upper case, unlike the other column names; SQLite matches column names
             * without regard to case.
             */
            val COLUMN_GROUP_OWNER_ID = "OWNER_ID"

            val COLUMN_GROUP_OWNER = "group_owner_name"

            val COLUMN_MEM_NUM = "mem_num"

            val COLUMN_MAP_NUM = "map_num"
        }
    }
}
