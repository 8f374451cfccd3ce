package com.example.mapboss

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import com.example.mapboss.userauth.UserManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** The backend stand-in of stubs/, started once for the test run on a free loopback port. */
object TestServer {
    val port: Int = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"
    /** What the server printed: one line per request, the path and its parameters. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    init {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/MapBossServer.java", port.toString()).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        Thread { process.inputStream.bufferedReader().forEachLine { requests.add(it) } }.apply { isDaemon = true }.start()
        val deadline = System.currentTimeMillis() + 60000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "stub server did not start" }
            Thread.sleep(100)
        }
    }

    /** GET on the server, as a test playing another device or the paying side. */
    fun get(path: String, vararg params: Pair<String, Any>): String =
        URL(base + path + "?" + params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second.toString(), "UTF-8") }).readText()

    fun userId(name: String): Int =
        Regex("\"user_id\":(\\d+)").find(get("/api/user/queryUser", "uname" to name, "u_nname" to name, "pass" to "API_PASS_PLACEHOLDER"))!!.groupValues[1].toInt()

    /** A user of this type on the server, raised by a paid order (the test plays the paying side). */
    fun paidUser(name: String, type: Int): Int {
        val id = userId(name)
        val product = listOf(0, 1, 4, 10)[type]
        val order = Regex("\"order_id\":\"(\\w+)\"").find(get("/api/payscope/getAliOrder", "user_id" to id, "user_nname" to name,
            "product_id" to product, "total" to "1.00", "pass" to "YOUR_API_PASS"))!!.groupValues[1]
        get("/api/payscope/updateOrderAli", "order_id" to order, "prepay_id" to "T$order", "status" to 1, "pass" to "YOUR_API_PASS")
        get("/api/user/updateAuthor", "user_id" to id, "user_type" to type, "end_time" to "", "pass" to "API_PASS_PLACEHOLDER")
        return id
    }
}

private var names = 0

/** A user name no other test has used on the shared server. */
fun uniqueName(prefix: String = "user") = prefix + (System.nanoTime() % 1000000000) + (names++)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences(
    RuntimeEnvironment.getApplication().getString(R.string.sp_name), Context.MODE_PRIVATE)

/** MainActivity on the test server, past the first-run consent unless firstRun. */
fun startApp(firstRun: Boolean = false): MainActivity {
    BuildConfig.SERVER_ADDRESS = TestServer.base
    BuildConfig.WECHAT_API_HOST = TestServer.base + "/"
    if (!firstRun) prefs().edit().putString("first", "1").commit()
    // A device always has an ANDROID_ID, which names the device's own account; Robolectric has none.
    android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
        android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle()
    return activity
}

/** Logs a server user in on this device through the app's own UserManager, as a login would. */
fun logIn(name: String) {
    UserManager.queryUserFromServer(1, name, name)
    while (UserManager.m_UMRunning < 2) Thread.sleep(10)
    UserManager.init_userInfo()
}

fun latestAlert(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it as AlertDialog).message?.toString() }

/** Fills an AddMap popup (boss 蛇王, every 60 minutes) and submits it. */
fun submitAddMap(p: AddMap, name: String, server: Boolean = false) {
    p.contentView.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
        android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.AT_MOST))
    p.contentView.layout(0, 0, p.contentView.measuredWidth, p.contentView.measuredHeight)
    p.edt_map_name.setText(name)
    p.edt_boss_name.setText("蛇王")
    p.edt_inter.setText("60")
    if (server) p.contentView.findViewById<android.widget.Spinner>(R.id.spn_source).setSelection(1)
    idleFor(1)
    p.contentView.findViewById<android.widget.Button>(R.id.btn_submit).performClick()
    idle()
}

/** Runs the main looper, its clock keeping pace, until cond holds, for results that come back from other threads. */
fun await(cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15000
    while (!cond()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** WeChat on this device, as far as the app can see (AppUtils lists the installed packages). */
fun installWeChat() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    .installPackage(android.content.pm.PackageInfo().apply {
        packageName = "com.tencent.mm"
        @Suppress("DEPRECATION")
        signatures = arrayOf(android.content.pm.Signature("0123456789abcdef"))
    })
