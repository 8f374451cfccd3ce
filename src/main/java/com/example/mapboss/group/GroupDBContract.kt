/*
 * Names one temporary SQLite table and its columns, which add a group key and leave out the owner
 * columns of AGroupDBContract.
 */
package com.example.mapboss.group

import android.provider.BaseColumns

object GroupDBContract{
    class GroupEntries : BaseColumns {
        companion object {
            val TABLE_NAME_TMP_GROUP = "t_tmp_group"

            val COLUMN_GROUP_ID = "group_id"

            val COLUMN_GROUP_NAME = "group_name"

            val COLUMN_GROUP_KEY = "group_key"

            val COLUMN_MEM_NUM = "mem_num"

            val COLUMN_MAP_NUM = "map_num"
        }
    }
}
