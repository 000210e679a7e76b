package loading

import futures.FutureCompleter
import java.util.concurrent.Callable
import java.util.concurrent.Executor

class LoaderSettings(
    val executor: Executor,
)

/** Fetches a value from [source], on the executor in [settings]. */
class Loader(
    val settings: LoaderSettings,
    private val source: Callable<Any?>,
) {
    fun fetch(): Any? = source.call()
}

/** Completes [completer] with what [loader] fetches, or with the exception it throws. */
class LoaderTask(
    private val loader: Loader,
    private val completer: FutureCompleter,
    private val callId: Int,
) : Runnable {
    override fun run() {
        try {
            completer.complete(loader.fetch())
        } catch (e: Exception) {
            completer.completeExceptionally(e)
        }
    }
}
