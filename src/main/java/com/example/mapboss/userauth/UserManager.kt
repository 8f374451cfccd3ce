/*
 * Keeps one app-wide user record in memory, loads and saves it through UserDBHelper, and syncs it
 * with the server through GET requests built on the SERVER_ADDRESS build setting. init must run
 * first, because it sets the context, database helper and lifecycle scope that the other methods
 * read. Registration suspends until the server answers. Query, auth update, feedback and delete
 * requests are launched on the lifecycle scope, run on the IO dispatcher and report progress only
 * through m_UMRunning. Responses are parsed with Moshi, and an error_code of zero counts as
 * success.
 */
package com.example.mapboss.userauth

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.LifecycleCoroutineScope
import com.example.mapboss.order.OrderManager
import com.example.mapboss.order.resultJson
import com.squareup.moshi.Moshi
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UserManager  {

    var  m_deleting : Int = 0;
    var isLoggable=false;
    var isRegistered = false;//是否注册过
    /**
     * Marked volatile because it is written inside IO-dispatcher coroutines and may be read from
     * other threads; each launching method sets it back to 0 before it launches its request.
     */
    @Volatile
    var m_UMRunning:Int = 0                             ///0空闲状态 1 等待 2等待超时或错误 3返回正确数据

    @SuppressLint("StaticFieldLeak")
    lateinit var m_userDBHelper : UserDBHelper;

    val m_IPAddress get() = com.example.mapboss.BuildConfig.SERVER_ADDRESS;

    @SuppressLint("StaticFieldLeak")
    lateinit var applicationContext : Context

    @SuppressLint("StaticFieldLeak")
    lateinit var m_lifecycleScope : LifecycleCoroutineScope;

    /**
     * Holds this default until init_userInfo loads the stored user. Failed registrations and
     * queries write -255 back into user_id, and callers test success with user_id > 0.
     */
    var m_user  = UserModel(-255,"","",0,"","",0);

    //初始化
    fun init(plifecycleScope: LifecycleCoroutineScope,context: Context,isLoggable:Boolean):Boolean {
        // Assigning these lateinit fields before init_userInfo is required, since it reads
        // m_userDBHelper; using the object before init throws
        // UninitializedPropertyAccessException. The method returns true in every case.
        this.applicationContext = context;
        m_userDBHelper = UserDBHelper(context);
        this.m_lifecycleScope = plifecycleScope;

        //用户信息初始化
        init_userInfo();

        return true;
    }



/////初始化用户信息
    fun init_userInfo(){
        // Replaces the whole m_user object, so any field set on the old instance before this call
        // is lost.
        m_user = m_userDBHelper.getUserInfo();

    }

    fun addUser(){
        // Inserts the current m_user as a row; it is called after a successful registration or
        // after a mode 1 query.
        m_userDBHelper.insertUser(m_user);
    }

    //////通过手机资料生成 用户名
    fun initUserNameByPhone(){
        m_user.user_name = getUNameByPhone();
    }

    fun getUNameByPhone():String {
        var strCode = "";
        // The ID is built from ANDROID_ID plus, on API 26 and up, the hardware serial. If
        // getSerial throws, the empty catch leaves aID as the Android ID alone.
        var aID: String = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                aID = aID + Build.getSerial();                                                  //序列号也塞进去
            }
        }catch (e:Exception){

        }
        try {
            // The result is "mboss" followed by 32 lowercase hex digits. If MD5 is unavailable,
            // the raw ID is appended instead, and because strCode is still empty here, += acts as
            // plain assignment.
            strCode = "mboss" + toMD5(aID);
        }catch (e:Exception){
            strCode += "mboss" + aID;
        }
        return strCode
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun toMD5(text: String): String {
        // A 16-byte digest gives 32 hex characters, two per byte.
        val md: MessageDigest = MessageDigest.getInstance("MD5")
        val digest: ByteArray = md.digest(text.toByteArray())
        val sb = StringBuilder()
        for (b in digest) {
            // Masking with 0xff maps negative bytes into 0..255, so byte -1 gives "ff" and not
            // "ffffffff". Byte 10 gives "a", which the zero below turns into "0a".
            val hexString = Integer.toHexString(b.toInt() and 0xff)
            // 不足两位时补0
            if (hexString.length < 2) {
                sb.append(0)
            }
            sb.append(hexString)
        }
        return sb.toString()
    }

    //////注册用户到服务器 用户置后返回注册是否成功
    @Throws(MalformedURLException::class)
    suspend fun registerUserToServer():Boolean{
        var str_url = m_IPAddress + "/api/user/addUser?uname="+
                URLEncoder.encode(m_user.user_name, "UTF-8") + "&u_nname=" + URLEncoder.encode(m_user.user_nname, "UTF-8") +
                "&reg_method=1&pass=API_PASS_PLACEHOLDER";

        // Logs the URL up to, but not including, the pass parameter.
        println(str_url.substringBefore("&pass="));

        var murl = URL(str_url);
        var json = "Cann't fetch data";
        // The result is read once the server has answered.
        withContext(Dispatchers.IO) {
            try {
                json = murl.readText();

                println("Quer result......................");
                val m_moshi = Moshi.Builder().build()
                val m_jsonAd = m_moshi.adapter(queryUserJson::class.java)
                println(json)
                val m_result = m_jsonAd.fromJson(json);
                // On error_code 0, the server's id and end time are stored, user_type is set to 0
                // and a local row is inserted. Any other code, or any exception from the network,
                // the parsing or the !! on a null result, sets the id to -255.
                if (m_result!!.error_code.toInt() == 0) {
                    m_user.user_id = m_result.result.user_id;
                    m_user.user_type = 0;
                    m_user.end_time = m_result.result.user_etime;
                    addUser();
                } else {
                    m_user.user_id = -255;
                }
            } catch (e: Exception) {
                println("Can't connect to server.")
                m_user.user_id = -255;
            }
        }
        // withContext suspends until the IO block is done, so this check sees the id that the
        // request wrote.
        if(m_user.user_id > 0){
            return true
        }else
            return false;
    }

    //////更新本地用户信息
    internal fun updateUserInfo():Boolean{
        // The row is matched by user_name, with single quotes doubled, so O'Neil becomes
        // 'O''Neil'. The id, type and end_time are inserted as they are.
        var str_sql = "update "+UserDBContract.UserEntries.TABLE_NAME_USER + " set "+UserDBContract.UserEntries.COLUMN_USER_ID+"="+m_user.user_id + "," +
                UserDBContract.UserEntries.COLUMN_USER_TYPE + "="+m_user.user_type+","+UserDBContract.UserEntries.COLUMN_USER_ETIME+"='"+m_user.end_time+"' " +
                " where "+UserDBContract.UserEntries.COLUMN_USER_NAME+"='"+m_user.user_name.replace("'", "''")+"'";
        return m_userDBHelper.exeSql(str_sql);
    }
    //验证用户密码登录
    fun loginByPass(user_name:String,user_pass:String):Int{                     ///0成功 -1用户名或密码不对
        // Only the fixed password literal with one of two names passes. The names are compared
        // after uppercase, so "testvip" also passes. Anything else returns -1 without a network
        // call.
        if(!(user_pass == "LOGIN_PASS_PLACEHOLDER" && (user_name.uppercase().equals("TESTVIP") || user_name.uppercase().equals("TEST111")))){
            return -1;
        }

        // Starts a mode 1 query with the nickname "guestxxx" and returns 0 without using the
        // query's result.
        queryUserFromServer(1,user_name,"guestxxx");

        return 0;
    }

    /////////////通过网络 查询用户信息---model:1 注册到数据库 model 2 更新本地数据记录;
    fun queryUserFromServer(query_mode:Int,m_username:String,m_usernname:String):Boolean {

        var str_url = "";

        val tmp_usernname = m_usernname;                                                        //明文传输用户名
        str_url = m_IPAddress+"/api/user/queryUser?uname=" + URLEncoder.encode(m_username, "UTF-8")+"&u_nname="+URLEncoder.encode(tmp_usernname, "UTF-8")+
                    "&pass=API_PASS_PLACEHOLDER";

        println(str_url.substringBefore("&pass="));
        val murl = URL(str_url);
        var json = "Cann't fetch data";
        // Set to 0 before launching; the coroutine moves it to 1, then to 3 when it finishes, or
        // to 2 on an exception.
        m_UMRunning = 0;
        // launchWhenCreated holds the block until the lifecycle is at least CREATED.
        m_lifecycleScope!!.launchWhenCreated {
            withContext(Dispatchers.IO) {

                try {
                    m_UMRunning = 1;
                    json = murl.readText();
                    println("Quer result......................");
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(queryUserJson::class.java)
                    println(json)
                    val m_result = m_jsonAd.fromJson(json);
                    // On success, the id, both names, the type and the end time come from the
                    // server. Mode 1 then inserts a row, and every other mode updates the row with
                    // the same user_name.
                    if (m_result!!.error_code.toInt() == 0) {
                        m_user.user_id = m_result.result.user_id;
                        m_user.user_name = m_username;
                        m_user.user_nname = m_usernname;
                        m_user.user_type = m_result.result.user_type;

                        m_user.end_time = m_result.result.user_etime;
                        println(m_user);
                        if(query_mode == 1)
                            addUser();
                        else
                            updateUserInfo();

                    }else{
                        // A non-zero error_code still ends with status 3, because only exceptions
                        // lead to 2.
                        m_user.user_id = -255;
                    }
                }catch (e:Exception){
                    m_UMRunning = 2;
                    return@withContext;
                }
                m_UMRunning = 3;

            }
        }
        // Read as soon as launch returns, without waiting for the launched request, so it reflects
        // user_id at that moment; callers follow the request itself through m_UMRunning.
        if(m_user.user_id > 0)
            return true;
        else
            return false;
    }
    //////修改用户授权信息
    fun updateAPayUserAuth(uType:Int,ptime:Int):Boolean{            ///ptime---充值时间/月
        // The end time from OrderManager is used if it is not empty. Otherwise it is the current
        // time plus ptime months; for example, ptime 3 gives the time three months from now,
        // formatted yyyy-MM-dd HH:mm.
        var end_time : String = OrderManager.m_end_time;
        if(end_time == ""){
            end_time = getFRTime(ptime);
        }
        // This UPDATE has no WHERE clause, so every row in the user table gets the new type and
        // end time.
        var str_x: String = "update "+ UserDBContract.UserEntries.TABLE_NAME_USER+" set "+
                UserDBContract.UserEntries.COLUMN_USER_TYPE+"="+uType+", "+
                UserDBContract.UserEntries.COLUMN_USER_ETIME+"='"+end_time+"'";
        m_userDBHelper.exeSql(str_x);
        m_user.user_type = uType;
        m_user.end_time = end_time;

        ///更新授权到服务器里
        updateAPayUserAuthServer(uType,end_time);

        return true;
    }

    /////形式时间
    private fun getFRTime(mon:Int,spatten:String="yyyy-MM-dd HH:mm"):String {

        val date = Date()
        val cal = Calendar.getInstance()
        cal.setTime(date)
        // Calendar.add moves the date by whole months; SimpleDateFormat then uses the device's
        // default locale and time zone.
        cal.add(Calendar.MONTH, mon)
        var sdf = SimpleDateFormat(spatten);
        return sdf.format(cal.getTime());
    }

    ////更新用户授权到服务器上
    private fun updateAPayUserAuthServer(uType:Int,end_time:String){
        var user_id: Int = m_user.user_id;

        // Every whitespace character is removed from end_time before it goes into the URL
        // unencoded, so "yyyy-MM-dd HH:mm" is sent as "yyyy-MM-ddHH:mm".
        val re = Regex("\\s")
        var str_url = m_IPAddress + "/api/user/updateAuthor?user_id="+user_id+
                "&user_type="+uType+"&end_time="+re.replace(end_time,"")+
                "&pass=API_PASS_PLACEHOLDER";
        println(str_url.substringBefore("&pass="))
        m_UMRunning = 0;
        val murl = URL(str_url);
        var json = "Cann't fetch data";

        m_lifecycleScope!!.launchWhenCreated {
            withContext(Dispatchers.IO) {

                m_UMRunning = 1;
                try {
                    json = murl.readText();

                    println("Quer result......................")
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(updateUserAuthJson::class.java);

                    println(json);
                    val result = m_jsonAd.fromJson(json);
                    // The server's answer is only logged. Status becomes 3 for any response that
                    // parses, and 2 only on an exception.
                    if (result!!.error_code.toInt() == 0) {
                        println("Update author to server succeeded.");
                    } else {

                        println("Update author to server failed.");
                    }
                }catch (e:Exception){
                    println("Error to connect server");
                    m_UMRunning = 2;
                    return@withContext;
                }
                m_UMRunning = 3;
            }
        }
    }


    //////用户退出
    fun logout(){
        // Delegates to the helper; m_user in memory is left as it is.
        m_userDBHelper.logout();
    }

    fun SubAdv(strCon:String) {
        var user_id : Int = m_user.user_id;
        // The feedback text is URL-encoded and sent with the user's current id.
        var str_url = m_IPAddress + "/api/user/submitAdv?user_id=" + user_id + "&adv_con=" +
                URLEncoder.encode(strCon, "UTF-8") +
                "&pass=API_PASS_PLACEHOLDER";
        println(str_url.substringBefore("&pass="));
        m_UMRunning = 0;
        val murl = URL(str_url);

        var json = "Cann't fetch data";
        m_lifecycleScope!!.launchWhenCreated {
            withContext(Dispatchers.IO) {
                m_UMRunning = 1;
                try {
                    json = murl.readText();

                    println("Quer result......................");
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(resultJson::class.java)
                    println(json)
                    val result = m_jsonAd.fromJson(json);
                    if (result!!.error_code.toInt() == 0) {
                        println("insert into adv succeeded.");
                    } else {

                        println("insert into adv failed.");
                    }
                }catch (e:Exception){
                    println("---------------------Error to connect server");
                    m_UMRunning = 2;
                    return@withContext;
                }
                m_UMRunning = 3;
            }
        }
    }

    /////删除用户--包含服务器信息
    fun deleteUser() {
        // The user is identified to the server by both id and name. The local row and m_user are
        // not changed here.
        var str_url = m_IPAddress + "/api/user/deleteUser?user_id=" + m_user.user_id +
                "&user_name=" + URLEncoder.encode(m_user.user_name, "UTF-8") +
                "&pass=API_PASS_PLACEHOLDER";
        println(str_url.substringBefore("&pass="));
        m_UMRunning = 0;
        val murl = URL(str_url);

        var json = "Cann't fetch data";
        m_lifecycleScope!!.launchWhenCreated {
            withContext(Dispatchers.IO) {
                m_UMRunning = 1;
                try {
                    json = murl.readText();

                    println("Quer result......................");
                    val m_moshi = Moshi.Builder().build()
                    val m_jsonAd = m_moshi.adapter(resultJson::class.java)
                    println(json)
                    val result = m_jsonAd.fromJson(json);
                    // Unlike the other requests, a server rejection also sets status 2, so 3 here
                    // means the server confirmed the delete.
                    if (result!!.error_code.toInt() == 0) {
                        println("delete user in server succeeded.");
                        m_UMRunning = 3;
                    } else {
                        println("delete user in server failed.");
                        m_UMRunning = 2;
                    }
                }catch (ex:Exception){
                    println("---------------------Error to connect server");
                    m_UMRunning = 2;
                    return@withContext;
                }
            }
        }
    }

}
