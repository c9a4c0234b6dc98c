/*
 * Records one shift's pickup and online-order counts and its epoch-millisecond span.
 */
package com.quavadex.pos.device

data class ShiftSummary(
    val pickupVerifiedCount: Int,
    val onlineOrderProcessedCount: Int,
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long,
)
