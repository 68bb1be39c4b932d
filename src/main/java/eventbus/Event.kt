/*
 * Wraps a payload with its source and a type name, which is taken from the caller when given and
 * otherwise derived from the payload's class.
 */
package eventbus

import com.calletro.eventbus.EventBusType

class Event<T> constructor(val value: T,
                           val source: String,
                           eventType: String? = null)
{
    /**
     * An explicit eventType always wins. Without one, a non-null value is named from its runtime
     * class, and a null value throws.
     */
    private val eventType = eventType ?: if (value != null) {
        getEventType(value.javaClass)
    } else {
        throw IllegalArgumentException("Event name must be provided for Null events")
    }

    fun getEventType(): String {
        return eventType
    }

    override fun toString(): String {
        return "${eventType} from ${source}"
    }

    companion object
    {
        @JvmStatic
        fun getEventType(clz: Class<*>): String
        {
            val ev = clz.getAnnotation(EventBusType::class.java)
            // A class with no @EventBusType falls back to its fully qualified name, such as
            // a.b.Foo.
            return if (ev == null) { clz.name } else { ev.name }
        }
    }
}
