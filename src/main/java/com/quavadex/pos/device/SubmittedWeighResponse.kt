/*
 * Accepted and duplicate weigh event IDs plus a backend message; settlement defaults to null.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.WeighSettlement

data class SubmittedWeighResponse(
    val acceptedEventIds: List<String>,
    val duplicateEventIds: List<String>,
    val backendMessage: String,
    val settlement: WeighSettlement? = null,
)
