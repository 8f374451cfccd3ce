package com.example.mapboss

import android.os.Looper
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app with Robolectric as its Android host (README: "Start the app"), against the
 * server that BuildConfig.SERVER_ADDRESS names, and prints the main screen. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        println("== " + activity.title)
        println("tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        val table = activity.findViewById<TableLayout>(R.id.tableMaps)
        for (r in 0 until table.childCount) {
            val row = table.getChildAt(r) as TableRow
            val cells = (0 until row.childCount).map { row.getChildAt(it) }
                .filter { it.visibility == android.view.View.VISIBLE && it is TextView }
                .joinToString(" | ") { (it as TextView).text }
            if (cells.isNotBlank()) println(cells)
        }
    }
}
