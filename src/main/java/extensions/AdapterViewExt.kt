package extensions

import android.view.View
import android.widget.AdapterView

/**
 * Runs [block] with the position of each item selected.
 */
fun AdapterView<*>.onItemSelected(block: (position: Int) -> Unit) {
    // Replaces any listener already set; a loss of selection runs nothing.
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = block(position)

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
