/*
 * Checks a device integration config against the required capabilities. Capabilities without a
 * real SDK end in UnsupportedOperationException, and the Nothing return type lets unavailable
 * close any expression.
 */
package com.quavadex.pos.device

object RealSdkAdapters {
    fun configure(
        config: DeviceIntegrationConfig,
        requiredCapabilities: Set<DeviceCapability>,
    ): ConfiguredDeviceIntegration = config.validate(requiredCapabilities)

    fun unavailable(capability: String): Nothing =
        throw UnsupportedOperationException(
            "$capability real SDK is not integrated. Hardware model, protocol/SDK and demo device are required.",
        )
}
