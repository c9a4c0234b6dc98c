/*
 * Device identity fields returned by a successful bind; warehouseId defaults to empty.
 */
package com.quavadex.pos.device

data class DeviceBindingResult(
    val deviceId: Long,
    val deviceCode: String,
    val profileCode: String,
    val warehouseId: String = ""
)
