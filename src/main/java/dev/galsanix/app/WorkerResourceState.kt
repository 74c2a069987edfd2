/*
 * Under one lock, tracks the lifecycle, the single attached resource and whether that resource has
 * been marked ready. Calls are expected in this order: start, then attach, markReady and detach
 * for each resource, then stop. attach and markReady refuse outside RUNNING, and identity checks
 * make calls with a stale resource do nothing.
 */
package dev.galsanix.app

/** Owns resource/readiness transitions for a one-shot worker thread. */
internal class WorkerResourceState<Resource : Any> {
    private enum class Lifecycle { CREATED, RUNNING, CLOSED }

    /**
     * A null resource means nothing was removed. readinessChanged is true only when the removed
     * resource had been marked ready.
     */
    data class Removal<Resource : Any>(
        val resource: Resource?,
        val readinessChanged: Boolean
    )

    private var lifecycle = Lifecycle.CREATED
    private var resource: Resource? = null
    private var ready = false

    @Synchronized
    fun start() {
        check(lifecycle == Lifecycle.CREATED) { "Worker can only be started once" }
        lifecycle = Lifecycle.RUNNING
    }

    @Synchronized
    fun isRunning() = lifecycle == Lifecycle.RUNNING

    fun attach(candidate: Resource): Boolean = synchronized(this) {
        // Only one resource can be attached at a time, so a second attach fails until detach
        // clears the first.
        if (lifecycle != Lifecycle.RUNNING || resource != null) return false
        resource = candidate
        true
    }

    fun markReady(candidate: Resource): Boolean = synchronized(this) {
        if (lifecycle != Lifecycle.RUNNING || resource !== candidate || ready) {
            return false
        }
        ready = true
        true
    }

    @Synchronized
    fun current(): Resource? = if (lifecycle == Lifecycle.RUNNING) resource else null

    @Synchronized
    fun isCurrent(candidate: Resource) =
        lifecycle == Lifecycle.RUNNING && resource === candidate

    @Synchronized
    fun isReady() = lifecycle == Lifecycle.RUNNING && ready

    @Synchronized
    fun detach(candidate: Resource): Removal<Resource> {
        // This skips the lifecycle check. After stop the slot is already empty, so any detach
        // returns an empty Removal.
        if (resource !== candidate) return Removal(null, false)
        val readiness = ready
        resource = null
        ready = false
        return Removal(candidate, readiness)
    }

    @Synchronized
    fun stop(): Removal<Resource> {
        // A repeated stop returns an empty Removal, so the caller gets the resource back only
        // once.
        if (lifecycle == Lifecycle.CLOSED) return Removal(null, false)
        lifecycle = Lifecycle.CLOSED
        val removed = resource
        val readiness = ready
        resource = null
        ready = false
        return Removal(removed, readiness)
    }
}
