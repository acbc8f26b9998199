// Stand-in for the util library's task executor, which is not served: the block starts on BG (or
// the dispatcher given to runOn) at once, or after a delay counted on the main looper; the
// onResponse/onError callbacks run on the main looper.
package tv.athena.util.taskexecutor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class CoroutinesTask<T>(private val block: () -> T) {
    private var onResponse: ((T) -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null
    private var dispatcher: CoroutineDispatcher = BG

    fun onResponse(callback: (T) -> Unit) = apply { onResponse = callback }
    fun onError(callback: (Throwable) -> Unit) = apply { onError = callback }
    fun runOn(dispatcher: CoroutineDispatcher) = apply { this.dispatcher = dispatcher }
    fun run() = runDelay(0)

    fun runDelay(delayMillis: Long) {
        MainScope().launch(start = CoroutineStart.UNDISPATCHED) {
            delay(delayMillis)
            val outcome = withContext(dispatcher) { runCatching(block) }
            yield() // the callbacks come on a later turn of the main looper, even after a quick block
            outcome.onSuccess { onResponse?.invoke(it) }.onFailure { onError?.invoke(it) }
        }
    }

    companion object {
        val BG: CoroutineDispatcher = Dispatchers.IO
    }
}

fun <T> heavy(block: () -> T) = CoroutinesTask(block)
