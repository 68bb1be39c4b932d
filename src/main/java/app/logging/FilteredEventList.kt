/*
 * Republishes an observed event list after dropping a leading count of entries and keeping those
 * that pass a filter. Each setter writes into the shared filterState and recomputes at once, and
 * each change to originalList recomputes through onChanged.
 */
package app.logging

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.calletro.xray.core.Event
import com.calletro.xray.core.LogLevel

class FilteredEventList(
    owner: LifecycleOwner,
    val originalList: LiveData<List<Event>>,
    initialState: FilteredListState? = null
) : MutableLiveData<List<Event>>(), Observer<List<Event>> {

    data class Filter(
        var subsystem: String = "",
        var category: String = "",
        var level: LogLevel = LogLevel.verbose
    ) {
        /**
         * An event passes when its level reaches the threshold; a blank subsystem or category
         * matches anything, otherwise a case-insensitive substring must appear.
         */
        fun matches(event: Event) =
            event.level >= level.level &&
                    (subsystem.isBlank() or event.subsystem.contains(subsystem, ignoreCase = true)) &&
                    (category.isBlank() or event.category.contains(category, ignoreCase = true))
    }

    data class FilteredListState(
        val filter: Filter = Filter(),
        var skip: Int = 0
    )

    val filterState = initialState?: FilteredListState()

    init {
        /**
         * This runs before observing starts, so originalList must already hold a value or the
         * assertion throws.
         */
        applyFilter()
        originalList.observe(owner, this)
    }

    var subsystem: String
        get() = filterState.filter.subsystem
        set(value) {
            filterState.filter.subsystem = value
            applyFilter()
        }

    var category: String
        get() = filterState.filter.category
        set(value) {
            filterState.filter.category = value
            applyFilter()
        }

    var level
        get() = filterState.filter.level
        set(value) {
            filterState.filter.level = value
            applyFilter()
        }

    var skip: Int
        get() = filterState.skip
        set(value) {
            filterState.skip = value
            applyFilter()
        }

    private fun applyFilter() {
        // Skip counts unfiltered positions: skip 3 over five events filters only events 4 and 5.
        value = originalList.value!!.drop(skip).filter { filterState.filter.matches(it) }
    }

    override fun onChanged(newList: List<Event>?) = applyFilter()

    fun skipToEnd() {
        // This empties the result until originalList grows past its current size.
        skip = originalList.value!!.size
    }
}
