/*
 * Banner states a connection can show, as chosen by connectionHeadline.
 */
package dev.galsanix.app

/** Connection-scoped banner state. */
enum class ConnectionHeadline {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    BLOCKED,
    ATTENTION,
    PAUSED,
}
