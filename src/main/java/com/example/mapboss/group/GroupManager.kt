/*
 * Wraps the group endpoints of the server and a local cache of their results. Each request method
 * builds a GET URL from the server address, the logged-in user's id from UserManager and
 * URL-encoded text arguments, then launches a coroutine in the stored lifecycle scope; the getters
 * return rows already cached by GroupDBHelper. init must run first, because the context, helper
 * and scope are lateinit and reading them before assignment throws. m_group is filled by
 * SaveToLocal or getGroupFromDB and is then read by the approve, invite, remove, disapprove and
 * password calls. m_CSRuning is a status code shared with the request coroutines: 0 or 1 when a
 * request starts, 2 after a failed read and 3 after a parsed reply in the suspend overloads.
 */
package com.example.mapboss.group

import android.content.Context
import android.database.DatabaseUtils
import androidx.lifecycle.LifecycleCoroutineScope
import com.example.mapboss.userauth.UserManager
import com.squareup.moshi.Moshi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

/**
 * A Kotlin object, so every field below is one process-wide instance shared by all callers.
 */
object GroupManager {

    /**
     * Evaluated from BuildConfig on each access; every endpoint path below is appended to it as
     * is.
     */
    val m_IPAddress get() = com.example.mapboss.BuildConfig.SERVER_ADDRESS

    //Current group
    lateinit var m_group:GroupModel
    //local DB helper
    lateinit var m_groupDBHelper:GroupDBHelper
    /**
     * Scope for every request coroutine; launchWhenCreated holds each block until the owning
     * lifecycle is at least CREATED.
     */
    lateinit var m_lifecycleScope:LifecycleCoroutineScope

    lateinit var applicationContext:Context
    @Volatile
    var m_CSRuning:Int=0

    //Initializes the manager's variables.
    fun init(plifecycleScope: LifecycleCoroutineScope, context: Context): Boolean {
        applicationContext = context
        m_groupDBHelper= GroupDBHelper(context)
        m_lifecycleScope=plifecycleScope
        return true
    }


    /**
     * The id in the URL comes from UserManager.m_user rather than from user_id. After
     * CreateWebService returns, the reply is decoded with kotlinx.serialization and cached only if
     * m_CSRuning is still 0.
     */
    fun getGroupInfoFromServer(user_id:Int){

        val str_url:String = m_IPAddress+
                "/api/user/queryGroup?user_id="+UserManager.m_user.user_id+
                "&pass="+"YOUR_API_PASS"

        // Only the text before &pass= is printed, so the pass value stays out of the log.
        println(str_url.substringBefore("&pass="))
        // Set to 0 so that the decode branch runs unless the flag changes while the request is
        // running.
        m_CSRuning=0
        val murl = URL(str_url)
        // Passed in to CreateWebService and replaced by whatever it returns.
        var json = "Cann't fetch data"
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.getGroupInfoFromServer(json,murl)
            if(m_CSRuning==0){
                println("getGroupInfoFromServer json           "+json)
                // A decode exception here is not caught inside this block.
                var result= Json.decodeFromString<OGPResult>(json)
                println(result)
                SaveToLocal(result)

            }

        }


    }

    /**
     * Replaces m_group in memory with the decoded fields, then writes the group before its member
     * list through the helper.
     */
    internal fun SaveToLocal(result: OGPResult){
        m_group=GroupModel(result.group_id,result.group_name,result.group_key,result.mem_num,result.map_num)
        val tmp_mlist= result.mem
        m_groupDBHelper.saveGroupToLocal(m_group)
        m_groupDBHelper.saveMemListToLocal(tmp_mlist)
    }

    internal fun DeleteGroupInfo(){
        m_groupDBHelper.deleteGroupInfo()
    }

    /**
     * Also overwrites m_group, so later calls that read group_id or group_name use the cached row.
     */
    fun getGroupFromDB():GroupModel {
        m_group= m_groupDBHelper.getGroupInfo()
        return m_group
    }

    fun getMemList():ArrayList<MemList>{
        return m_groupDBHelper.getMemList()
    }
    /**
     *          Function: Requests adding a group to the owned groups
     *          Always returns true once the request has been started
     */
    fun addOwnedGroup(strGName:String, strGKey:String):Boolean{
        // Name and key are URL-encoded so that characters such as & or a space cannot split the
        // query; for example the name A&B is sent as A%26B.
        val str_url:String = m_IPAddress+
                "/api/user/addGroup?user_id="+UserManager.m_user.user_id+
                "&group_name="+URLEncoder.encode(strGName,"UTF-8")+"&group_key="+URLEncoder.encode(strGKey,"UTF-8")+
                "&pass="+"YOUR_API_PASS"

        // Cut before &group_key=, so neither the key nor the pass is printed.
        println(str_url.substringBefore("&group_key="))
        // Set to 1 before the launch, so the m_CSRuning==0 branch runs only if the flag has been
        // reset to 0 by the time the request returns.
        m_CSRuning=1
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.addOwnedGroup(json,murl)
            if(m_CSRuning==0){
                println("getGroupInfoFromServer json           "+json)
                var result= Json.decodeFromString<OGPResult>(json)
                println(result)
                SaveToLocal(result)

            }

        }
        return true
    }

    /**
     * Same launch pattern as addOwnedGroup; a decoded Wlist goes to SaveToLocalUWList.
     */
    fun getUWlistFromServer(){
        val str_url:String = m_IPAddress+
                "/api/user/queryUWList?user_id="+UserManager.m_user.user_id+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_CSRuning=1
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.getUWlistFromServer(json,murl)
            if(m_CSRuning==0){
                println("getGroupInfoFromServer json           "+json)
                val result= Json.decodeFromString<Wlist>(json)
                println(result)
                SaveToLocalUWList(result)
            }

        }

    }

    /**
     * A null mem only logs. An empty list returns without touching the database, so earlier rows
     * stay unless DeleteUWlistInfo ran first, as it does in the suspend overload.
     */
    internal fun SaveToLocalUWList(result: Wlist){
        val tmp_MemList=result.mem
        println(tmp_MemList)
        if(tmp_MemList==null){
            println("Non.......SaveToLocalUWList")
        }else{
            if (tmp_MemList.isEmpty())
                return
            m_groupDBHelper.saveUWListToLocal(tmp_MemList)
        }


    }

    internal fun DeleteUWlistInfo(){
        m_groupDBHelper.deleteUWList()
    }

    fun getUWListFromDB():ArrayList<MemList>{
        return m_groupDBHelper.getUWList()
    }

    /**
     * The user in the URL is mUid, not the logged-in user; group id and name come from m_group, so
     * that must be set. The reply is only printed.
     */
    fun approveUW(mUid:String){
        val str_url:String = m_IPAddress+
                "/api/user/approveUW?user_id="+mUid+
                "&group_id="+m_group.group_id+"&group_name="+URLEncoder.encode(m_group.group_name,"UTF-8")+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_CSRuning=1
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.approveUW(json,murl)
            if(m_CSRuning==0){
                println("getGroupInfoFromServer json           "+json)
            }

        }
    }

    /**
     * Fetches the other list with the same launch pattern; a decoded Wlist is cached through
     * SaveToLocalOWList.
     */
    fun getOWlistFromServer(){
        val str_url:String = m_IPAddress+
                "/api/user/queryOWList?user_id="+UserManager.m_user.user_id+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_CSRuning=1
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.getOWlistFromServer(json,murl)
            if(m_CSRuning==0){
                println("getGroupInfoFromServer json           "+json)
                val result= Json.decodeFromString<Wlist>(json)
                println(result)
                SaveToLocalOWList(result)

            }

        }

    }

    internal fun DeleteOWlistInfo(){
        m_groupDBHelper.deleteOWList()
    }

    fun getOWListFromDB():ArrayList<MemList>{
        return m_groupDBHelper.getOWList()
    }

    /**
     * Same null and empty rules as SaveToLocalUWList, but writes through saveOWListToLocal.
     */
    internal fun SaveToLocalOWList(result: Wlist){
        val tmp_MemList=result.mem
        println(tmp_MemList)
        if(tmp_MemList==null){
            println("Non.......SaveToLocalUWList")
        }else{
            if (tmp_MemList.isEmpty())
                return
            m_groupDBHelper.saveOWListToLocal(tmp_MemList)
        }

    }

    /**
     * searchUserInServer does not clear earlier results itself; this is the method that does.
     */
    fun DeleteSearchlist(){
        m_groupDBHelper.deleteSearchList()
    }

    /**
     * A null or empty mem leaves the earlier search rows in place.
     */
    fun SaveToLocalSearchList(result: Wlist){
        val tmp_MemList=result.mem
        println(tmp_MemList)
        if(tmp_MemList==null){
            println("Non.......SaveToLocalUWList")
        }else{
            if (tmp_MemList.isEmpty())
                return
            m_groupDBHelper.saveSearchList(tmp_MemList)
        }

    }

    /**
     * The search code is URL-encoded; for example ab cd is sent as ab+cd.
     */
    fun searchUserInServer(str_searchcode:String){
        val str_url:String = m_IPAddress+
                "/api/user/searchUser?user_id="+UserManager.m_user.user_id+"&searchcode="+URLEncoder.encode(str_searchcode,"UTF-8")+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        m_CSRuning=1
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.searchUserInServer(json,murl)
            if(m_CSRuning==0){
                println("getGroupInfoFromServer json           "+json)
                val result= Json.decodeFromString<Wlist>(json)
                println(result)
                SaveToLocalSearchList(result)
            }

        }

    }

    fun getSUFromDB():ArrayList<MemList>{
        return m_groupDBHelper.getSUList()
    }

    /**
     * The logged-in user is sent as owner_id and mUid as user_id; group id and name come from
     * m_group.
     */
    fun InvUser(mUid:String){
        val str_url:String = m_IPAddress+
                "/api/user/inviteUser?group_id="+m_group.group_id+
                "&owner_id="+UserManager.m_user.user_id+
                "&user_id="+mUid+"&group_name="+URLEncoder.encode(m_group.group_name,"UTF-8")+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        // This sets 0 before the launch, whereas approveUW sets 1.
        m_CSRuning=0
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.InvUser(json,murl)
            if(m_CSRuning==0){
                println("getGroupInfoFromServer json           "+json)
            }

        }


    }

    /**
     * Decodes an AGList and caches it through SaveToLocalAGList.
     */
    fun initAGroupFromServer(){
        val str_url:String = m_IPAddress+
                "/api/user/queryAGroup?user_id="+UserManager.m_user.user_id+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        m_CSRuning=0
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.initAGroupFromServer(json,murl)
            if(m_CSRuning==0){
                val result= Json.decodeFromString<AGList>(json)
                println(result)
                SaveToLocalAGList(result)
            }

        }
    }

    /**
     * A null aglist only logs; an empty list returns early, leaving earlier rows in place.
     */
    internal fun SaveToLocalAGList(result: AGList){
        val tmp_MemList=result.aglist
        println(tmp_MemList)
        if(tmp_MemList==null){
            println("None.......SaveToLocalUWList")
        }else{
            if (tmp_MemList.isEmpty())
                return
            m_groupDBHelper.saveAGList(tmp_MemList)
        }
    }

    internal fun DeleteAGList(){
        m_groupDBHelper.deleteAG()
    }

    fun getAGroupList():ArrayList<AGroup>{
        return m_groupDBHelper.getAGroupList()
    }

    /**
     * Same flow as initAGroupFromServer, but caches through SaveToLocalGInvList.
     */
    fun initAGroupInvFromServer(){
        val str_url:String = m_IPAddress+
                "/api/user/queryInvGroup?user_id="+UserManager.m_user.user_id+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        m_CSRuning=0
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.initAGroupInvFromServer(json,murl)
            if(m_CSRuning==0){
                val result= Json.decodeFromString<AGList>(json)
                println(result)
                SaveToLocalGInvList(result)
            }

        }


    }

    internal fun DeleteAGListInv(){
        m_groupDBHelper.deleteInvGroup()
    }

    /**
     * Same null and empty rules as SaveToLocalAGList, writing through saveGInvList.
     */
    internal fun SaveToLocalGInvList(result: AGList){
        val tmp_MemList=result.aglist
        println(tmp_MemList)
        if(tmp_MemList==null){
            println("None.......SaveToLocalUWList")
        }else{
            if (tmp_MemList.isEmpty())
                return
            m_groupDBHelper.saveGInvList(tmp_MemList)
        }
    }

    fun getInvGroupList():ArrayList<AGroup>{
        return m_groupDBHelper.getInvGroup()
    }

    /**
     * Sends the group id and the encoded name for the logged-in user; nothing is done with the
     * reply.
     */
    fun AgreeInv(mGid:String,mGName:String){
        val str_url:String = m_IPAddress+
                "/api/user/agreeInv?user_id="+UserManager.m_user.user_id+
                "&group_id="+mGid+"&group_name="+URLEncoder.encode(mGName,"UTF-8")+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_CSRuning=1
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.AgreeInv(json,murl)
            if(m_CSRuning==0){

            }

        }
    }

    /**
     * Declared for Java callers; URL() throws MalformedURLException when the built string has no
     * known protocol.
     */
    @Throws(MalformedURLException::class)
    fun initAGroupAppFromServer(){
        val str_url:String = m_IPAddress+
                "/api/user/queryAppGroup?user_id="+UserManager.m_user.user_id+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        m_CSRuning=0
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.initAGroupAppFromServer(json,murl)
            if(m_CSRuning==0){
                val result= Json.decodeFromString<AGList>(json)
                println(result)
                SaveToLocalGAppList(result)
            }

        }

    }

    /**
     * Same null and empty rules as SaveToLocalAGList, writing through saveGAppList.
     */
    internal fun SaveToLocalGAppList(result: AGList){
        val tmp_MemList=result.aglist
        println(tmp_MemList)
        if(tmp_MemList==null){
            println("None.......SaveToLocalUWList")
        }else{
            if (tmp_MemList.isEmpty())
                return
            m_groupDBHelper.saveGAppList(tmp_MemList)
        }
    }

    internal fun DeleteAGListApp() {
        m_groupDBHelper.deleteAppGroup()
    }

    fun getAppGroupList(): ArrayList<AGroup> {
        return m_groupDBHelper.getAppGroup()
    }

        /**
         * The key is URL-encoded, and the log line is cut before &group_key=.
         */
        fun applyGroup(mGid:String,mGkey:String){
        val str_url:String = m_IPAddress+
                "/api/user/applyFGroup?user_id="+UserManager.m_user.user_id+
                "&group_id="+mGid+"&group_key="+URLEncoder.encode(mGkey,"UTF-8")+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&group_key="))
        m_CSRuning=0
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        // Overwrites the 0 written just above, so the flag is 1 while the request runs.
        m_CSRuning=1
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.applyGroup(json,murl)
            if(m_CSRuning==0){

            }

        }
    }


    /**
     * The local row is removed before the URL is even parsed, so the local list shows the removal
     * even if the request fails.
     */
    fun removeUserFromGroup(tmpUserId:String){
        val str_url:String = m_IPAddress+
                "/api/user/leaveRoom?group_id="+m_group.group_id+
                "&user_id="+tmpUserId+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        // Its Boolean result is ignored here.
        deleteUserFromGroup(tmpUserId)
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_CSRuning=1
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.removeUserFromGroup(json,murl)
            if(m_CSRuning==0){
            }

        }
    }

    private fun deleteUserFromGroup(tmpUserId: String):Boolean {
        return m_groupDBHelper.deleteUserFromGroup(tmpUserId)
    }

    /**
     * Removes the local entry before contacting the server, and calls the same leaveRoom endpoint
     * as removeUserFromGroup, but for the logged-in user.
     */
    fun leaveRoom(mGid:String){
        leaveRoomInLocal(mGid)
        val str_url:String = m_IPAddress+
                "/api/user/leaveRoom?group_id="+mGid+
                "&user_id="+UserManager.m_user.user_id+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_CSRuning=1
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.leaveRoom(json,murl)
            if(m_CSRuning==0){

            }

        }
    }

    private fun leaveRoomInLocal(mGid: String) {
        // The group id is quoted as an SQL literal so it cannot alter the statement
        val str_x= "DELETE FROM "+ AGroupDBContract.Entries.TABLE_NAME_TMP_AGROUP+" WHERE "+ AGroupDBContract.Entries.COLUMN_GROUP_ID+"="+DatabaseUtils.sqlEscapeString(mGid)
        // Runs the raw statement through the helper; sqlEscapeString wraps the id in single quotes
        // and doubles any quote inside it, so an id of 12 becomes '12'.
        m_groupDBHelper.exeSql(str_x)

    }

    /**
     * Takes the same arguments as approveUW but calls disapproveUW; the reply is only printed.
     */
    fun disapproveUW(mUid:String){
        val str_url:String = m_IPAddress+
                "/api/user/disapproveUW?user_id="+mUid+
                "&group_id="+m_group.group_id+"&group_name="+URLEncoder.encode(m_group.group_name,"UTF-8")+
                "&pass="+"YOUR_API_PASS"

        println(str_url.substringBefore("&pass="))
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_CSRuning=1
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.disapproveUW(json,murl)
            if(m_CSRuning==0){
                println("getGroupInfoFromServer json           "+json)

            }

        }

    }

    /**
     * Delegates to the helper; no request is made.
     */
    fun checkPass(strOpass:String):Boolean {
        return m_groupDBHelper.checkPass(strOpass)
    }

    /**
     * The new key goes into the URL encoded and is also handed to CreateWebService.chgPWD as plain
     * text.
     */
    fun chgPWD(strNpass:String){
        val str_url:String = m_IPAddress+
                "/api/user/changePass?user_id="+UserManager.m_user.user_id+
                "&group_id="+m_group.group_id+"&group_key="+URLEncoder.encode(strNpass,"UTF-8")+
                "&pass="+"YOUR_API_PASS"

        // Cut before &group_key=, so the new key is not printed.
        println(str_url.substringBefore("&group_key="))
        m_CSRuning=0
        val murl = URL(str_url)
        var json = "Cann't fetch data"
        m_CSRuning=1
        m_lifecycleScope.launchWhenCreated {
            json= CreateWebService.chgPWD(json,murl,strNpass)
            if(m_CSRuning==0){
                println("getGroupInfoFromServer json           "+json)

            }

        }
    }

    /**
     * Overload taking a URL: it reads the body on Dispatchers.IO, parses it with Moshi into
     * queryOwnedGPJson and, on error code 0, clears and re-saves the group. A null parse result
     * throws through !! and is not caught here.
     */
    suspend fun getGroupInfoFromServer(murl:java.net.URL) {
        withContext(Dispatchers.IO){
            var json: String
            try {
                // readText opens the connection and reads the whole body as UTF-8; any failure
                // lands in the catch below.
                json = murl.readText()
            }

            catch (e:Exception){
                // 2 is set here when the read throws; parse errors below propagate to
                // CreateWebService, which sets 2 too.
                m_CSRuning = 2
                println("Can't' connect to server")
                return@withContext
            }

            println("Quer result......................")
            println(json)
            // A new Moshi instance and adapter are built for each call.
            val m_moshi = Moshi.Builder().build()
            val m_jsonAd = m_moshi.adapter<queryOwnedGPJson>(queryOwnedGPJson::class.java)
            println(json)
            val m_result = m_jsonAd.fromJson(json)!!

            // error_code is converted with toInt(); 0 picks the save branch and any other value
            // only logs the message.
            if(m_result.error_code.toInt() == 0){
                println("Download group info succeeded.")
                // Delete runs before SaveToLocal; reversed, the fresh rows would be cleared right
                // after being written.
                DeleteGroupInfo()
                SaveToLocal(m_result.result)
            }
            else{
                println("Download group info failed.")
                println(m_result.message)
            }
            // Reached on both branches, so 3 means a reply was parsed, not that the server
            // accepted it.
            m_CSRuning = 3
        }

    }

    /**
     * Same flow as the group overload, but decodes queryUWListJson and refreshes the cache through
     * DeleteOWlistInfo and SaveToLocalOWList.
     */
    suspend fun getOWlistFromServer(murl:java.net.URL) {
        withContext(Dispatchers.IO){
            var json: String
            try {
                json = murl.readText()
            }

            catch (e:Exception){
                println("Can't connect to server.")
                m_CSRuning = 2
                return@withContext
            }

            println("Quer result......................")
            println(json)
            val m_moshi = Moshi.Builder().build()
            val m_jsonAd = m_moshi.adapter<queryUWListJson>(queryUWListJson::class.java)
            println(json)
            val m_result = m_jsonAd.fromJson(json)!!

            if(m_result.error_code.toInt() == 0){
                println("Download uwlist info succeeded.")
                println(m_result)
                // Cleared first; if the new list is empty, SaveToLocalOWList returns early and the
                // cache stays empty.
                DeleteOWlistInfo()
                SaveToLocalOWList(m_result.result)
            }
            else{
                println("Download group info failed.")
                println(m_result.message)
            }
            m_CSRuning = 3
        }

    }


    /**
     * Same flow as the getOWlistFromServer overload, but writes the list through DeleteUWlistInfo
     * and SaveToLocalUWList.
     */
    suspend fun getUWlistFromServer(murl:java.net.URL) {
        withContext(Dispatchers.IO){
            var json: String
            try {
                json = murl.readText()
            }

            catch (e:Exception){
                m_CSRuning = 2
                println("Can't connect to server.")
                return@withContext
            }

            println("Quer result......................")
            println(json)
            val m_moshi = Moshi.Builder().build()
            val m_jsonAd = m_moshi.adapter<queryUWListJson>(queryUWListJson::class.java)
            println(json)
            val m_result = m_jsonAd.fromJson(json)!!

            if(m_result.error_code.toInt() == 0){
                println("Download uwlist info succeeded.")
                println(m_result)
                DeleteUWlistInfo()
                SaveToLocalUWList(m_result.result)
                // Written here and again after the branch, so both outcomes end at 3.
                m_CSRuning = 3
            }
            else{
                println("Download group info failed.")
                println(m_result.message)
            }
            m_CSRuning = 3
        }

    }

    /**
     * Same flow, decoding queryAGroupJson and refreshing the cache through DeleteAGListApp and
     * SaveToLocalGAppList.
     */
    suspend fun initAGroupAppFromServer(murl:URL) {
        withContext(Dispatchers.IO){
            var json: String
            try {
                // 1 while the request runs.
                m_CSRuning=1
                json = murl.readText()
            }

            catch (e:Exception){
                println("Can't connect to server.")
                m_CSRuning = 2
                return@withContext
            }

            println("Quer result......................")
            println(json)
            val m_moshi = Moshi.Builder().build()
            val m_jsonAd = m_moshi.adapter<queryAGroupJson>(queryAGroupJson::class.java)
            println(json)
            val m_result = m_jsonAd.fromJson(json)!!

            if(m_result.error_code.toInt() == 0){
                println("approve uw info succeeded.")
                println(m_result)
                // Cleared before saving; an empty reply list leaves the cache empty.
                DeleteAGListApp()
                SaveToLocalGAppList(m_result.result)
            }
            else{
                println("approve uw info failed.")
                println(m_result.message)
            }
            // Written after either branch; a read failure returns earlier with 2.
            m_CSRuning = 3
        }

    }
}
