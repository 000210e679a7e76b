package futures

import java.util.concurrent.CompletableFuture

/** Starts a load that completes the given [FutureCompleter]. */
interface DataResult {
    fun startLoad(completer: FutureCompleter): Any
}

/** Completed once with the loaded value or its failure; a caller waits on it with [get]. */
class FutureCompleter : CompletableFuture<Any?>()
