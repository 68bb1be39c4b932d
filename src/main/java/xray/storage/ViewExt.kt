/*
 * Adds View helpers. One inflates a layout into a parent and runs an optional setup block on the
 * typed view before attaching it. The other shows a menu resource as a popup and passes clicked
 * items to a handler.
 */
package xray.storage

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import kotlin.reflect.KFunction1

fun <T: View> LayoutInflater.inflate(layoutId: Int, parent: ViewGroup, function: (T.() -> Unit)? = null): T {
    // attachToRoot is false, so setup runs before addView.
    val view = this.inflate(layoutId, parent, false)
    function?.invoke(view as T)
    parent.addView(view)
    return view as T
}

fun View.showPopupMenu(menuId: Int, handler: KFunction1<MenuItem, Boolean>) {
    val menu = PopupMenu(context, this)
    menu.menuInflater.inflate(menuId, menu.menu)
    menu.setOnMenuItemClickListener { item -> handler(item) }
    menu.show()
}
