package eventbus

import com.calletro.eventbus.EventBusType

class Event2<T> constructor(val value: T,
                            val source: String,
                            eventType: String? = null)
{
    /**
     * The type is resolved once at construction, so a null value with no explicit type fails here
     * rather than at dispatch.
     */
    private val eventType2 = eventType ?: if (value != null) {
        getEventType(value.javaClass)
    } else {
        throw IllegalArgumentException("Event name must be provided for Null events")
    }

    fun getEventType(): String {
        return eventType2
    }

    override fun toString(): String {
        return "${eventType2} from ${source}"
    }

    companion object
    {
        @JvmStatic
        fun getEventType(clz: Class<*>): String
        {
            val ev = clz.getAnnotation(EventBusType::class.java)
            // An @EventBusType name overrides the class's fully qualified name, letting
            // differently named classes share one event type.
            val name = if (ev == null) { clz.name } else { ev.name }
            return name
        }
    }
}
