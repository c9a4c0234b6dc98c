/*
 * Device features that a deployment configuration can declare as supported.
 */
package com.quavadex.pos.device

enum class DeviceCapability {
    REAL_TIME_WEIGHT,
    STABLE_STATUS,
    ZERO,
    TARE,
    AI_RESULT,
    AI_TRAINING,
    LABEL_PRINT
}
