package dev.galsanix.app

import java.util.concurrent.Executor

/** Runs native benchmarks on the worker executor and reports the outcome on the callback executor. */
class NativeBenchmarkRunner internal constructor(
    private val measure: (NativeBenchmarkConfig) -> NativeBenchmarkResult,
    private val worker: Executor,
    private val callbackExecutor: Executor,
) {
    fun run(
        config: NativeBenchmarkConfig,
        completed: (Result<NativeBenchmarkResult>) -> Unit,
    ) {
        worker.execute {
            val outcome = runCatching { measure(config) }
            callbackExecutor.execute { completed(outcome) }
        }
    }
}
