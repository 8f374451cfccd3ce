/*
 * Checks that the user, map, order and group helpers each find their own tables whichever of them
 * created the database file. firstWritesSurvive makes each helper's first write in the order it is
 * given, then reads every write back through new helper instances.
 */
package com.example.mapboss

import com.example.mapboss.group.GroupDBHelper
import com.example.mapboss.group.MemList
import com.example.mapboss.order.OrderDBHelper
import com.example.mapboss.order.ProductInfo
import com.example.mapboss.userauth.UserDBHelper
import com.example.mapboss.userauth.UserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** The first write of each helper on a fresh install is read back, whichever opened maptimer.db first. */
    private fun firstWritesSurvive(order: List<String>) {
        // A name the when does not know is skipped, so that helper's write never happens and its
        // read below fails.
        for (helper in order) when (helper) {
            "map" -> MapDBHelper(context, null, null, 1).apply {
                insertMap(AllMapModel("0", "比奇", "蛇王", 60, 1, "", 1, "12"))
                insertOMap("12")
            }
            "user" -> UserDBHelper(context).insertUser(UserModel(7, "name", "nick", 2, "", "2030-01-01 00:00", 0))
            "order" -> OrderDBHelper(context).updateProductList(arrayOf(ProductInfo(1, "一个月", "10.00", "9.00")))
            "group" -> GroupDBHelper(context).saveMemListToLocal(arrayOf(MemList(7, "name", "nick")))
        }
        val maps = MapDBHelper(context, null, null, 1)
        // single() fails on zero or several rows, so each read proves exactly one row is stored.
        assertEquals("比奇", maps.readAllMaps().single().map_name)
        assertTrue(maps.checkMapOwner("12"))
        assertEquals(7, UserDBHelper(context).getUserInfo().user_id)
        assertEquals("9.00", OrderDBHelper(context).getProductList().single().discount_price)
        assertEquals(7, GroupDBHelper(context).getMemList().single().user_id)
    }

    @Test
    fun eachHelpersTablesExistWhenAnotherHelperCreatedTheFile() {
        firstWritesSurvive(listOf("order", "map", "group", "user"))
    }

    @Test
    fun eachHelpersTablesExistInTheOtherOrder() {
        firstWritesSurvive(listOf("group", "user", "map", "order"))
    }
}
