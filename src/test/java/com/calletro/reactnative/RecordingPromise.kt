package com.calletro.reactnative

import com.facebook.react.bridge.Promise

/** Records how a bridge method settled its promise, as JS sees it: the value, "code: message" or the error. */
class RecordingPromise : Promise {
    /**
     * Null both before settling and after resolve(null); settled tells them apart.
     */
    var value: Any? = null
    var settled = false
        private set

    override fun resolve(value: Any?) { this.value = value; settled = true }
    override fun reject(code: String, message: String) { value = "$code: $message"; settled = true }
    override fun reject(code: String, message: String, throwable: Throwable?) = reject(code, message)
    override fun reject(throwable: Throwable) { value = throwable; settled = true }
}

/** Calls a bridge method with a promise, as JS does: what the promise was settled with. */
fun settle(call: (Promise) -> Unit) = RecordingPromise().also(call).value
