/*
 * Single-method interface that runs device checks and returns their results as a list.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.DeviceCheckResult

fun interface DeviceDiagnosticsAdapter {
    fun runChecks(): List<DeviceCheckResult>
}
