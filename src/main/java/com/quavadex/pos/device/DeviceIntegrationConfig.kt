package com.quavadex.pos.device

/**
 * Nothing is checked when this is built. Call validate() to get a ConfiguredDeviceIntegration.
 */
data class DeviceIntegrationConfig(
    val deploymentMode: DeviceDeploymentMode,
    val integrationProfile: String,
    val declaredCapabilities: Set<DeviceCapability>,
    val localSdkIdentifier: String? = null,
    val networkEndpoint: String? = null,
)
