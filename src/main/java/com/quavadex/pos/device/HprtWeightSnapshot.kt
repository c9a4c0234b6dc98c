/*
 * Holds one scale reading in whole grams, along with its stability flag.
 */
package com.quavadex.pos.device

data class HprtWeightSnapshot(
    val grossWeightGram: Long,
    val tareWeightGram: Long,
    val netWeightGram: Long,
    val stable: Boolean,
)
