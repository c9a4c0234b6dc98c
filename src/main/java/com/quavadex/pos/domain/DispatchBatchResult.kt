package com.quavadex.pos.domain

/** Aggregate result of a batch dispatch run. */
data class DispatchBatchResult(
  val okCount: Long = 0,
  val failCount: Long = 0,
  val results: List<DispatchBatchItem> = emptyList(),
)
