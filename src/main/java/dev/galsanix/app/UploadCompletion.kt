package dev.galsanix.app

/** Reports one upload result: as soon as any path succeeds, or once every path has failed. */
internal class UploadCompletion(
    paths: Int,
    private val completed: (Boolean) -> Unit
) {
    private var remaining = paths
    private var reported = false

    init {
        require(paths > 0)
    }

    fun pathCompleted(sent: Boolean) {
        val shouldReport = synchronized(this) {
            check(remaining > 0) { "Path completed twice" }
            remaining -= 1
            // A failure stays silent while other paths are still pending, and nothing is reported
            // after the first report.
            if (reported || (!sent && remaining != 0)) {
                null
            } else {
                reported = true
                sent
            }
        }
        // The callback runs outside the lock, so a slow or re-entrant callback cannot hold up
        // other paths.
        shouldReport?.let(completed)
    }
}
