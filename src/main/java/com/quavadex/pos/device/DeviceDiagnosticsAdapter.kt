package com.quavadex.pos.device

import com.quavadex.pos.domain.DeviceCheckResult

interface DeviceDiagnosticsAdapter {
    fun runChecks(): List<DeviceCheckResult>
}
