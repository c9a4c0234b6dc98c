package com.quavadex.pos.domain

/**
 * 设备对接状态：仅 Mock / 真实 SDK 未接入 / 真实 SDK 代码就绪、待真机联调。
 */
enum class DeviceIntegrationState { MOCK_READY, REAL_SDK_NOT_CONNECTED, REAL_SDK_CODE_READY_AWAITING_DEVICE }
