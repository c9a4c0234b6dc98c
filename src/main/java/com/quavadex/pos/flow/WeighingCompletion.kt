/*
 * Carries the outcome of finished weighing: backend message, settlement and label jobs.
 */
package com.quavadex.pos.flow

import com.quavadex.pos.domain.PrintJob
import com.quavadex.pos.domain.WeighSettlement

/**
 * No field is nullable, unlike the snapshot's settlement.
 */
data class WeighingCompletion(
    val backendMessage: String,
    val settlement: WeighSettlement,
    val labelJobs: List<PrintJob>,
)
