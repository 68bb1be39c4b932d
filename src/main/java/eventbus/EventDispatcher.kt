/*
 * Fans posted events out to registered receivers through one shared Rx stream. subscribe gives
 * each receiver its own filtered branch of that stream, observed on the receiver's scheduler. post
 * pushes into the emitter that the stream's source captured when it was first subscribed to.
 * Because of publish().refCount(), nothing reaches the emitter until at least one receiver is
 * subscribed. Until then, post finds the emitter null and drops the event.
 */
package eventbus

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable

class EventDispatcher
{
    // Set by bindEmitter each time the refCounted stream connects to its source.
    private var emitter: ObservableEmitter<EventHolder<Any>>? = null

    private val subscriptions = HashMap<EventReceiver, Disposable>()

    // The source runs only on the first subscription. After every subscription is disposed, the
    // next subscribe runs it again and rebinds the emitter.
    val stream: Observable<EventHolder<Any>> = Observable.create<EventHolder<Any>>({ e -> bindEmitter(this, e) }).publish().refCount()

    fun subscribe(receiver: EventReceiver, scheduler: Scheduler): Disposable {
        // Use monitor to guarantee exclusivity of updating the 'subscriptions' map
        synchronized(this) {
            // A receiver may hold only one subscription, so a second register throws instead of
            // delivering twice.
            if (subscriptions.containsKey(receiver)) {
                throw IllegalStateException("IEventReceiver is already registered")
            }

            // observeOn comes before filter, so both matches and handle run on the receiver's
            // scheduler, not on the posting thread.
            val subscription: Disposable = stream.observeOn(scheduler)
                    .filter({ m -> acceptsEvent(receiver, m) })
                    .subscribe({ m -> deliver(receiver, m) })

            subscriptions.put(receiver, subscription)

            return subscription
        }
    }

    fun unsubscribe(receiver: EventReceiver) {
        synchronized(this) {
            // Removing an unknown receiver throws. Disposing stops only this receiver's branch of
            // the stream.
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

    private fun bindEmitter(dispatcher: EventDispatcher, e: ObservableEmitter<EventHolder<Any>>) {
        dispatcher.emitter = e
    }

    fun post(event: Event<Any>) {
        try {
            // Every matching receiver gets the same EventHolder, so they share its cached
            // conversions.
            emitter?.onNext(EventHolder(event))
        } catch (e: Throwable) {
            // onError ends the shared stream for all current subscribers.
            emitter?.onError(e)
        }
    }
}
