/*
 * Groups one read-only view of an order's progress: the items verified by piece count, confirmed
 * by weight or out of stock, plus weigh results, print jobs and settlement.
 */
package com.quavadex.pos.flow

import com.quavadex.pos.domain.PosOrder
import com.quavadex.pos.domain.PrintJob
import com.quavadex.pos.domain.WeighResult
import com.quavadex.pos.domain.WeighSettlement

/**
 * Only outOfStockItemIds has a default, so callers may omit it, while order and settlement may be
 * null.
 */
data class PosFlowSnapshot(
    val order: PosOrder?,
    val verifiedPieceItemIds: Set<String>,
    val verifiedPieceCounts: Map<String, Int>,
    val confirmedWeightItemIds: Set<String>,
    val outOfStockItemIds: Set<String> = emptySet(),
    val currentPendingItemId: String?,
    val weighResults: List<WeighResult>,
    val printJobs: List<PrintJob>,
    val settlement: WeighSettlement?,
)
