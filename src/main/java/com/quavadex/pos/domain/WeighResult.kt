/*
 * Immutable data record for one weighing of an order item, linked to a device event and carrying
 * gross, tare and net weights, the tare source and a stability flag. The three recognition fields
 * default to null, so callers may omit them.
 */
package com.quavadex.pos.domain

data class WeighResult(
    val orderItemId: String,
    val deviceEventId: String,
    val sourceType: String,
    val grossWeightGram: Long,
    val tareWeightGram: Long,
    val netWeightGram: Long,
    val tareSource: TareSource,
    val stable: Boolean,
    val weighedAtEpochMs: Long,
    val recognizedProductId: String? = null,
    val aiConfidence: Double? = null,
    val aiModelVersion: String? = null
)
