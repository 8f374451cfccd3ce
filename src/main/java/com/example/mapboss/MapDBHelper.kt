/*
 * Keeps the app's map records in the SQLite file maptimer.db, spread over three tables: a main map
 * table, a table keyed by map_id with an ISCHECKED column, and an own-map table of map ids. Table
 * creation is idempotent, so it runs on every open, and any version change drops and recreates all
 * three tables. Each read turns main-table rows into AllMapModel objects, parsing the text-stored
 * inter and bl_active values and the vn value as integers. saveDownloads ties the methods
 * together: for each downloaded map it looks for rows by their source column through
 * checkServerMapbyID and readMapswhere, then updates them through exeSQL or adds one through
 * insertMap. Most methods treat an SQLiteException as a missing table, recreate it, and return an
 * empty or sentinel result.
 */
package com.example.mapboss

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.example.mapboss.map.MapID
import com.example.mapboss.map.OwnMapDBContract
import com.example.mapboss.map.downloadMap

/**
 * Every instance opens the same file, DATABASE_NAME, at DATABASE_VERSION, with the default cursor
 * factory.
 */
class MapDBHelper(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        companion object{
            // If you change the database schema, you must increment the database version.
            val DATABASE_VERSION = 1
            val DATABASE_NAME = "maptimer.db"

            /**
             * The id column is an AUTOINCREMENT key, so SQLite assigns ids and never reuses one
             * after a delete. inter and bl_active are TEXT, but each reader in this class parses
             * them with Integer.parseInt, so they must hold decimal integers.
             */
            private val SQL_CREATE_ALL_ENTRIES = "CREATE TABLE IF NOT EXISTS "+MapDBContract.MapEntries.TABLE_NAME_ALL+" ("+
                    MapDBContract.MapEntries.COLUMN_MAP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MapDBContract.MapEntries.COLUMN_MAP_NAME + " TEXT,"+
                    MapDBContract.MapEntries.COLUMN_BOSS_NAME + " TEXT,"+
                    MapDBContract.MapEntries.COLUMN_INTER + " TEXT,"+
                    MapDBContract.MapEntries.COLUMN_BLACTIVE + " TEXT," +
                    MapDBContract.MapEntries.COLUMN_RFTIME + " TEXT," +
                    MapDBContract.MapEntries.COLUMN_VN + " INTEGER," +
                    MapDBContract.MapEntries.COLUMN_SOURCE +" TEXT)"
            /**
             * Used only by onUpgrade; running it loses every stored map.
             */
            private val SQL_DELETE_ALL_ENTRIES = "DROP TABLE IF EXISTS "+MapDBContract.MapEntries.TABLE_NAME_ALL

            private val SQL_CREATE_RUNNING_ENTRIES = "CREATE TABLE IF NOT EXISTS "+MapDBContract.MapEntries.TABLE_NAME_SRUNNING +"("+
                    "map_id INTEGER PRIMARY KEY ,"+
                    "ISCHECKED INTEGER "+")"
            private val SQL_DELETE_RUNNING_ENTRIES = " DROP TABLE IF EXISTS "+ MapDBContract.MapEntries.TABLE_NAME_SRUNNING

            /**
             * The single column is an INTEGER PRIMARY KEY, so each id can appear at most once;
             * insertOMap and checkMapOwner rely on that.
             */
            private val SQL_CREATE_OMAP_ENTRIES = "CREATE TABLE IF NOT EXISTS "+ OwnMapDBContract.OMapEntries.TABLE_NAME_ALL +"("+
                    OwnMapDBContract.OMapEntries.COLUMN_MAP_ID+ " INTEGER PRIMARY KEY "+")"
            private val SQL_DELETE_OMAP_ENTRIES = " DROP TABLE IF EXISTS "+OwnMapDBContract.OMapEntries.TABLE_NAME_ALL
        }

        /**
         * Each statement uses IF NOT EXISTS, so running this again on an existing file leaves
         * tables and rows untouched; onOpen and onUpgrade depend on that.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            db?.execSQL(SQL_CREATE_ALL_ENTRIES)
            db?.execSQL(SQL_CREATE_RUNNING_ENTRIES)
            db?.execSQL(SQL_CREATE_OMAP_ENTRIES)
        }

        /**
         * maptimer.db is shared by four helpers and only the first to open it gets onCreate, so each
         * makes sure its own tables exist whenever it opens the file.
         */
        override fun onOpen(db: SQLiteDatabase?) {
            onCreate(db)
        }
        /**
         * Nothing is migrated: any version change discards all stored maps before onCreate builds
         * empty tables.
         */
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            // Drop all tables and create them again
            db?.execSQL(SQL_DELETE_ALL_ENTRIES)
            db?.execSQL(SQL_DELETE_RUNNING_ENTRIES)
            db?.execSQL(SQL_DELETE_OMAP_ENTRIES)
            onCreate(db)

        }

        /**
         * A lower stored version takes the same drop-and-recreate path instead of
         * SQLiteOpenHelper's default, which throws on downgrade.
         */
        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            onUpgrade(db, oldVersion, newVersion)
        }
        //insert map to database //true if success
        @Throws(SQLiteConstraintException::class)
        fun insertMap(map: AllMapModel):Boolean {
            // Gets the data repository in write mode
            val db = writableDatabase
            // Create a new map of values, where column names are the keys
            val values = ContentValues()
            // The id column is not put, so SQLite assigns the row id itself.
            values.put(MapDBContract.MapEntries.COLUMN_MAP_NAME, map.map_name)
            values.put(MapDBContract.MapEntries.COLUMN_BOSS_NAME, map.boss_name)
            values.put(MapDBContract.MapEntries.COLUMN_INTER, map.inter)
            values.put(MapDBContract.MapEntries.COLUMN_BLACTIVE, map.bl_active)
            values.put(MapDBContract.MapEntries.COLUMN_RFTIME, map.frtime)
            values.put(MapDBContract.MapEntries.COLUMN_VN, map.vn)
            values.put(MapDBContract.MapEntries.COLUMN_SOURCE,map.source)

            // Insert the new row, returning the primary key value of the new row
            //newly created rowid
            try{
                // insert reports constraint errors by returning -1 rather than throwing, so the
                // check below covers them; the catch handles any other exception.
                val newRowIdAll = db.insert(MapDBContract.MapEntries.TABLE_NAME_ALL, null, values)
                println("intsert into db ("+newRowIdAll+")")
                return newRowIdAll != -1L
            }catch (e:Exception){
                println("Fail to add map")
                return false
            }
        }
        //delete all map data
        @Throws(SQLiteConstraintException::class)
        fun deleteMapAll():Boolean{
            val db = writableDatabase
            // With no WHERE clause every row goes but the table stays, and AUTOINCREMENT keeps
            // counting from the old highest id.
            val str_sql = "delete from "+MapDBContract.MapEntries.TABLE_NAME_ALL
            try{
                db.execSQL(str_sql)
                return  true

            }catch (e: android.database.sqlite.SQLiteException){
                // The failure is taken to mean the table is missing; it is recreated empty and
                // false is returned.
                db.execSQL(SQL_CREATE_ALL_ENTRIES)
                return  false
            }

        }
        //delete map by map_id
        @Throws(SQLiteConstraintException::class)
        fun deleteMap(map_id:String):Boolean{
            val db = writableDatabase
            // The id is bound as a parameter, so it needs no quoting. A missing id still returns
            // true, because execSQL reports no row count.
            val str_sql = "delete from "+MapDBContract.MapEntries.TABLE_NAME_ALL + " where "+MapDBContract.MapEntries.COLUMN_MAP_ID+"=?"
            try{
                db.execSQL(str_sql, arrayOf(map_id))
                return  true
            }catch (e: android.database.sqlite.SQLiteException){
                db.execSQL(SQL_CREATE_ALL_ENTRIES)
                return  false
            }

        }
        //get map data by id
        fun readMapByID(mapid: String):ArrayList<AllMapModel>{
            val maps = ArrayList<AllMapModel>()
            // Gets the data repository in write mode
            val db = writableDatabase

            // The id is the primary key, so the list holds zero or one model.
            val str_sql = "select * from "+MapDBContract.MapEntries.TABLE_NAME_ALL + " WHERE "+MapDBContract.MapEntries.COLUMN_MAP_ID+"=?"

            val cursor: Cursor = try{
                db.rawQuery(str_sql, arrayOf(mapid))
            }catch (e: android.database.sqlite.SQLiteException){
                db.execSQL(SQL_CREATE_ALL_ENTRIES)
                // Only this read path closes the database after recreating the table; the next
                // writableDatabase call opens it again.
                db.close()
                return arrayListOf()
            }
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val map_id = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_MAP_ID))
                    val map_name = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_MAP_NAME))
                    val boss_name = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_BOSS_NAME))
                    val inter_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_INTER))
                    // parseInt throws NumberFormatException when the stored text is null or not a
                    // decimal integer. Nothing here catches it, so one bad row fails the whole
                    // read.
                    val inter = Integer.parseInt(inter_str)
                    val bl_active_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_BLACTIVE))
                    val bl_active = Integer.parseInt(bl_active_str)
                    val frtime = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_RFTIME))
                    val vn_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_VN))
                    val vn = Integer.parseInt(vn_str)
                    val source = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_SOURCE))
                    maps.add(AllMapModel(map_id, map_name, boss_name,inter,bl_active,frtime,vn,source))

                    cursor.moveToNext()
                }

            }
            cursor.close()
            return maps
        }
        fun getMaxMapID():Int{
            val db = writableDatabase
            // max() without GROUP BY always returns exactly one row, NULL when the table is empty,
            // so the cursor branch below is taken in both cases.
            val str_sql = "select max(${MapDBContract.MapEntries.COLUMN_MAP_ID}) as maxid from ${MapDBContract.MapEntries.TABLE_NAME_ALL}"
            val cursor:Cursor = try{
                db.rawQuery(str_sql,null)
            }catch (e:android.database.sqlite.SQLiteException){
                db.execSQL(SQL_CREATE_ALL_ENTRIES)
                // -1 signals a failed query; saveDownloads adds 1 to this, which gives 0.
                return -1
            }
            if(cursor.moveToFirst()){
                val max_id = cursor.getInt(0)
                cursor.close()
                return max_id
            }
            cursor.close()
            return -1
        }
    //read all maps from database
    fun readAllMaps():ArrayList<AllMapModel>{
        val maps = ArrayList<AllMapModel>()
        // Gets the data repository in write mode
        val db = writableDatabase

        // Rows come back in whatever order SQLite picks, as there is no ORDER BY.
        val str_sql = "select * from "+MapDBContract.MapEntries.TABLE_NAME_ALL

        val cursor:Cursor = try{
            db.rawQuery(str_sql,null)
        }catch (e: android.database.sqlite.SQLiteException){
            db.execSQL(SQL_CREATE_ALL_ENTRIES)
            return arrayListOf()
        }
        if(cursor.moveToFirst()){
            while (!cursor.isAfterLast){
                val map_id = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_MAP_ID))
                val map_name = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_MAP_NAME))
                val boss_name = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_BOSS_NAME))
                val inter_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_INTER))
                // As in readMapByID, a non-numeric inter, bl_active or vn throws out of this loop
                // and no list is returned.
                val inter = Integer.parseInt(inter_str)

                val bl_active_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_BLACTIVE))
                val bl_active = Integer.parseInt(bl_active_str)

                val frtime = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_RFTIME))
                val vn_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_VN))
                val vn = Integer.parseInt(vn_str)
                val source = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_SOURCE))
                maps.add(AllMapModel(map_id, map_name, boss_name,inter,bl_active,frtime,vn,source))

                cursor.moveToNext()
            }

        }
        cursor.close()
        return maps
    }
    //get maps where statment
    fun readMapswhere(str_con:String):ArrayList<AllMapModel>{
        val maps = ArrayList<AllMapModel>()
        // Gets the data repository in write mode
        val db = writableDatabase

        // str_con is spliced in as raw SQL after WHERE. It must be a complete expression with its
        // values already quoted, as checkServerMapbyID does with sqlEscapeString. A malformed
        // condition throws SQLiteException, which recreates the table (a no-op when it exists) and
        // returns an empty list.
        val str_sql = "select * from "+MapDBContract.MapEntries.TABLE_NAME_ALL+" where "+str_con

        val cursor: Cursor = try{
            db.rawQuery(str_sql, null)
        }catch (e: android.database.sqlite.SQLiteException){
            db.execSQL(SQL_CREATE_ALL_ENTRIES)
            return arrayListOf()
        }
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val map_id = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_MAP_ID))
                val map_name = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_MAP_NAME))
                val boss_name = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_BOSS_NAME))
                val inter_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_INTER))
                val inter = Integer.parseInt(inter_str)
                val bl_active_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_BLACTIVE))
                val bl_active = Integer.parseInt(bl_active_str)
                val frtime = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_RFTIME))
                val vn_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_VN))
                val vn = Integer.parseInt(vn_str)
                val source = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_SOURCE))
                maps.add(AllMapModel(map_id, map_name, boss_name,inter,bl_active,frtime,vn,source))

                cursor.moveToNext()
            }

        }
        cursor.close()
        return maps
    }
    //execute sql command
    @Throws(SQLiteConstraintException::class)
    fun exeSQL(str_sql:String):Boolean{
        // Unlike the other methods, a failure here recreates no table; the caller only gets false.
        val db = writableDatabase
        try{
            db.execSQL(str_sql)
            return  true
        }catch (e: android.database.sqlite.SQLiteException){
            return false
        }
    }
    //get map information //if not found return boss_name=""
    fun getMapInforByLocalID(mLocalmapid:Int):AllMapModel{
        // Returned unchanged when the query fails or finds no row: id "0", empty text fields,
        // inter 0, bl_active 1, vn 1.
        var tmp_map = AllMapModel("0", "", "",0,1,"",1,"")
        val db = writableDatabase

        // The Int goes straight into the SQL and needs no quoting; for 7 the condition reads the
        // id column equal to 7.
        val str_sql = "select * from "+MapDBContract.MapEntries.TABLE_NAME_ALL +" where "+MapDBContract.MapEntries.COLUMN_MAP_ID+"="+mLocalmapid
        val cursor: Cursor = try{
            db.rawQuery(str_sql, null)
        }catch (e: android.database.sqlite.SQLiteException){
            db.execSQL(SQL_CREATE_ALL_ENTRIES)
            return tmp_map
        }
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val map_id = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_MAP_ID))
                val map_name = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_MAP_NAME))
                val boss_name = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_BOSS_NAME))
                val inter_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_INTER))
                val inter = Integer.parseInt(inter_str)
                val bl_active_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_BLACTIVE))
                val bl_active = Integer.parseInt(bl_active_str)
                val frtime = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_RFTIME))
                val vn_str = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_VN))
                val vn = Integer.parseInt(vn_str)
                val source = cursor.getString(cursor.getColumnIndex(MapDBContract.MapEntries.COLUMN_SOURCE))
                // Each row replaces tmp_map, so the last row wins; the id is the primary key, so
                // there is at most one.
                tmp_map = AllMapModel(map_id, map_name, boss_name,inter,bl_active,frtime,vn,source)

                cursor.moveToNext()
            }

        }
        cursor.close()
        return tmp_map
    }
    //save downloaded maps to database
    fun saveDownloads(mapArray:Array<downloadMap>):Boolean{
        var saved = true
        for (m_list in mapArray){
            val source = m_list.map_id
            var rftime = ""
            // A null rftime and the four-letter text null are both stored as an empty string.
            if(m_list.rftime!=null&&m_list.rftime!="null"){
                rftime = m_list.rftime
            }
            // Rows with this source are updated; with no match a new row is inserted.
            if(checkServerMapbyID(source)){

                // sqlEscapeString wraps rftime and source in single quotes and doubles any quote
                // inside them; version_no goes in as it is. Every row with this source gets the
                // same rftime and vn.
                val str_sql = "UPDATE ${MapDBContract.MapEntries.TABLE_NAME_ALL} set ${MapDBContract.MapEntries.COLUMN_RFTIME}=${DatabaseUtils.sqlEscapeString(rftime)},${MapDBContract.MapEntries.COLUMN_VN}=${m_list.version_no} where ${MapDBContract.MapEntries.COLUMN_SOURCE}=${DatabaseUtils.sqlEscapeString(source)}"
                println(str_sql)
                // exeSQL comes first so it still runs for every map after an earlier failure; with
                // saved first, && would skip the call once saved was false.
                saved = exeSQL(str_sql) && saved
            }else{
                //insert new map
                val tmp_mapid = 1+ getMaxMapID()
                // tmp_mapid is one above the current highest id, e.g. 13 when the highest is 12,
                // or 0 when getMaxMapID failed. New rows get bl_active 1 and keep the downloaded
                // map_id in the source column, which later updates and deletes match on.
                val tmp_map = AllMapModel( tmp_mapid.toString(), m_list.map_name, m_list.boss_name,m_list.inter,1,rftime,m_list.version_no,m_list.map_id)
                saved = insertMap(tmp_map) && saved
            }
        }
        // False when any update or insert failed.
        return saved
    }
    //check whether a map with this source map ID is in the database
    private fun checkServerMapbyID(source:String):Boolean{
        // This condition names the column by its literal name, source, rather than through
        // COLUMN_SOURCE, so the two must agree.
        var str_sql_where = " source=${DatabaseUtils.sqlEscapeString(source)}"
        var tmp_map = readMapswhere(str_sql_where)
        // True when at least one row matches. A failed query yields an empty list and so false,
        // which makes saveDownloads insert a new row.
        if(tmp_map!=null&&tmp_map.size>=1){

            return true
        }
        return false
    }
    //delete maps whose source map ID is in the list
    fun deleteMapbyMapIDList(mapidList:Array<MapID>):Boolean{
        // Deletes run one at a time with no transaction. On the first failure the method returns
        // false and rows already deleted stay deleted; an empty array returns true.
        for(tmp_id in mapidList){
            val str_sql = "DELETE FROM ${MapDBContract.MapEntries.TABLE_NAME_ALL} WHERE ${MapDBContract.MapEntries.COLUMN_SOURCE}=${DatabaseUtils.sqlEscapeString(tmp_id.map_id.toString())}"
            if(!exeSQL(str_sql)){
                return false
            }
        }
        return true
    }
    //get server map ID using local map ID
    fun getServerID(tmpLmapid:String):String{
        val db = writableDatabase

        // Reads only the source column, which saveDownloads fills with the downloaded map id.
        val str_sql = "select ${MapDBContract.MapEntries.COLUMN_SOURCE} from ${MapDBContract.MapEntries.TABLE_NAME_ALL} where ${MapDBContract.MapEntries.COLUMN_MAP_ID}=?"
        val cursor:Cursor = try{
            db.rawQuery(str_sql,arrayOf(tmpLmapid))
        }catch (e: android.database.sqlite.SQLiteException){
            db.execSQL(SQL_CREATE_ALL_ENTRIES)
            // -255 is returned both for a failed query and, below, when no row has this id.
            return "-255"
        }
        if(cursor.moveToFirst()){
            val tmp_SID = cursor.getString(0)
            cursor.close()

            return tmp_SID
        }
        cursor.close()
        return "-255"
    }
    //insert own map to database
    fun insertOMap(source: String):Boolean {
        // Gets the data repository in write mode
        val db = writableDatabase
        // Create a new map of values, where column names are the keys
        val values = ContentValues()
        // COLUMN_MAP_ID is the INTEGER PRIMARY KEY of the own-map table. A duplicate source makes
        // insert return -1, and the method then returns false.
        values.put(OwnMapDBContract.OMapEntries.COLUMN_MAP_ID, source)

        // Insert the new row, returning the primary key value of the new row
        //newly created rowid
        try{
            // Text that is not an integer, such as "abc", cannot go into that key column, so it
            // also gives -1 and false.
            val newRowIdAll = db.insert(OwnMapDBContract.OMapEntries.TABLE_NAME_ALL, null, values)
            println("intsert into db ("+newRowIdAll+")")
            return newRowIdAll != -1L
        }catch (e:Exception){

            // Recreating only matters when the table is missing; an existing table and its rows
            // are left as they are.
            db.execSQL(SQL_CREATE_OMAP_ENTRIES)
            println("Fail to add map")
            return false
        }
    }
    //check exist map in own map list

    fun checkMapOwner(smap_id:String):Boolean{
        val db = writableDatabase
        val str_sql = "select ${OwnMapDBContract.OMapEntries.COLUMN_MAP_ID} from ${OwnMapDBContract.OMapEntries.TABLE_NAME_ALL} where ${OwnMapDBContract.OMapEntries.COLUMN_MAP_ID}=?"
        val cursor:Cursor = try{
            db.rawQuery(str_sql,arrayOf(smap_id))
        }catch (e: android.database.sqlite.SQLiteException){
            db.execSQL(SQL_CREATE_OMAP_ENTRIES)
            return false
        }
        if(cursor.moveToFirst()){
            val x = cursor.getInt(0).toString()
            // SQLite converts the bound text to the column's integer affinity before matching, but
            // this check compares the stored integer printed back as text. "42" finds the row and
            // returns true, while "042" finds the same row and returns false.
            if(x==smap_id){
                cursor.close()
                return true
            }

        }
        cursor.close()
        return false
    }

}
