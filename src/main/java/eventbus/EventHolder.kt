/*
 * Carries one posted event and converts its payload on demand, keeping the event's source and type
 * name.
 */
package eventbus

class EventHolder<T>(val event: Event<T>)
{
    /**
     * One converter per holder, so repeated conversions reuse its caches.
     */
    private val converter = TypeConverter(event.value)

    fun rewrap(): Event<Any?> {
        return Event(converter.toNativeValue(), event.source, event.getEventType())
    }

    fun<R : Any> convertEvent(targetType: Class<R>): Event<R> {
        return Event(convertData(targetType), event.source, event.getEventType())
    }

    fun<R : Any> convertData(targetType: Class<R>): R {
        return converter.convert(targetType) as R
    }
}
