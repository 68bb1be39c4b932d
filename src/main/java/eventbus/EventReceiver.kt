/*
 * An event matches when its type name equals type and source is empty or equal.
 */
package eventbus

abstract class EventReceiver(val type: String,
                             val source: String)
{
    fun matches(event: Event<*>): Boolean {
        return this.type == event.getEventType() && (source.isNullOrEmpty() || source == event.source)
    }
    
    abstract fun handle(eventHolder: EventHolder<*>)
}
