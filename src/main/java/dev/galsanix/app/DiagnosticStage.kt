/*
 * Stage names used as timing labels in the diagnostics report.
 */
package dev.galsanix.app

enum class DiagnosticStage {
    DECODE, FRAME, FRAME_LOCK, QUEUE_WAIT, TUN_WRITE,
    TUN_READ_WAIT, UPLOAD, UPLOAD_LOCK, SEAL, UDP_SEND,
}
