/*
 * Shows a popup menu inflated from R.menu.mainmenu and anchored to the given view, answering each
 * known item with a short toast and using reflection to force item icons to show before the menu
 * is displayed.
 */
package com.example.mapboss

import android.content.Context
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast

class showPopMenu {
    fun showPopMenu(context: Context, view: View){
        val pop = PopupMenu(context, view)
        pop.inflate(R.menu.mainmenu)
        // The listener returns true only for the seven listed item ids; any other id returns
        // false, leaving the click unconsumed.
        pop.setOnMenuItemClickListener { item ->
            var handled = true
            when(item.itemId){
                R.id.action_mapsetting -> Toast.makeText(context, "item map setting", Toast.LENGTH_SHORT).show()
                R.id.action_timersetting -> Toast.makeText(context, "timer setting", Toast.LENGTH_SHORT).show()
                R.id.action_member -> Toast.makeText(context, "item member center", Toast.LENGTH_SHORT).show()
                R.id.action_upolice -> Toast.makeText(context, "user police", Toast.LENGTH_SHORT).show()
                R.id.action_usecurity -> Toast.makeText(context, "user security", Toast.LENGTH_SHORT).show()
                R.id.action_contactus -> Toast.makeText(context, "contact us", Toast.LENGTH_SHORT).show()
                R.id.action_helper -> Toast.makeText(context, "Help Center", Toast.LENGTH_SHORT).show()
                else -> handled = false
            }
            handled
        }
        try {
            // 通过反射强制菜单显示图标
            val field = PopupMenu::class.java.getDeclaredField("mPopup")
            field.isAccessible = true
            val mHelper = field[pop]
            // setForceShowIcon takes a primitive boolean, so the lookup must use javaPrimitiveType
            // rather than the boxed Boolean class.
            mHelper.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                .invoke(mHelper, true)
        } catch (t: Exception) {
            Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show()
        } finally {
            // Showing in finally means the menu still appears when the reflection throws, just
            // without forced icons.
            pop.show()
        }
    }
}
