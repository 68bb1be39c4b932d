package eventbus

import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.IdentityHashMap

class SubscriberRegistry(private val bus: EventBus)
{
    private val subscriptions = IdentityHashMap<Any, MutableMap<ObjectSubscriptionKey, List<EventReceiver>>>()

    data class ObjectSubscriptionKey(val source: String, val broker: String)
    {
    }

    fun subscribeObject(obj: Any,
                        source: String = EventBus.sourceAny,
                        broker: String = EventBus.brokerDefault,
                        scheduler: Scheduler = AndroidSchedulers.mainThread())
    {
        synchronized(subscriptions)
        {
            // The map is keyed by object identity, so two equal objects keep separate entries.
            val objectSubscriptions = subscriptions.getOrPut(obj, { mutableMapOf<ObjectSubscriptionKey, List<EventReceiver>>() })

            val key = ObjectSubscriptionKey(source, broker)
            // One registration per source and broker pair; the same object may still subscribe
            // under other pairs.
            if (objectSubscriptions.containsKey(key))
            {
                throw IllegalStateException("Object is already subscribed to this source and broker");
            }

            val registeredReceivers = mutableListOf<EventReceiver>()
            // Collect @Subscribe methods of the class and all its superclasses
            var clz: Class<*> = obj.javaClass
            // Methods declared on Any are never scanned; an overridden @Subscribe method is taken
            // once, from the most derived class, since invoking it dispatches there anyway.
            val signatures = mutableSetOf<List<Any>>()
            while (clz != Any::class.java)
            {
                val receivers = clz.declaredMethods.filter { it.isAnnotationPresent(Subscribe::class.java) && signatures.add(listOf(it.name, it.parameterTypes.toList())) }
                                                      .map { createReceiver(obj, source, it) }
                registeredReceivers.addAll(receivers)
                // Walking superclasses stops at Any, which every class reaches, so the loop ends.
                clz = clz.superclass
            }

            // Receivers are stored only after all bus subscriptions succeed, so a throw from
            // createReceiver leaves nothing registered under this key.
            registeredReceivers.forEach { this.bus.subscribe(it, broker, scheduler)  }
            objectSubscriptions.put(key, registeredReceivers)
        }
    }

    fun unsubscribeObject(obj: Any,
                          source: String = EventBus.sourceAny,
                          broker: String = EventBus.brokerDefault)
    {
        synchronized(subscriptions)
        {
            val objectSubscriptions = subscriptions.get(obj) ?: throw IllegalStateException("Object is not registered as receiver")
            val key = ObjectSubscriptionKey(source, broker)
            val receivers = objectSubscriptions.remove(key) ?: throw IllegalStateException("Object is not registered as receiver for $key")
            receivers.forEach { this.bus.unsubscribe(it, broker) }
            // Dropping the empty inner map keeps the registry from holding a reference to the
            // object after its last unsubscribe.
            if (objectSubscriptions.isEmpty())
            {
                subscriptions.remove(obj)
            }
        }
    }

    private fun createReceiver(obj: Any, source: String, method: Method) : EventReceiver
    {
        val argCount = method.parameterTypes.size
        if (argCount != 1)
        {
            throw IllegalArgumentException("Receiver method should have exactly one argument")
        }

        val subscribe = method.getAnnotation(Subscribe::class.java)!!
        val paramType = method.parameterTypes[0]
        var eventType = subscribe.event
        // An explicit event name on @Subscribe wins; otherwise the parameter class (or its
        // @EventBusType name) is the type, and for an Event<Foo> parameter it is Foo's.
        if (eventType.isNullOrEmpty()) {
            eventType = Event.getEventType(paramType)
        }

        // Event parameters get the whole converted event; any other parameter gets only the
        // converted payload.
        if (Event::class.java.isAssignableFrom(paramType))
        {
            val eventClass = resolveEventClass(method)
            if (subscribe.event.isEmpty()) eventType = Event.getEventType(eventClass as Class<*>)
            return ParameterizedReceiver(method, obj, eventClass, eventType, source)
        }

        return DirectReceiver(method, obj, paramType, eventType, source)
    }

    private fun resolveEventClass(method: Method): Type {
        val paramType = method.genericParameterTypes[0]
        if (paramType is ParameterizedType) {
            // For a parameter declared as Event<Foo>, Foo is taken as the payload class.
            return paramType.actualTypeArguments[0]
        } else {
            throw IllegalArgumentException("Event class for receiver method ${method.name} must be parametrized")
        }
    }

    private class ParameterizedReceiver(private val method: Method,
                                        private val target: Any,
                                        private val eventClass: Type,
                                        eventType: String,
                                        source: String) : EventReceiver(eventType, source)
    {
        override fun handle(eventHolder: EventHolder<*>) {
            // This cast throws if the type argument is itself generic or a wildcard, such as
            // Event<List<Foo>>.
            val event = eventHolder.convertEvent(eventClass as Class<*>)
            method.invoke(target, event)
        }
    }

    private class DirectReceiver(private val method: Method,
                                 private val target: Any,
                                 private val targetType: Class<*>,
                                 eventType: String,
                                 source: String) : EventReceiver(eventType, source)
    {
        override fun handle(eventHolder: EventHolder<*>) {
            val value = eventHolder.convertData(targetType)
            method.invoke(target, value)
        }
    }
}
