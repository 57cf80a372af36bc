/*
 * Immutable snapshot of viewer count, bitrates, frame counters and mode flags.
 */
package com.ralderio.app

data class StreamStats(
    val viewers: Int,
    val kbps: Int,
    val frames: Long,
    val dropped: Long,
    val turbo: Boolean,
    val targetKbps: Int,
    val degraded: Boolean,
)
