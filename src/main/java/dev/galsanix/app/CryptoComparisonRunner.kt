package dev.galsanix.app

import java.util.concurrent.Executor

/** Runs both cryptographic benchmarks on the worker executor. */
class CryptoComparisonRunner(
    private val worker: Executor,
    private val callbackExecutor: Executor,
) {
    /** Measures GalsaNix and GotaTun, then delivers the result on the callback executor. */
    fun run(
        config: NativeBenchmarkConfig,
        completed: (Result<CryptoComparisonResult>) -> Unit,
    ) {
        // Any exception or error from either benchmark becomes a failed Result, so completed still
        // receives an answer instead of the worker task dying.
        worker.execute {
            val result = runCatching {
                compareCrypto(
                    config = config,
                    galsaNix = { GalsaNixCryptoBenchmark.measure(it) },
                    gotatun = NativeWireGuardBenchmark::measure,
                )
            }
            // Posted from the worker, so completed waits until measurement finishes.
            callbackExecutor.execute { completed(result) }
        }
    }
}
