/*
 * Checks an integration config and wraps a normalized copy. The profile must be non-blank and
 * capabilities non-empty. Only the connection field matching the deployment mode may be set, and
 * every required capability must be declared.
 */
package com.quavadex.pos.device

data class DeviceIntegrationConfig(
    val deploymentMode: DeviceDeploymentMode,
    val integrationProfile: String,
    val declaredCapabilities: Set<DeviceCapability>,
    val localSdkIdentifier: String? = null,
    val networkEndpoint: String? = null,
)

fun DeviceIntegrationConfig.validate(
    requiredCapabilities: Set<DeviceCapability> = emptySet(),
): ConfiguredDeviceIntegration {
    val normalizedProfile = integrationProfile.trim()
    require(normalizedProfile.isNotEmpty()) { "integrationProfile is required" }
    require(declaredCapabilities.isNotEmpty()) { "declaredCapabilities must not be empty" }
    /**
     * Each mode forbids the other mode's field, so a config carrying both an SDK identifier and an
     * endpoint fails in either mode.
     */
    when (deploymentMode) {
        DeviceDeploymentMode.LOCAL_SDK -> {
            require(!localSdkIdentifier.isNullOrBlank()) {
                "LOCAL_SDK requires localSdkIdentifier"
            }
            require(networkEndpoint.isNullOrBlank()) {
                "LOCAL_SDK must not configure networkEndpoint"
            }
        }
        DeviceDeploymentMode.REMOTE_NETWORK -> {
            require(!networkEndpoint.isNullOrBlank()) {
                "REMOTE_NETWORK requires networkEndpoint"
            }
            require(localSdkIdentifier.isNullOrBlank()) {
                "REMOTE_NETWORK must not configure localSdkIdentifier"
            }
        }
    }
    /**
     * Set difference: requiring {A, B} with only {A} declared leaves {B}, and the message lists
     * the missing names sorted and comma-joined.
     */
    val missing = requiredCapabilities - declaredCapabilities
    require(missing.isEmpty()) {
        "${deploymentMode.name} missing required capabilities: ${missing.map { it.name }.sorted().joinToString(",")}"
    }
    /**
     * Blank optional fields become null in the copy, and trimmed values replace the originals.
     */
    return ConfiguredDeviceIntegration(
        copy(
            integrationProfile = normalizedProfile,
            localSdkIdentifier = localSdkIdentifier?.trim()?.takeIf { it.isNotEmpty() },
            networkEndpoint = networkEndpoint?.trim()?.takeIf { it.isNotEmpty() },
        ),
    )
}
