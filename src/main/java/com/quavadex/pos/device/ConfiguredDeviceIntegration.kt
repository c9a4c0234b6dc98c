/*
 * Checks device features against the config's declared capabilities and throws with the deployment
 * mode named in the message.
 */
package com.quavadex.pos.device

class ConfiguredDeviceIntegration(
    val config: DeviceIntegrationConfig
) {
    fun requireCapability(capability: DeviceCapability) {
        require(capability in config.declaredCapabilities) {
            "${config.deploymentMode} missing required capability: ${capability.name}"
        }
    }

    /**
     * Always throws: IllegalArgumentException when the capability is undeclared, otherwise
     * UnsupportedOperationException.
     */
    fun unavailable(capability: DeviceCapability): Nothing {
        requireCapability(capability)
        throw UnsupportedOperationException(
            "${config.deploymentMode} capability ${capability.name} is declared but has no verified adapter implementation."
        )
    }
}
