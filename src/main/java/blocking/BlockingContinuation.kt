/*
 * Lets a plain thread wait for a coroutine that has this object as its continuation. resumeWith
 * stores the outcome and wakes all waiting threads under this object's monitor. awaitResult blocks
 * until an outcome is set, then returns or rethrows the failure.
 */
package blocking

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class BlockingContinuation : Continuation<Unit> {
    var result: Result<Unit>? = null

    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    override fun resumeWith(result: Result<Unit>) {
        synchronized(this) {
            this.result = result
            (this as Object).notifyAll()
        }
    }

    @Throws(InterruptedException::class)
    fun awaitResult(): Unit {
        synchronized(this) {
            // The loop guards against spurious wakeups, and if resumeWith has already run it
            // returns at once without waiting.
            while (result == null) {
                (this as Object).wait()
            }
            return result!!.getOrThrow()
        }
    }
}
