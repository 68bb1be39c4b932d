/*
 * Callback for a finished task: either success, or failure with its throwable.
 */
package loader

interface CompletionListener {
    fun onComplete()

    fun onError(e: Throwable)
}
