package com.quavadex.pos.domain

/**
 * 报价结果。
 *
 * - systemDeliveryType：判定后的系统内配送方式。
 * - gateway：本次使用的网关。
 * - quotes：参与比价的物流公司列表。
 * - huolalaRecommended：是否推荐货拉拉。
 * - recommendationForced：推荐是否为强制。
 * - wallet：跑腿钱包，可能为空。
 */
data class DeliveryQuoteResult(
  val systemDeliveryType: String,
  val gateway: String,
  val quotes: List<DeliveryQuote>,
  val huolalaRecommended: Boolean,
  val recommendationForced: Boolean,
  val wallet: ErrandWallet?,
)
