package com.quavadex.pos.domain

/** 设备能力清单项。 */
data class DeviceCatalogEntry(
  val capability: String,
  val state: DeviceIntegrationState,
  val note: String,
)
