/*
 * Declares the JNI entry points of the native packet engine, and the library loads the first time
 * the object is used. create returns a handle that every other call takes, until destroy releases
 * it.
 */
package dev.galsanix.app

internal object NativePacketBridge {
    init {
        System.loadLibrary("galsanix_native")
    }

    external fun create(tunFd: Int, key: ByteArray, proposal: Long): Long
    external fun destroy(handle: Long)
    external fun setPath(handle: Long, path: Int, socketFd: Int, upstream: Int, downstream: Int)
    external fun updateCapacity(handle: Long, path: Int, upstream: Int, downstream: Int)
    external fun snapshot(handle: Long): LongArray
    external fun sendControl(handle: Long, session: Long, request: Long, payload: ByteArray)
    external fun events(handle: Long): Array<ByteArray>
    external fun cancel(handle: Long)
}
