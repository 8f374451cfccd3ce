package com.example.mapboss.group

import java.net.URL

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs GroupManager's room requests through the worker functions and classes of this package.
 * Each returns the reply text where the worker keeps it, otherwise the json it was given.
 */
object CreateWebService {

    /**
     * The workers set m_CSRuning to 2 on a failed read and to 3 on a parsed reply. A reply they
     * cannot parse throws instead; it ends in 2 here, on the IO thread, because a caller may be
     * waiting on the flag on the UI thread and could not take a result posted back to it.
     */
    private suspend fun request(json: String, work: suspend () -> Unit): String {
        return withContext(Dispatchers.IO) {
            try {
                work()
            } catch (e: Exception) {
                println("Can't read the reply: " + e)
                GroupManager.m_CSRuning = 2
            }
            json
        }
    }

    private suspend fun request(json: String, murl: URL, work: suspend (Ref.ObjectRef<String>, Ref.ObjectRef<URL>) -> Unit): String {
        val jsonRef = Ref.ObjectRef<String>()
        jsonRef.element = json
        val urlRef = Ref.ObjectRef<URL>()
        urlRef.element = murl
        request(json) { work(jsonRef, urlRef) }
        return jsonRef.element
    }

    suspend fun getGroupInfoFromServer(json: String, murl: URL) = request(json) { GroupManager.getGroupInfoFromServer(murl) }

    suspend fun addOwnedGroup(json: String, murl: URL) = request(json) { com.example.mapboss.group.addOwnedGroup(murl) }

    suspend fun getUWlistFromServer(json: String, murl: URL) = request(json) { GroupManager.getUWlistFromServer(murl) }

    suspend fun approveUW(json: String, murl: URL) = request(json) { com.example.mapboss.group.approveUW(murl) }

    suspend fun getOWlistFromServer(json: String, murl: URL) = request(json) { GroupManager.getOWlistFromServer(murl) }

    suspend fun searchUserInServer(json: String, murl: URL) = request(json, murl) { j, u -> SearchUserInServerTask(j, u).run() }

    suspend fun InvUser(json: String, murl: URL) = request(json) { com.example.mapboss.group.InvUser(murl) }

    suspend fun initAGroupFromServer(json: String, murl: URL) = request(json, murl) { j, u -> com.example.mapboss.group.initAGroupFromServer(j, u) }

    suspend fun initAGroupInvFromServer(json: String, murl: URL) = request(json, murl) { j, u -> com.example.mapboss.group.initAGroupInvFromServer(j, u) }

    suspend fun AgreeInv(json: String, murl: URL) = request(json) { com.example.mapboss.group.AgreeInv(murl) }

    suspend fun initAGroupAppFromServer(json: String, murl: URL) = request(json) { GroupManager.initAGroupAppFromServer(murl) }

    suspend fun applyGroup(json: String, murl: URL) = request(json) { com.example.mapboss.group.applyGroup(murl) }

    suspend fun removeUserFromGroup(json: String, murl: URL) = request(json, murl) { j, u -> RemoveUserFromGroupTask(j, u).run() }

    suspend fun leaveRoom(json: String, murl: URL) = request(json, murl) { j, u -> com.example.mapboss.group.leaveRoom(j, u) }

    suspend fun disapproveUW(json: String, murl: URL) = request(json) { com.example.mapboss.group.disapproveUW(murl) }

    suspend fun chgPWD(json: String, murl: URL, strNpass: String) = request(json) { com.example.mapboss.group.chgPWD(murl, strNpass) }
}
