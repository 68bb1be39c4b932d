package com.calletro.util.exception

/**
 * Extends Exception, so Java code must catch or declare it.
 */
open class APException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    Exception(message, cause) {

    /**
     * A request failed or the server answered with an error status.
     */
    class APConnectionException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
        APException(message, cause)
}
