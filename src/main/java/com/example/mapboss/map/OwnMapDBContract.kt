/*
 * Gives the local database table name and its server map id column.
 */
package com.example.mapboss.map

import android.provider.BaseColumns

object OwnMapDBContract {
    class OMapEntries : BaseColumns {
        companion object{
            val TABLE_NAME_ALL = "t_ownmap"
            val COLUMN_MAP_ID = "server_map_id"
        }
    }

}
