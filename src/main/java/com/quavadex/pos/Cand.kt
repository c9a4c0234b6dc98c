package com.quavadex.pos

import com.quavadex.pos.domain.FulfillmentOrderSummary

// A candidate order together with its distance in km.
internal data class Cand(
    val order: FulfillmentOrderSummary,
    val distKm: Double,
)
