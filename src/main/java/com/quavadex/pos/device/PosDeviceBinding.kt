package com.quavadex.pos.device

/** Device identity and its warehouse binding. */
data class PosDeviceBinding(
    val credential: String,
    val deviceCode: String,
    val serialNumber: String,
    val warehouseId: String = "",
    val warehouseName: String = ""
)
