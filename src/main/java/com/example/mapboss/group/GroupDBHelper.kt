/*
 * Keeps group, member-list and group-list records in eight SQLite tables inside maptimer.db, and
 * also writes single user rows into a user table that this helper does not create. Most lists
 * follow one cycle: a delete method empties the table, a save method inserts one row per array
 * element, and a get method reads every row back into GroupModel, MemList or AGroup objects. The
 * tables have no keys, so saving without clearing first adds to the old rows instead of replacing
 * them. Every method gets its connection from writableDatabase, so all of them share one open
 * database. When a read or clear fails, the method runs that table's CREATE TABLE IF NOT EXISTS
 * and returns an empty result or false.
 */
package com.example.mapboss.group

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.example.mapboss.userauth.UserDBContract
import com.example.mapboss.userauth.UserModel

/**
 * Opens maptimer.db at DATABASE_VERSION through SQLiteOpenHelper. writableDatabase returns the
 * cached open database until it is closed. Several failure paths below close it, and the next
 * writableDatabase call in any method then opens it again.
 */
class GroupDBHelper(context: Context?) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Every CREATE statement here uses IF NOT EXISTS, so running them again leaves existing tables
     * and their rows as they are. None of them declares a primary key, a unique column or NOT
     * NULL, so saving the same record twice produces two rows. Only the delete methods keep a
     * table free of repeats. The three AGroupDBContract tables use one column list built from the
     * same constants and differ only in table name. The UW, OW and search tables likewise share a
     * three-column id, name and nname layout.
     */
    companion object {
        // Database version
        val DATABASE_VERSION = 1

        // Database name
        val DATABASE_NAME = "maptimer.db"

        // Group Table Create Statement
        private val SQL_CREATE_ALL_ENTRIES = "CREATE TABLE IF NOT EXISTS " +
                GroupDBContract.GroupEntries.TABLE_NAME_TMP_GROUP + " (" +
                GroupDBContract.GroupEntries.COLUMN_GROUP_ID + " INTEGER ," +
                GroupDBContract.GroupEntries.COLUMN_GROUP_NAME + " TEXT," +
                GroupDBContract.GroupEntries.COLUMN_GROUP_KEY + " TEXT," +
                GroupDBContract.GroupEntries.COLUMN_MEM_NUM + " INTEGER," +
                GroupDBContract.GroupEntries.COLUMN_MAP_NUM + " INTEGER )"

        // Group Table Delete Statement
        private val SQL_DELETE_ALL_ENTRIES = "DROP TABLE IF EXISTS " +
                GroupDBContract.GroupEntries.TABLE_NAME_TMP_GROUP

        // Member list create statement
        private val SQL_CREATE_MEMLIST_ENTRIES = "CREATE TABLE IF NOT EXISTS " +
                MemListDBContract.MemListEntries.TABLE_NAME_TMP_MEMLIST + " (" +
                MemListDBContract.MemListEntries.COLUMN_MEM_ID + " INTEGER ," +
                MemListDBContract.MemListEntries.COLUMN_MEM_NAME + " TEXT," +
                MemListDBContract.MemListEntries.COLUMN_MEM_NNAME + " TEXT )"

        // Member list delete statement
        private val SQL_DELETE_MEMLIST_ENTRIES = "DROP TABLE IF EXISTS " +
                MemListDBContract.MemListEntries.TABLE_NAME_TMP_MEMLIST
        //UW List create statement
        private val SQL_CREATE_UWList_ENTRIES = "CREATE TABLE IF NOT EXISTS " +
                UWListDBContract.UWEntries.TABLE_NAME_TMP_UWList + " (" +
                UWListDBContract.UWEntries.COLUMN_USER_ID + " INTEGER ," +
                UWListDBContract.UWEntries.COLUMN_USER_NAME + " TEXT," +
                UWListDBContract.UWEntries.COLUMN_USER_NNAME + " TEXT )"
        //UW List delete statement
        private val SQL_DELETE_UWList_ENTRIES = "DROP TABLE IF EXISTS " +
                UWListDBContract.UWEntries.TABLE_NAME_TMP_UWList
        // OW List create statement
        private val SQL_CREATE_OWList_ENTRIES = "CREATE TABLE IF NOT EXISTS " +
                UWListDBContract.OWEntries.TABLE_NAME_TMP_OWList + " (" +
                UWListDBContract.OWEntries.COLUMN_USER_ID + " INTEGER ," +
                UWListDBContract.OWEntries.COLUMN_USER_NAME + " TEXT," +
                UWListDBContract.OWEntries.COLUMN_USER_NNAME + " TEXT )"
        //OW List delete statement
        private val SQL_DELETE_OWList_ENTRIES = "DROP TABLE IF EXISTS " +
                UWListDBContract.OWEntries.TABLE_NAME_TMP_OWList
        //Inv search list create statement
        private val SQL_CREATE_InvUser_ENTRIES = "CREATE TABLE IF NOT EXISTS " +
                InvUserDBContract.IUEntries.TABLE_NAME_TMP_IUList + " (" +
                InvUserDBContract.IUEntries.COLUMN_USER_ID + " INTEGER ," +
                InvUserDBContract.IUEntries.COLUMN_USER_NAME + " TEXT," +
                InvUserDBContract.IUEntries.COLUMN_USER_NNAME + " TEXT )"
        //Inv search list delete statement
        private val SQL_DELETE_InvUser_ENTRIES = "DROP TABLE IF EXISTS " +
                InvUserDBContract.IUEntries.TABLE_NAME_TMP_IUList
        //App Group list create statement
        private val SQL_CREATE_AGROUP_ENTRIES = "CREATE TABLE IF NOT EXISTS " +
            AGroupDBContract.Entries.TABLE_NAME_TMP_AGROUP + " (" +
            AGroupDBContract.Entries.COLUMN_GROUP_ID + " INTEGER ," +
            AGroupDBContract.Entries.COLUMN_GROUP_NAME + " TEXT," +
            AGroupDBContract.Entries.COLUMN_GROUP_OWNER_ID + " INTEGER ," +
            AGroupDBContract.Entries.COLUMN_GROUP_OWNER + " TEXT," +
            AGroupDBContract.Entries.COLUMN_MEM_NUM + " INTEGER," +
            AGroupDBContract.Entries.COLUMN_MAP_NUM + " INTEGER )"
        //App Group list delete statement
        private val SQL_DELETE_AGROUP_ENTRIES = "DROP TABLE IF EXISTS " +
            AGroupDBContract.Entries.TABLE_NAME_TMP_AGROUP
        //Group Inv create statement
        private val SQL_CREATE_GROUPINV_ENTRIES = "CREATE TABLE IF NOT EXISTS " +
            AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPINV + " (" +
            AGroupDBContract.Entries.COLUMN_GROUP_ID + " INTEGER ," +
            AGroupDBContract.Entries.COLUMN_GROUP_NAME + " TEXT," +
            AGroupDBContract.Entries.COLUMN_GROUP_OWNER_ID + " INTEGER ," +
            AGroupDBContract.Entries.COLUMN_GROUP_OWNER + " TEXT," +
            AGroupDBContract.Entries.COLUMN_MEM_NUM + " INTEGER," +
            AGroupDBContract.Entries.COLUMN_MAP_NUM + " INTEGER )"
        //Group Inv delete statement
        private val SQL_DELETE_GROUPINV_ENTRIES = "DROP TABLE IF EXISTS " +
            AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPINV
        //App group create statement
        private val SQL_CREATE_GROUPAPP_ENTRIES = "CREATE TABLE IF NOT EXISTS " +
            AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPAPP + " (" +
            AGroupDBContract.Entries.COLUMN_GROUP_ID + " INTEGER ," +
            AGroupDBContract.Entries.COLUMN_GROUP_NAME + " TEXT," +
            AGroupDBContract.Entries.COLUMN_GROUP_OWNER_ID + " INTEGER ," +
            AGroupDBContract.Entries.COLUMN_GROUP_OWNER + " TEXT," +
            AGroupDBContract.Entries.COLUMN_MEM_NUM + " INTEGER," +
            AGroupDBContract.Entries.COLUMN_MAP_NUM + " INTEGER )"
        //App Group delete statement
        private val SQL_DELETE_GROUPAPP_ENTRIES = "DROP TABLE IF EXISTS " +
            AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPAPP
    }
    /**
     * Runs the eight CREATE statements in turn through null-safe calls, so a null database does
     * nothing. Because each statement is IF NOT EXISTS, onOpen and onUpgrade can call this method
     * again without touching stored rows.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        // Create all tables
        db?.execSQL(SQL_CREATE_ALL_ENTRIES)
        db?.execSQL(SQL_CREATE_MEMLIST_ENTRIES)
        db?.execSQL(SQL_CREATE_UWList_ENTRIES)
        db?.execSQL(SQL_CREATE_OWList_ENTRIES)
        db?.execSQL(SQL_CREATE_InvUser_ENTRIES)
        db?.execSQL(SQL_CREATE_AGROUP_ENTRIES)
        db?.execSQL(SQL_CREATE_GROUPINV_ENTRIES)
        db?.execSQL(SQL_CREATE_GROUPAPP_ENTRIES)
    }

    /**
     * maptimer.db is shared by four helpers and only the first to open it gets onCreate, so each
     * makes sure its own tables exist whenever it opens the file.
     */
    override fun onOpen(db: SQLiteDatabase?) {
        // Calling onCreate here keeps a single list of tables. A table added to onCreate is
        // therefore also created in a file that another helper opened first.
        onCreate(db)
    }

    /**
     * Raising DATABASE_VERSION brings control here and discards every row in the eight tables:
     * each DROP runs, then onCreate rebuilds the tables empty. Example: moving from version 1 to 2
     * clears the cached group, its key, the member list and all three group lists on the next
     * open. The user table written by insertUser is not among the tables dropped.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Drop all tables, then create them again
        db?.execSQL(SQL_DELETE_ALL_ENTRIES)
        db?.execSQL(SQL_DELETE_MEMLIST_ENTRIES)
        db?.execSQL(SQL_DELETE_UWList_ENTRIES)
        db?.execSQL(SQL_DELETE_OWList_ENTRIES)
        db?.execSQL(SQL_DELETE_InvUser_ENTRIES)
        db?.execSQL(SQL_DELETE_AGROUP_ENTRIES)
        db?.execSQL(SQL_DELETE_GROUPINV_ENTRIES)
        db?.execSQL(SQL_DELETE_GROUPAPP_ENTRIES)
        // All drops must finish before onCreate runs. Otherwise the IF NOT EXISTS creates would
        // skip any table still present with its old columns.
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // SQLiteOpenHelper's default onDowngrade throws when the stored version is higher than
        // DATABASE_VERSION. Delegating here instead rebuilds the tables empty, exactly as an
        // upgrade does.
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Prints and then runs any caller-built statement as given, with no bound arguments, so values
     * must already be quoted inside the string. execSQL takes one statement that returns no rows.
     * The result is true once execSQL returns and false only for an SQLiteException; other
     * exception types pass to the caller.
     */
    fun exeSql(str_sql: String): Boolean {
        val db = this.writableDatabase
        println(str_sql)
        try {
            db.execSQL(str_sql)
            return true
        } catch (e: SQLiteException) {
            return false
        }
    }

    /**
     * Writes one row into the UserDBContract user table, copying seven UserModel fields. This
     * helper's onCreate does not create that table, so the insert depends on the table already
     * existing in maptimer.db.
     */
    fun insertUser(m_User: UserModel): Boolean {
        val db = this.writableDatabase

        // Create user info
        val values = ContentValues()
        values.put(UserDBContract.UserEntries.COLUMN_USER_ID, m_User.user_id)
        values.put(UserDBContract.UserEntries.COLUMN_USER_NAME, m_User.user_name)
        values.put(UserDBContract.UserEntries.COLUMN_USER_NNAME, m_User.user_nname)
        values.put(UserDBContract.UserEntries.COLUMN_USER_TYPE, m_User.user_type)
        values.put(UserDBContract.UserEntries.COLUMN_USER_STIME, m_User.start_time)
        values.put(UserDBContract.UserEntries.COLUMN_USER_ETIME, m_User.end_time)
        values.put(UserDBContract.UserEntries.COLUMN_USER_RMTH, m_User.reg_method)
        try {
            // SQLiteDatabase.insert catches SQL errors itself and returns -1 instead of throwing.
            // A rejected row therefore prints (-1) and the method still returns true. The catch
            // only sees exceptions that escape the call.
            val newRowIdAll = db.insert(UserDBContract.UserEntries.TABLE_NAME_USER, null, values)
            println("intsert into db (" + newRowIdAll + ")")
        } catch (e: Exception) {
            println("Fail to add user")
            return false
        }

        return true
    }

    //Group Infomation settings
    fun deleteGroupInfo() {
        // Empties the cached group row and the member list together. Neither saveGroupToLocal nor
        // saveMemListToLocal replaces existing rows, so clearing here first keeps getGroupInfo and
        // getMemList from returning stale or doubled entries. If the first delete throws, the
        // second never runs. Both CREATE statements then run instead, which recreates a missing
        // table empty but leaves rows in a table that still exists.
        val db = this.writableDatabase
        if (db != null) {
            try {
                // Clear the temp record
                val str_sql = "delete from " + GroupDBContract.GroupEntries.TABLE_NAME_TMP_GROUP
                db.execSQL(str_sql)
                // Reached only after the group table delete has succeeded.
                val str_sql1 = "delete from " + MemListDBContract.MemListEntries.TABLE_NAME_TMP_MEMLIST
                db?.execSQL(str_sql1)
            } catch (e: Exception) {
                // If any exception happen, create the table again.
                db.execSQL(SQL_CREATE_ALL_ENTRIES)
                db?.execSQL(SQL_CREATE_MEMLIST_ENTRIES)
            }
        }
    }

    /**
     * Appends one row built from the five GroupModel fields. getGroupInfo reads group_id, mem_num
     * and map_num back as text and parses them, so those three fields must hold whole numbers.
     */
    fun saveGroupToLocal(tmpGroup: GroupModel): Boolean {
        val db = this.writableDatabase

        // Create group info
        val values = ContentValues()
        values.put(GroupDBContract.GroupEntries.COLUMN_GROUP_ID, tmpGroup.group_id)
        values.put(GroupDBContract.GroupEntries.COLUMN_GROUP_NAME, tmpGroup.group_name)
        values.put(GroupDBContract.GroupEntries.COLUMN_GROUP_KEY, tmpGroup.group_key)
        values.put(GroupDBContract.GroupEntries.COLUMN_MEM_NUM, tmpGroup.mem_num)
        values.put(GroupDBContract.GroupEntries.COLUMN_MAP_NUM, tmpGroup.map_num)
        try {
            // As in insertUser, a rejected row comes back as -1 here rather than reaching the
            // catch.
            val newRowIdAll = db.insert(GroupDBContract.GroupEntries.TABLE_NAME_TMP_GROUP, null, values)
            println("intsert into db (" + newRowIdAll + ")")
        } catch (e: Exception) {
            println("Fail to add tmp_group")
            return false
        }

        return true
    }

    /**
     * Inserts one memlist row per element, in array order, without a transaction. If an insert
     * throws partway, the rows already written stay and false is returned. Example: with three
     * members where the second throws, one row remains. An empty array inserts nothing and returns
     * true.
     */
    fun saveMemListToLocal(tmpMlist: Array<MemList>): Boolean {
        val db = this.writableDatabase

        for (m_list in tmpMlist) {
            val values = ContentValues()
            values.put(MemListDBContract.MemListEntries.COLUMN_MEM_ID, m_list.user_id)
            values.put(MemListDBContract.MemListEntries.COLUMN_MEM_NAME, m_list.user_name)
            values.put(MemListDBContract.MemListEntries.COLUMN_MEM_NNAME, m_list.user_nname)
            try {
                val newRowIdAll = db.insert(MemListDBContract.MemListEntries.TABLE_NAME_TMP_MEMLIST, null, values)
                println("intsert into db (" + newRowIdAll + ")")
            } catch (e: Exception) {
                println("Fail to add tmp_group")
                return false
            }
        }


        return true
    }

    /**
     * Returns whichever row comes last in the cursor, because each pass of the loop overwrites
     * m_group. If the table is empty, or the query fails and the table is recreated, the
     * placeholder GroupModel(0, "", "", 0, 0) comes back unchanged.
     */
    fun getGroupInfo(): GroupModel {
        var m_group = GroupModel(0, "", "", 0, 0)
        val db = this.writableDatabase
        // Get tmp group info
        // Select query
        val str_sql = "select * from " + GroupDBContract.GroupEntries.TABLE_NAME_TMP_GROUP
        // The cursor stays null only on the catch path, and that path returns, so the !! checks
        // below never meet null.
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(str_sql, null)
        } catch (e: SQLiteException) {
            // A missing table makes rawQuery throw. Recreating it here lets a later save succeed,
            // while this call still reports the placeholder group.
            db.execSQL(SQL_CREATE_ALL_ENTRIES)
            return m_group
        }

        // Read query result
        if (cursor!!.moveToFirst()) {
            while (!cursor.isAfterLast) {
                // Integer columns are read as strings and parsed. A NULL or non-numeric value
                // makes parseInt throw NumberFormatException, which this method does not catch.
                val group_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(GroupDBContract.GroupEntries.COLUMN_GROUP_ID)))
                val group_name = cursor!!.getString(cursor!!.getColumnIndex(GroupDBContract.GroupEntries.COLUMN_GROUP_NAME))
                val group_key = cursor!!.getString(cursor!!.getColumnIndex(GroupDBContract.GroupEntries.COLUMN_GROUP_KEY))
                val mem_num = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(GroupDBContract.GroupEntries.COLUMN_MEM_NUM)))
                val map_num = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(GroupDBContract.GroupEntries.COLUMN_MAP_NUM)))

                m_group = GroupModel(group_id, group_name, group_key, mem_num, map_num)

                // Moving past the last row makes isAfterLast true, which ends the loop.
                cursor.moveToNext()
            }
        }

        // Release cursor
        cursor.close()

        return m_group
    }

    /**
     * Builds one MemList per memlist row, in cursor order. An empty table gives an empty list. A
     * failed query recreates the table and also returns an empty list.
     */
    fun getMemList(): ArrayList<MemList> {
        val m_memList = ArrayList<MemList>()
        val db = this.writableDatabase

        // Select query
        val str_sql = "select * from " + MemListDBContract.MemListEntries.TABLE_NAME_TMP_MEMLIST
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(str_sql, null)
        } catch (e: SQLiteException) {
            db.execSQL(SQL_CREATE_MEMLIST_ENTRIES)
            return ArrayList()
        }

        // Read query result
        if (cursor!!.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val mem_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(MemListDBContract.MemListEntries.COLUMN_MEM_ID)))
                val mem_name = cursor!!.getString(cursor!!.getColumnIndex(MemListDBContract.MemListEntries.COLUMN_MEM_NAME))
                var mem_nname = ""
                try {
                    // Any exception while reading the nickname is swallowed and leaves the empty
                    // string in place, so the row still yields a member. One such case is
                    // getColumnIndex returning -1 for a column the table lacks, since reading
                    // index -1 throws. The id and name reads have no such guard.
                    mem_nname = cursor!!.getString(cursor!!.getColumnIndex(MemListDBContract.MemListEntries.COLUMN_MEM_NNAME))
                } catch (e : Exception) {

                }
                m_memList.add(MemList(mem_id, mem_name, mem_nname))

                cursor.moveToNext()
            }
        }

        // Release cursor
        cursor.close()

        return m_memList
    }

    //UW List
    fun deleteUWList() {
        // Clears only the UW table. On failure it runs that table's CREATE, which adds the table
        // if it is absent but does not empty an existing one.
        val db = this.writableDatabase
        if (db != null) {
            try {
                // Clear the temp record
                val str_sql = "delete from " + UWListDBContract.UWEntries.TABLE_NAME_TMP_UWList
                db.execSQL(str_sql)
            } catch (e: Exception) {
                // If any exception happen, create the table again.
                db.execSQL(SQL_CREATE_UWList_ENTRIES)
            }
        }
    }

    /**
     * Unlike the other list savers, this one has no try around the insert. An exception thrown by
     * insert goes straight to the caller, and the result is true whenever the loop completes. Rows
     * inserted before a throw remain.
     */
    fun saveUWListToLocal(tmpMemlist: Array<MemList>): Boolean {
        val db = this.writableDatabase

        for (m_list in tmpMemlist) {
            val values = ContentValues()
            values.put(UWListDBContract.UWEntries.COLUMN_USER_ID, m_list.user_id)
            values.put(UWListDBContract.UWEntries.COLUMN_USER_NAME, m_list.user_name)
            values.put(UWListDBContract.UWEntries.COLUMN_USER_NNAME, m_list.user_nname)
            val newRowIdAll = db.insert(UWListDBContract.UWEntries.TABLE_NAME_TMP_UWList, null, values)
            println("intsert into db (" + newRowIdAll + ")")
        }


        return true
    }

    /**
     * Reads every UW row into MemList objects, using the same guarded nickname read as getMemList.
     * On a failed query it recreates the table and closes the database before returning an empty
     * list. The next writableDatabase call in any method reopens it.
     */
    fun getUWList(): ArrayList<MemList> {
        val m_UWList = ArrayList<MemList>()
        val db = this.writableDatabase

        // Select query
        val str_sql = "select * from " + UWListDBContract.UWEntries.TABLE_NAME_TMP_UWList
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(str_sql, null)
        } catch (e: SQLiteException) {
            db.execSQL(SQL_CREATE_UWList_ENTRIES)
            db.close()
            return ArrayList()
        }

        // Read query result
        if (cursor!!.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val mem_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(UWListDBContract.UWEntries.COLUMN_USER_ID)))
                val mem_name = cursor!!.getString(cursor!!.getColumnIndex(UWListDBContract.UWEntries.COLUMN_USER_NAME))
                var mem_nname = ""
                try {
                    mem_nname = cursor!!.getString(cursor!!.getColumnIndex(UWListDBContract.UWEntries.COLUMN_USER_NNAME))
                } catch (e : Exception) {

                }
                m_UWList.add(MemList(mem_id,mem_name, mem_nname))

                cursor.moveToNext()
            }
        }

        // Release cursor
        cursor.close()

        return m_UWList
    }

    //OW List
    fun deleteOWList() {
        // Clears only the OW table, with the same recreate-on-failure path as deleteUWList.
        val db = this.writableDatabase
        if (db != null) {
            try {
                // Clear the temp record
                val str_sql = "delete from " + UWListDBContract.OWEntries.TABLE_NAME_TMP_OWList
                db.execSQL(str_sql)
            } catch (e: Exception) {
                // If any exception happen, create the table again.
                db.execSQL(SQL_CREATE_OWList_ENTRIES)
            }
        }
    }

    /**
     * On the first insert that throws, it closes the database, returns false and skips the
     * remaining elements. Rows inserted earlier in the loop stay in the table.
     */
    fun saveOWListToLocal(tmpMemlist: Array<MemList>): Boolean {
        val db = this.writableDatabase

        for (m_list in tmpMemlist) {
            val values = ContentValues()
            values.put(UWListDBContract.OWEntries.COLUMN_USER_ID, m_list.user_id)
            values.put(UWListDBContract.OWEntries.COLUMN_USER_NAME, m_list.user_name)
            values.put(UWListDBContract.OWEntries.COLUMN_USER_NNAME, m_list.user_nname)
            try {
                val newRowIdAll = db.insert(UWListDBContract.OWEntries.TABLE_NAME_TMP_OWList, null, values)
                println("intsert into db (" + newRowIdAll + ")")
            } catch (e: Exception) {
                db.close()
                println("Fail to add tmp_group")
                return false
            }
        }


        return true
    }

    /**
     * Reads only the OW table, through the OWEntries column constants, even though the list
     * variable is named m_UWList. A failed query closes the database, as in getUWList.
     */
    fun getOWList(): ArrayList<MemList> {
        val m_UWList = ArrayList<MemList>()
        val db = this.writableDatabase

        // Select query
        val str_sql = "select * from " + UWListDBContract.OWEntries.TABLE_NAME_TMP_OWList
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(str_sql, null)
        } catch (e: SQLiteException) {
            db.execSQL(SQL_CREATE_OWList_ENTRIES)
            db.close()
            return ArrayList()
        }

        // Read query result
        if (cursor!!.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val mem_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(UWListDBContract.OWEntries.COLUMN_USER_ID)))
                val mem_name = cursor!!.getString(cursor!!.getColumnIndex(UWListDBContract.OWEntries.COLUMN_USER_NAME))
                var mem_nname = ""
                try {
                    mem_nname = cursor!!.getString(cursor!!.getColumnIndex(UWListDBContract.OWEntries.COLUMN_USER_NNAME))
                } catch (e : Exception) {

                }
                m_UWList.add(MemList(mem_id,mem_name, mem_nname))

                cursor.moveToNext()
            }
        }

        // Release cursor
        cursor.close()

        return m_UWList
    }

    //Inv search list
    fun deleteSearchList() {
        // Empties the table that saveSearchList fills and getSUList reads. A failed delete
        // recreates that table if it is missing.
        val db = this.writableDatabase
        if (db != null) {
            try {
                // Clear the temp record
                val str_sql = "delete from " + InvUserDBContract.IUEntries.TABLE_NAME_TMP_IUList
                db.execSQL(str_sql)
            } catch (e: Exception) {
                // If any exception happen, create the table again.
                db.execSQL(SQL_CREATE_InvUser_ENTRIES)
            }
        }
    }

    /**
     * Appends one row per element. With no key, calling it twice without deleteSearchList in
     * between makes getSUList return every member twice. Example: saving [a, b] twice yields a, b,
     * a, b. A throwing insert closes the database and returns false.
     */
    fun saveSearchList(tmpMemlist: Array<MemList>): Boolean {
        val db = this.writableDatabase

        for (m_list in tmpMemlist) {
            val values = ContentValues()
            values.put(InvUserDBContract.IUEntries.COLUMN_USER_ID, m_list.user_id)
            values.put(InvUserDBContract.IUEntries.COLUMN_USER_NAME, m_list.user_name)
            values.put(InvUserDBContract.IUEntries.COLUMN_USER_NNAME, m_list.user_nname)
            try {
                val newRowIdAll = db.insert(InvUserDBContract.IUEntries.TABLE_NAME_TMP_IUList, null, values)
                println("intsert into db (" + newRowIdAll + ")")
            } catch (e: Exception) {
                db.close()
                println("Fail to add tmp_group")
                return false
            }
        }


        return true
    }

    /**
     * Uses the same read path as getUWList, against the search table, including closing the
     * database when the query fails.
     */
    fun getSUList(): ArrayList<MemList> {
        val m_UWList = ArrayList<MemList>()
        val db = this.writableDatabase

        // Select query
        val str_sql = "select * from " + InvUserDBContract.IUEntries.TABLE_NAME_TMP_IUList
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(str_sql, null)
        } catch (e: SQLiteException) {
            db.execSQL(SQL_CREATE_InvUser_ENTRIES)
            db.close()
            return ArrayList()
        }

        // Read query result
        if (cursor!!.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val mem_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(InvUserDBContract.IUEntries.COLUMN_USER_ID)))
                val mem_name = cursor!!.getString(cursor!!.getColumnIndex(InvUserDBContract.IUEntries.COLUMN_USER_NAME))
                var mem_nname = ""
                try {
                    mem_nname = cursor!!.getString(cursor!!.getColumnIndex(InvUserDBContract.IUEntries.COLUMN_USER_NNAME))
                } catch (e : Exception) {

                }
                m_UWList.add(MemList(mem_id,mem_name, mem_nname))

                cursor.moveToNext()
            }
        }

        // Release cursor
        cursor.close()

        return m_UWList
    }

    //AppGroup List
    fun deleteAG() {
        // Clears the AGROUP table that saveAGList fills and getAGroupList reads.
        val db = this.writableDatabase
        if (db != null) {
            try {
                // Clear the temp record
                val str_sql = "delete from " + AGroupDBContract.Entries.TABLE_NAME_TMP_AGROUP
                db.execSQL(str_sql)
            } catch (e: Exception) {
                // If any exception happen, create the table again.
                db.execSQL(SQL_CREATE_AGROUP_ENTRIES)
            }
        }
    }

    /**
     * Maps six AGroup fields onto the shared group-list columns. owner_id, mem_num and map_num go
     * into INTEGER columns, which getAGroupList later parses back from text. A throwing insert
     * closes the database and stops the loop with false.
     */
    fun saveAGList(tmpMemlist: Array<AGroup>): Boolean {
        val db = this.writableDatabase

        for (m_list in tmpMemlist) {
            val values = ContentValues()
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_ID, m_list.group_id)
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_NAME, m_list.group_name)
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_OWNER_ID, m_list.owner_id)
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_OWNER, m_list.group_owner_name)
            values.put(AGroupDBContract.Entries.COLUMN_MEM_NUM, m_list.mem_num)
            values.put(AGroupDBContract.Entries.COLUMN_MAP_NUM, m_list.map_num)
            try {
                val newRowIdAll = db.insert(AGroupDBContract.Entries.TABLE_NAME_TMP_AGROUP, null, values)
                println("intsert into db (" + newRowIdAll + ")")
            } catch (e: Exception) {
                db.close()
                println("Fail to add tmp_agroup")
                return false
            }
        }


        return true
    }

    /**
     * Builds one AGroup per row, passing the six values in the same order as the AGroup
     * constructor call. On a failed query it recreates the table but leaves the database open,
     * unlike the UW, OW and search readers.
     */
    fun getAGroupList(): ArrayList<AGroup> {
        val m_AGroup = ArrayList<AGroup>()
        val db = this.writableDatabase

        // Select query
        val str_sql = "select * from " + AGroupDBContract.Entries.TABLE_NAME_TMP_AGROUP
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(str_sql, null)
        } catch (e: SQLiteException) {
            db.execSQL(SQL_CREATE_AGROUP_ENTRIES)
            return ArrayList()
        }

        // Read query result
        if (cursor!!.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val group_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_ID)))
                val group_name = cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_NAME))
                val owner_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_OWNER_ID)))
                val group_owner_name = cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_OWNER))
                val mem_num = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_MEM_NUM)))
                val map_num = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_MAP_NUM)))

                m_AGroup.add(AGroup(group_id, group_name, owner_id, group_owner_name, mem_num, map_num))

                cursor.moveToNext()
            }
        }

        // Release cursor
        cursor.close()

        return m_AGroup
    }

    //App Inv Group List
    fun deleteInvGroup() {
        // Clears the GROUPINV table. Its columns match AGROUP's, so the same AGroup model fits
        // both tables.
        val db = this.writableDatabase
        if (db != null) {
            try {
                // Clear the temp record
                val str_sql = "delete from " + AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPINV
                db.execSQL(str_sql)
            } catch (e: Exception) {
                // If any exception happen, create the table again.
                db.execSQL(SQL_CREATE_GROUPINV_ENTRIES)
            }
        }
    }

    /**
     * Matches saveAGList field for field but targets the GROUPINV table, so the two group lists
     * are kept apart only by table name.
     */
    fun saveGInvList(tmpMemlist: Array<AGroup>): Boolean {
        val db = this.writableDatabase

        for (m_list in tmpMemlist) {
            val values = ContentValues()
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_ID, m_list.group_id)
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_NAME, m_list.group_name)
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_OWNER_ID, m_list.owner_id)
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_OWNER, m_list.group_owner_name)
            values.put(AGroupDBContract.Entries.COLUMN_MEM_NUM, m_list.mem_num)
            values.put(AGroupDBContract.Entries.COLUMN_MAP_NUM, m_list.map_num)
            try {
                val newRowIdAll = db.insert(AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPINV, null, values)
                println("intsert into db (" + newRowIdAll + ")")
            } catch (e: Exception) {
                db.close()
                println("Fail to add tmp_agroup")
                return false
            }
        }


        return true
    }

    /**
     * Reads GROUPINV rows into AGroup objects. A NULL or non-numeric value in the id, owner id,
     * member count or map count makes parseInt throw.
     */
    fun getInvGroup(): ArrayList<AGroup> {
        val m_Group = ArrayList<AGroup>()
        val db = this.writableDatabase

        // Select query
        val str_sql = "select * from " + AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPINV
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(str_sql, null)
        } catch (e: SQLiteException) {
            db.execSQL(SQL_CREATE_GROUPINV_ENTRIES)
            return ArrayList()
        }

        // Read query result
        if (cursor!!.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val group_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_ID)))
                val group_name = cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_NAME))
                val owner_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_OWNER_ID)))
                val group_owner_name = cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_OWNER))
                val mem_num = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_MEM_NUM)))
                val map_num = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_MAP_NUM)))

                m_Group.add(AGroup(group_id, group_name, owner_id, group_owner_name, mem_num, map_num))

                cursor.moveToNext()
            }
        }

        // Release cursor
        cursor.close()

        return m_Group
    }

    //App Group List
    fun deleteAppGroup() {
        // Clears the GROUPAPP table, which saveGAppList fills and getAppGroup reads.
        val db = this.writableDatabase
        if (db != null) {
            try {
                // Clear the temp record
                val str_sql = "delete from " + AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPAPP
                db.execSQL(str_sql)
            } catch (e: Exception) {
                // If any exception happen, create the table again.
                db.execSQL(SQL_CREATE_GROUPAPP_ENTRIES)
            }
        }
    }

    /**
     * Removes a member from the cached member list and lowers the cached mem_num to match. The
     * where clause names the column by the literal user_id rather than a contract constant, so it
     * only matches if the memlist id column has that name. tmpUserId is bound as an argument
     * rather than pasted into the SQL.
     */
    fun deleteUserFromGroup(tmpUserId : String): Boolean {
        val db = this.writableDatabase
        if (db != null) {
            try {
                // Remove the member's temp record
                val str_sql = "delete from " + MemListDBContract.MemListEntries.TABLE_NAME_TMP_MEMLIST + " where user_id=?"
                // The update must run directly after this delete on the same connection. SQLite's
                // changes() reports the rows touched by the most recent INSERT, UPDATE or DELETE,
                // so any statement in between would change the amount subtracted. Example: if two
                // rows match and mem_num is 5, changes() gives 2 and every row of the group table
                // gets 3. If no row matches, 0 is subtracted.
                db.execSQL(str_sql, arrayOf(tmpUserId))
                // The room's member count drops by the rows just deleted.
                db.execSQL("update " + GroupDBContract.GroupEntries.TABLE_NAME_TMP_GROUP + " set " + GroupDBContract.GroupEntries.COLUMN_MEM_NUM +
                        "=" + GroupDBContract.GroupEntries.COLUMN_MEM_NUM + "-changes()")
                // True here means both statements ran, even if no row matched and nothing changed.
                return true
            } catch (e: Exception) {
                // If any exception happen, create the table again.
                db.execSQL(SQL_CREATE_MEMLIST_ENTRIES)
                // On failure, the member table is recreated if it is absent and false is returned.
                // If the delete had already run, those rows stay deleted.
                return false
            }
        }
        return true
    }

    /**
     * Appends AGroup rows to the GROUPAPP table. It stops at the first insert that throws, after
     * closing the database.
     */
    fun saveGAppList(tmpMemlist: Array<AGroup>): Boolean {
        val db = this.writableDatabase

        for (m_list in tmpMemlist) {
            val values = ContentValues()
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_ID, m_list.group_id)
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_NAME, m_list.group_name)
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_OWNER_ID, m_list.owner_id)
            values.put(AGroupDBContract.Entries.COLUMN_GROUP_OWNER, m_list.group_owner_name)
            values.put(AGroupDBContract.Entries.COLUMN_MEM_NUM, m_list.mem_num)
            values.put(AGroupDBContract.Entries.COLUMN_MAP_NUM, m_list.map_num)
            try {
                val newRowIdAll = db.insert(AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPAPP, null, values)
                println("intsert into db (" + newRowIdAll + ")")
            } catch (e: Exception) {
                db.close()
                println("Fail to add tmp_agroup")
                return false
            }
        }


        return true
    }

    /**
     * Reads GROUPAPP rows into AGroup objects, in cursor order. A failed query recreates the table
     * and returns an empty list without closing the database.
     */
    fun getAppGroup(): ArrayList<AGroup> {
        val m_Group = ArrayList<AGroup>()
        val db = this.writableDatabase

        // Select query
        val str_sql = "select * from " + AGroupDBContract.Entries.TABLE_NAME_TMP_GROUPAPP
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(str_sql, null)
        } catch (e: SQLiteException) {
            db.execSQL(SQL_CREATE_GROUPAPP_ENTRIES)
            return ArrayList()
        }

        // Read query result
        if (cursor!!.moveToFirst()) {
            while (!cursor.isAfterLast) {
                val group_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_ID)))
                val group_name = cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_NAME))
                val owner_id = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_OWNER_ID)))
                val group_owner_name = cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_GROUP_OWNER))
                val mem_num = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_MEM_NUM)))
                val map_num = Integer.parseInt(cursor!!.getString(cursor!!.getColumnIndex(AGroupDBContract.Entries.COLUMN_MAP_NUM)))

                m_Group.add(AGroup(group_id, group_name, owner_id, group_owner_name, mem_num, map_num))

                cursor.moveToNext()
            }
        }

        // Release cursor
        cursor.close()

        return m_Group
    }

    /**
     * Reports whether any cached group row has a key equal to strOpass. The value is bound with ?,
     * so quote or % characters carry no special meaning. Example: with a stored key of abc,
     * checkPass("abc") is true and checkPass("ABC") is false, because = on TEXT is case-sensitive
     * by default. An empty table gives false.
     */
    fun checkPass(strOpass : String): Boolean {
        val db = this.writableDatabase

        // Select query
        val str_sql = "select * from " + GroupDBContract.GroupEntries.TABLE_NAME_TMP_GROUP + " where " +
                GroupDBContract.GroupEntries.COLUMN_GROUP_KEY + "=?"
        var cursor: Cursor? = null
        try {
            cursor = db.rawQuery(str_sql, arrayOf(strOpass))
        } catch (e: SQLiteException) {
            // If any exception happen, create the group table that was queried.
            db.execSQL(SQL_CREATE_ALL_ENTRIES)
            // A missing table means no key can match, so the table is recreated and false is
            // returned.
            return false
        }

        // Read query result
        return cursor.use { it.count != 0 }
    }

    /**
     * Sets the key on every row of the cached group table, because the update has no where clause.
     * With an empty table nothing changes, yet true is still returned. After a successful call,
     * checkPass with the new value succeeds as long as at least one row exists.
     */
    fun chgPWD(strNpass:String): Boolean {
        val db = this.writableDatabase
        if (db != null) {
            try {
                // Update the group key
                val str_sql = "update " + GroupDBContract.GroupEntries.TABLE_NAME_TMP_GROUP + " set " +
                        GroupDBContract.GroupEntries.COLUMN_GROUP_KEY + "=?"
                db.execSQL(str_sql, arrayOf(strNpass))
                return true
            } catch (e: Exception) {
                // If any exception happen, create the group table that was updated.
                db.execSQL(SQL_CREATE_ALL_ENTRIES)
                // False is returned only when execSQL threw. In that case the group table is
                // recreated, empty, if it was absent.
                return false
            }
        }
        return true
    }
}
