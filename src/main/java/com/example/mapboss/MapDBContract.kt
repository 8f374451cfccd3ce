/*
 * Names the SQLite tables and columns for stored maps as shared constants, so that queries use
 * matching strings; MapEntries implements BaseColumns, which declares the _ID and _COUNT names.
 */
package com.example.mapboss

import android.provider.BaseColumns

object MapDBContract {
    class MapEntries: BaseColumns{
        companion object {
            val TABLE_NAME_ALL = "t_allmap"
            val TABLE_NAME_SRUNNING ="SRUNNING_STATE"
            val COLUMN_MAP_ID = "map_id"
            val COLUMN_MAP_NAME = "map_name"
            val COLUMN_BOSS_NAME = "boss_name"
            val COLUMN_INTER = "inter"
            val COLUMN_BLACTIVE ="bl_active"
            val COLUMN_RFTIME= "rftime"
            val COLUMN_VN="vn"
            val COLUMN_SOURCE="source"
        }
    }
}
