package com.quavadex.pos.domain

/** 设备能力自检结论。 */
data class DeviceCheckResult(
  val capability: String,
  val status: DeviceCheckStatus,
  val message: String,
)
