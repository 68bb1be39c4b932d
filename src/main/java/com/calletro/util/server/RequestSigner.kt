package com.calletro.util.server

/**
 * Turns the params of a request to `path` into the params to send, signature included.
 */
interface RequestSigner {
    /**
     * The result becomes the request's entire query.
     */
    fun signParams(path: String, params: Map<String, String>): Map<String, String>
}
