package com.calletro.eventbus

/**
 * Names a payload class's event type in place of its class name (read by Event.getEventType).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class EventBusType(val name: String)
