/*
 * Owns one native engine handle, created in the constructor and released by close. Each method
 * locks on the session, so an operation in withHandle never overlaps with destroy.
 */
package dev.galsanix.app

internal class NativePacketSession(tunFd: Int, key: ByteArray, proposal: Long) : AutoCloseable {
    private var handle = NativePacketBridge.create(tunFd, key, proposal)

    @Synchronized
    fun <T> withHandle(operation: (Long) -> T): T {
        val current = handle
        check(current != 0L) { "Native engine is closed" }
        return operation(current)
    }

    @Synchronized
    fun cancel() {
        if (handle != 0L) NativePacketBridge.cancel(handle)
    }

    @Synchronized
    override fun close() {
        val current = handle
        if (current != 0L) {
            // Zeroing the handle before destroy makes repeated close calls, and later cancel or
            // withHandle calls, see the closed state.
            handle = 0
            NativePacketBridge.destroy(current)
        }
    }
}
