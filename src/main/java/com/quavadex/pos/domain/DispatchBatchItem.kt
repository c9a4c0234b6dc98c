package com.quavadex.pos.domain

/** Result for a single order in a dispatch batch run. */
data class DispatchBatchItem(
  val orderId: String,
  val orderNo: String,
  val ok: Boolean = false,
  val carrier: String? = null,
  val feeCent: Long = 0,
  val supplierOrderId: String? = null,
  val error: String? = null,
)
