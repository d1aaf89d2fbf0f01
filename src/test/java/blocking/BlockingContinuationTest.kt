/*
 * Checks that BlockingContinuation, used as the completion of a started coroutine, makes
 * awaitResult block the caller until the coroutine ends and rethrow its failure. start suspends
 * the coroutine straight away and resumes it 100 ms later from a new thread, so completion happens
 * on another thread.
 */
package blocking

import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BlockingContinuationTest {
    /** Starts [body] with the continuation; it suspends and is resumed with [outcome] on another thread. */
    private fun start(continuation: BlockingContinuation, outcome: Result<Unit>, body: () -> Unit) {
        val coroutine: suspend () -> Unit = {
            suspendCoroutine<Unit> { step ->
                thread { Thread.sleep(100); outcome.fold({ step.resume(it) }, { step.resumeWithException(it) }) }
            }
            body()
        }
        // The continuation becomes the coroutine's completion, so it receives body's outcome or
        // the resumed failure.
        coroutine.startCoroutine(continuation)
    }

    @Test
    fun awaitResultBlocksUntilTheCoroutineCompletes() {
        var finished = false
        val continuation = BlockingContinuation()
        start(continuation, Result.success(Unit)) { finished = true }
        continuation.awaitResult()
        // finished is set only on the resuming thread, so seeing it true shows that awaitResult
        // waited for body to run.
        assertTrue(finished)
    }

    @Test
    fun awaitResultRethrowsTheFailure() {
        val failure = IllegalStateException("failed")
        val continuation = BlockingContinuation()
        start(continuation, Result.failure(failure)) {}
        // resumeWithException throws at the suspension point, so body never runs, and the very
        // same exception instance has to come out of awaitResult.
        assertSame(failure, assertThrows(IllegalStateException::class.java) { continuation.awaitResult() })
    }
}
