/*
 * Manages map records, keeping a local SQLite copy through MapDBHelper and mirroring changes for
 * server-backed maps through HTTP GET calls to the configured server address. Most operations
 * first check a map's source: rows whose source is "本地" are changed only in the database, while
 * other rows hold the server map id in source and are sent to the server. addMaptoServer writes
 * locally only after the server accepts, while removal and blocking change the local rows whatever
 * the server replies. Network work runs in coroutines launched on the scope passed to init and
 * moved to Dispatchers.IO, so callers return at once and read progress from the volatile status
 * fields. init must run before any other member, since the helper, scope and context are lateinit.
 */
package com.example.mapboss.map

import android.content.Context
import android.database.DatabaseUtils
import androidx.lifecycle.LifecycleCoroutineScope
import com.example.mapboss.AllMapModel
import com.example.mapboss.MapDBContract
import com.example.mapboss.MapDBHelper
import com.example.mapboss.userauth.UserManager
import com.squareup.moshi.Moshi
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MapManager {
    /**
     * Created in init; every database read and write in this object goes through it.
     */
    lateinit var m_mapDBHelper: MapDBHelper
    var m_amp = AllMapModel("", "", "", 0, 0, "", 1, "")
    /**
     * Scope from init that hosts every network coroutine; launchWhenCreated holds each block until
     * the owner reaches CREATED.
     */
    lateinit var m_lifecycleScope: LifecycleCoroutineScope
    lateinit var applicationContext: Context
    val m_IPAddress get() = com.example.mapboss.BuildConfig.SERVER_ADDRESS
    /**
     * Status of the last map operation as this code sets it: 0 reset, 1 request in flight, 2
     * user-id check, connection or parse failure, 3 finished. It is volatile because IO coroutines
     * write it while other threads poll it.
     */
    @Volatile
    var m_MMRunning = 0
    /**
     * Same 0–3 scheme as m_MMRunning, but set only by downloadMaps, so a download is tracked apart
     * from other operations.
     */
    @Volatile
    var m_MapDownloading = 0
    /**
     * Must be called before any other member here; it binds the lateinit context, helper and scope
     * and always returns true.
     */
    fun init(
        plifecycleScope: LifecycleCoroutineScope,
        context: Context
    ): Boolean {
        applicationContext = context
        m_mapDBHelper = MapDBHelper(context, null, null, MapDBHelper.DATABASE_VERSION)
        m_lifecycleScope = plifecycleScope
        return true
    }

    fun addMap(p_allMapModel: AllMapModel): Boolean {
        // A "本地" source is inserted synchronously and the status goes straight to 3; any other
        // source is sent to the server first.
        if (p_allMapModel.source == "本地") {
            m_mapDBHelper.insertMap(p_allMapModel)
            m_MMRunning = 3
        } else addMaptoServer(p_allMapModel)
        return true
    }

    private fun addMaptoServer(pAllmapmodel: AllMapModel) {
        // Whitespace is stripped because rftime is appended to the query without URL encoding;
        // e.g. "08:00, 20:00" is sent as "08:00,20:00".
        val tmp_rftime = pAllmapmodel.frtime.replace("\\s".toRegex(), "")
        // Names are URL-encoded as UTF-8 since they can hold any text; user_id is read from
        // UserManager as it stands, with no init_userInfo call in this method.
        val str_url = m_IPAddress + "/api/map/addMap?" +
                "user_id=" + UserManager.m_user.user_id +
                "&map_name=" + URLEncoder.encode(pAllmapmodel.map_name, "UTF-8") +
                "&boss_name=" + URLEncoder.encode(pAllmapmodel.boss_name, "UTF-8") +
                "&inter=" + pAllmapmodel.inter +
                "&rftime=" + tmp_rftime +
                "&pass=YOUR_API_PASS"
        // The logged URL is cut before the pass parameter, so the pass stays out of the log.
        println(str_url.substringBefore("&pass="))
        // The URL is built on the caller's thread, so a MalformedURLException reaches the caller
        // instead of the catch inside the coroutine.
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_MMRunning = 1
        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json = murl.readText()

                    println("Quer result......................")
                    println(json)
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(addMapJson::class.java)

                    println(json)
                    // A null parse result fails the !! check and throws, which the catch below
                    // turns into status 2.
                    val m_result = m_jsonAd.fromJson(json)!!

                    if (m_result.error_code.toInt() == 0) {
                        println("approve uw info succeeded." )
                        println(m_result)
                        // On success the server's map_id replaces source, so the local row records
                        // the server id, and insertOMap marks that id as one of the user's own
                        // maps. A refused or failed add leaves no local row.
                        pAllmapmodel.source = m_result.result.map_id.toString()
                        m_mapDBHelper.insertMap(pAllmapmodel)
                        m_mapDBHelper.insertOMap(pAllmapmodel.source)
                    }
                    else{
                        println("approve uw info failed." )
                        println(m_result.message)

                    }
                } catch (e: Exception) {
                    // Network, parsing and database failures from the block above all land here
                    // and skip the status 3 below.
                    m_MMRunning = 2
                    println("Can't connect to server.")
                    return@withContext
                }
                // Reached after both accepted and refused replies, so 3 means the request
                // finished, not that the server agreed.
                m_MMRunning = 3
            }
        }
    }



    fun removeMap(mLocalmapid: Int) {
        // Looks up the row by local id; its source decides whether the server must be told.
        val tmp_map = m_mapDBHelper.getMapInforByLocalID(mLocalmapid)
        if (tmp_map.source == "本地") {
            // The local delete runs synchronously, so status 1 is only briefly visible before 3.
            m_MMRunning = 1
            m_mapDBHelper.deleteMap(tmp_map.map_id)
            m_MMRunning = 3
        } else {
            m_MMRunning = 1
            removeMapInServer(tmp_map)
        }
    }

    private fun removeMapInServer(tmpMap: AllMapModel) {
        val s_mapID = tmpMap.source
        // init_userInfo refreshes UserManager.m_user before its id is read; an id of -255 stops
        // with status 2 and no request, and the local row stays.
        UserManager.init_userInfo()
        if (UserManager.m_user.user_id == -255) {
            m_MMRunning = 2
            return
        }
        val str_url = m_IPAddress + "/api/map/removeMap?" +
                "user_id=" + UserManager.m_user.user_id +
                "&" + "map_id=" + s_mapID +
                "&pass=YOUR_API_PASS"
        // The server id is quoted with sqlEscapeString so it is compared as an SQL string; the
        // statement is built before launching so both the reply path and the failure path can run
        // it.
        val str_sql = "DELETE FROM ${OwnMapDBContract.OMapEntries.TABLE_NAME_ALL} where ${OwnMapDBContract.OMapEntries.COLUMN_MAP_ID} = ${DatabaseUtils.sqlEscapeString(s_mapID)}"
        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_MMRunning = 1
        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json = murl.readText()

                    println("Quer result......................")
                    println(json)
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(addMapJson::class.java)

                    println(json)
                    val m_result = m_jsonAd.fromJson(json)!!

                    if (m_result.error_code.toInt() != 0) {
                        println("approve uw info failed." )
                        println(m_result.message)
                    }
                    //refused: the server has no such map for this user, so it goes here too.
                    m_mapDBHelper.deleteMap(tmpMap.map_id)
                    m_mapDBHelper.exeSQL(str_sql)
                } catch (e: Exception) {
                    m_MMRunning = 2
                    println("Can't connect to server.")
                    // On a connection or parse failure the local row and its own-map mark are
                    // still removed, so the map leaves this device even if the server never got
                    // the request.
                    m_mapDBHelper.deleteMap(tmpMap.map_id)
                    m_mapDBHelper.exeSQL(str_sql)
                    return@withContext
                }
                m_MMRunning = 3
            }
        }
    }

    /**
     * Blocking sets the active flag column to 0 instead of deleting, so the row stays but is
     * marked inactive.
     */
    fun blockMap(mLocalmapid: Int) {
        val tmp_map = m_mapDBHelper.getMapInforByLocalID(mLocalmapid)
        if (tmp_map.source == "本地") {
            m_MMRunning = 1
            val str_x = "update ${MapDBContract.MapEntries.TABLE_NAME_ALL} set ${MapDBContract.MapEntries.COLUMN_BLACTIVE}=0 where ${MapDBContract.MapEntries.COLUMN_MAP_ID}="
            // The Int id is appended directly, so the statement ends in a plain number, e.g. id 7
            // gives "...=7".
            val str_sql = "$str_x$mLocalmapid"
            m_mapDBHelper.exeSQL(str_sql)
            m_MMRunning = 3
        } else {
            m_MMRunning = 1
            blockMapInServer(tmp_map)
        }
    }

    private fun blockMapInServer(tmpMap: AllMapModel) {
        val s_mapID = tmpMap.source
        // No user-id check follows, so the request is sent with whatever id init_userInfo leaves
        // in m_user.
        UserManager.init_userInfo()

        val str_url = m_IPAddress + "/api/map/blockMap?" +
                "user_id=" + UserManager.m_user.user_id +
                "&" + "map_id=" + s_mapID +
                "&pass=YOUR_API_PASS"
        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_MMRunning = 1
        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json = murl.readText()

                    println("Quer result......................")
                    println(json)
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(addMapJson::class.java)

                    println(json)
                    val m_result = m_jsonAd.fromJson(json)!!

                    if (m_result.error_code.toInt() == 0) {
                        println("disact map in server sucuceeded." )

                    }
                    else{
                        println("disact map failed." )
                        println(m_result.message)

                    }
                    // The local row is deactivated whether the server accepted or refused, using
                    // the local map_id rather than the server id in source.
                    val str_x = "update ${MapDBContract.MapEntries.TABLE_NAME_ALL} set ${MapDBContract.MapEntries.COLUMN_BLACTIVE}=0 where ${MapDBContract.MapEntries.COLUMN_MAP_ID}="
                    val str_sql = "$str_x${tmpMap.map_id}"
                    m_mapDBHelper.exeSQL(str_sql)
                } catch (e: Exception) {
                    m_MMRunning = 2
                    println("Can't connect to server.")
                    // Deactivated locally even when the server can't be reached, matching the
                    // reply path.
                    var str_x = "update ${MapDBContract.MapEntries.TABLE_NAME_ALL} set ${MapDBContract.MapEntries.COLUMN_BLACTIVE}=0 where ${MapDBContract.MapEntries.COLUMN_MAP_ID}="
                    val str_sql = "$str_x${tmpMap.map_id}"
                    m_mapDBHelper.exeSQL(str_sql)
                    return@withContext
                }
                m_MMRunning = 3
            }
        }
    }


    /**
     * Only server maps are updated: a "本地" map returns at once with the status untouched, and the
     * local row's rftime is not written here.
     */
    fun updateMapRftime(mMapId: Int, rftime: String) {
        val tmp_map = m_mapDBHelper.getMapInforByLocalID(mMapId)
        val tmp_source = tmp_map.source
        if( tmp_source == "本地") return
        m_MMRunning = 0
        UserManager.init_userInfo()
        val tmp_rftime = rftime.replace("\\s".toRegex(), "")
        println(tmp_rftime)
        val str_url = m_IPAddress + "/api/map/updateMap?" +
                "user_id=" + UserManager.m_user.user_id +
                "&" + "map_id=" +  tmp_source +
                "&rftime=" + tmp_rftime +
                "&pass=YOUR_API_PASS"
        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_MMRunning = 1
        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json = murl.readText()

                    println("Quer result......................")
                    println(json)
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(addMapJson::class.java)

                    println(json)
                    val m_result = m_jsonAd.fromJson(json)!!

                    // Either reply ends with status 3; only the log tells success from refusal.
                    if (m_result.error_code.toInt() == 0) {
                        println("update map in server sucuceeded." )

                    }
                    else{
                        println("upate map failed." )
                        println(m_result.message)

                    }
                } catch (e: Exception) {
                    m_MMRunning = 2
                    println("Can't connect to server.")
                    return@withContext
                }
                m_MMRunning = 3
            }
        }
    }

    //Download maps from server.
    fun downloadMaps() {
        // Reset to 0 so a 3 left by an earlier download is not read as this run's result.
        m_MapDownloading = 0
        UserManager.init_userInfo()
        if (UserManager.m_user.user_id== -255){
            m_MapDownloading = 2
            return
        }
        val str_url = m_IPAddress + "/api/map/downloadMaps?" +
                "user_id=" + UserManager.m_user.user_id +
                "&pass=YOUR_API_PASS"
        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_MapDownloading = 1
        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json = murl.readText()

                    println("Quer result......................")
                    println(json)
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(downloadMapsJson::class.java)

                    println(json)
                    // Unlike downloadMapsMM, a parse error here falls into the outer catch and is
                    // logged as a connection failure, still with status 2.
                    val m_result = m_jsonAd.fromJson(json)
                    println(m_result)


                    if (m_result!!.error_code.toInt() == 0) {

                        // A null result is skipped; a non-null one whose map array is null or
                        // empty is filtered again in saveDownloads.
                        if (m_result.result != null) {

                            val map = m_result.result.map
                            println(map)
                            saveDownloads(m_result.result.map)
                        }

                        println("download map in server sucuceeded." )
                    }
                    else{
                        println("upate map failed." )
                        println(m_result.message)

                    }
                } catch (e: Exception) {
                    m_MapDownloading = 2
                    println("Can't connect to server.")
                    return@withContext
                }
                m_MapDownloading= 3
            }
        }


    }

    //save downloads.
    internal fun saveDownloads(mapArray: Array<downloadMap> ?) {
        if (mapArray == null) {
            println("None downloads to save")
            return
        }

        if (mapArray.size == 0) {
            println(" no map downloaded")
            return
        }

        m_mapDBHelper.saveDownloads(mapArray)

    }

    // update all maps
    fun downloadMapsMM() {
        // Parses the same reply type as downloadMaps, but reports through m_MMRunning instead of
        // m_MapDownloading.
        m_MMRunning = 0

        UserManager.init_userInfo()
        if (UserManager.m_user.user_id== -255){
            m_MMRunning = 2
            return
        }
        val str_url = m_IPAddress + "/api/map/downloadMM?" +
                "user_id=" + UserManager.m_user.user_id +
                "&pass=YOUR_API_PASS"
        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_MMRunning = 1
        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json = murl.readText()

                    println("Quer result......................")
                    println(json)
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(downloadMapsJson::class.java)

                    val m_result: downloadMapsJson
                    // The inner try separates a bad reply, logged as "json error", from a failed
                    // connection; both give status 2.
                    try {
                        m_result = m_jsonAd.fromJson(json)!!
                    } catch (e: Exception) {
                        m_MMRunning = 2
                        println("json error")
                        return@withContext
                    }
                    println(json)
                    println(m_result)

                    if (m_result.error_code.toInt() == 0) {

                        // Only a non-empty map array is saved; an empty one still ends with status
                        // 3.
                        if (m_result.result.map.size > 0) {
                            val map = m_result.result.map
                            println(map)
                            saveDownloads(m_result.result.map)
                        }

                        println("download map in server sucuceeded." )
                    }
                    else{
                        println("upate map failed." )
                        println(m_result.message)

                    }
                } catch (e: Exception) {
                    m_MMRunning = 2
                    println("Can't connect to server.")
                    return@withContext
                }
                m_MMRunning = 3
            }
        }
    }

    @Throws(MalformedURLException::class)
    fun deleteMapsByGroupID(mGid: String) {
        m_MMRunning = 0
        UserManager.init_userInfo()
        // The group id is sent as map_id, and the reply is parsed as mapIDInGroupJson, whose
        // mapID_list names the maps to delete locally.
        val str_url = m_IPAddress + "/api/map/downloadMM?" +
                "user_id=" + UserManager.m_user.user_id +
                "&" + "map_id=" +  mGid +
                "&pass=YOUR_API_PASS"
        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_MMRunning = 1
        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json = murl.readText()

                    println("Quer result......................")
                    println(json)
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(mapIDInGroupJson::class.java)

                    val m_result: mapIDInGroupJson
                    try {
                        m_result = m_jsonAd.fromJson(json)!!
                    } catch (e: Exception) {
                        m_MMRunning = 2
                        println("json error")
                        return@withContext
                    }
                    println(json)
                    println(m_result.result.mapID_list)

                    if (m_result.error_code.toInt() == 0) {

                        // An empty list deletes nothing, and the status still ends at 3.
                        if (m_result.result.mapID_list.size > 0) {
                            val maplist = m_result.result.mapID_list
                            println(maplist)
                            deleteMapsbyMapIDList(m_result.result.mapID_list)
                        }

                        println("download map in server sucuceeded." )
                    }
                    else{
                        println("upate map failed." )
                        println(m_result.message)

                    }
                } catch (e: Exception) {
                    m_MMRunning = 2
                    println("Can't connect to server.")
                    return@withContext
                }
                m_MMRunning = 3
            }
        }
    }

    /**
     * Empty arrays return early; otherwise deletion by the listed ids is left to MapDBHelper.
     */
    fun deleteMapsbyMapIDList(mapidList: Array<MapID> ) {
        if (mapidList.size <= 0) {
            return
        }
        m_mapDBHelper.deleteMapbyMapIDList(mapidList)


    }

    fun ActiveMap(tmp_LMapID: String) {
        // getServerID turns a local id into the stored server id; "本地" means there is no server
        // copy, so the call finishes at once with status 3.
        val tmp_sMapID = m_mapDBHelper.getServerID(tmp_LMapID)
        m_MMRunning = 0
        if (tmp_sMapID == "本地") {
            m_MMRunning = 3
            return
        }
        UserManager.init_userInfo()
        val str_url = m_IPAddress + "/api/map/actUserMap?" +
                "user_id=" + UserManager.m_user.user_id +
                "&" + "map_id=" +  tmp_sMapID +
                "&pass=YOUR_API_PASS"
        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_MMRunning = 1
        m_lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                try {
                    json = murl.readText()

                    println("Quer result......................")
                    println(json)
                    val m_moshi = Moshi.Builder().build()
                    // Only error_code and message of the reply are used, read through the
                    // mapIDInGroupJson adapter.
                    val m_jsonAd = m_moshi.adapter(mapIDInGroupJson::class.java)

                    val m_result: mapIDInGroupJson
                    try {
                        m_result = m_jsonAd.fromJson(json)!!
                    } catch (e: Exception) {
                        m_MMRunning = 2
                        println("json error")
                        return@withContext
                    }
                    println(json)

                    if (m_result.error_code.toInt()== 0) {
                        println("act map in server sucuceeded." )
                    }
                    else{
                        println("act map in server failed." )
                        println(m_result.message)

                    }
                    // Status 3 is set inside the try, after both accepted and refused replies,
                    // while the outer catch sets 2 instead.
                    m_MMRunning = 3
                    println("--------------------------" +m_MMRunning)
                } catch (e: Exception) {
                    m_MMRunning = 2
                    println("Can't connect to server.")
                    return@withContext
                }
            }
        }

    }

    /**
     * The server maps and own-map marks belong to the account that logs out; local maps stay.
     */
    fun logout() {
        // Runs synchronously on the caller's thread, unlike the server calls above.
        val db = m_mapDBHelper.writableDatabase
        db.execSQL("DELETE FROM ${MapDBContract.MapEntries.TABLE_NAME_ALL} WHERE ${MapDBContract.MapEntries.COLUMN_SOURCE}<>?", arrayOf("本地"))
        // With no WHERE clause, every own-map mark is removed, not just those of the deleted rows.
        db.execSQL("DELETE FROM ${OwnMapDBContract.OMapEntries.TABLE_NAME_ALL}")
    }

    /**
     * Delegates to MapDBHelper.checkMapOwner with the given source; no network call is made.
     */
    fun checkMapOwner(source: String) = m_mapDBHelper.checkMapOwner(source)


}
