package com.calletro.eventbus

/**
 * Marks a one-argument method as an event receiver for SubscriberRegistry; an empty event takes
 * the type from the parameter's class.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe(val event: String = "")
