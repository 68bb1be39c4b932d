package eventbus

import d9.h_2
import d9.i_2
import d9.m_2
import g9.b_2

class EventDispatcher
{
    private var emitter: i_2<EventHolder<Any>>? = null

    private val subscriptions = HashMap<EventReceiver, b_2>()

    // The shared stream captures the emitter when first subscribed; until then post drops events.
    val stream: h_2<EventHolder<Any>> = h_2.c<EventHolder<Any>>({ e -> bindEmitter(this, e) }).i().o()

    fun subscribe(receiver: EventReceiver, scheduler: m_2): b_2 {
        // Use monitor to guarantee exclusivity of updating the 'subscriptions' map
        synchronized(this) {
            // Receivers are keyed by identity since EventReceiver does not override equals.
            if (subscriptions.containsKey(receiver)) {
                throw IllegalStateException("IEventReceiver is already registered")
            }

            // Filtering runs on the given scheduler, so matching and delivery both happen off the
            // posting thread.
            val subscription: b_2 = stream.g(scheduler)
                    .d({ m -> acceptsEvent(receiver, m) })
                    .j({ m -> deliver(receiver, m) })

            subscriptions.put(receiver, subscription)

            return subscription
        }
    }

    fun unsubscribe(receiver: EventReceiver) {
        synchronized(this) {
            val disposable = subscriptions.remove(receiver) ?: throw IllegalStateException("IEventReceiver is not registered")
            disposable.dispose()
        }
    }

    private fun acceptsEvent(receiver: EventReceiver, holder: EventHolder<Any>): Boolean {
        return receiver.matches(holder.event)
    }

    private fun deliver(receiver: EventReceiver, holder: EventHolder<Any>) {
        receiver.handle(holder)
    }

    private fun bindEmitter(dispatcher: EventDispatcher, e: i_2<EventHolder<Any>>) {
        dispatcher.emitter = e
    }

    fun post(event: Event2<Any>) {
        try {
            // Passing a throwable to the emitter's error path terminates the shared stream for
            // every receiver.
            emitter?.a(EventHolder(event))
        } catch (e: Throwable) {
            emitter?.b(e)
        }
    }
}
