/*
 * Immutable data record for a single scale reading. Tare defaults to zero, so callers may pass
 * only the gross weight.
 */
package com.quavadex.pos.domain

data class WeightReading(
    val grossWeightGram: Long,
    val tareWeightGram: Long = 0L,
    val stable: Boolean,
    val readAtEpochMs: Long
)
