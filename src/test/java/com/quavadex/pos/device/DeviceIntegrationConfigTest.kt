/*
 * Checks the validation RealSdkAdapters.configure applies to a DeviceIntegrationConfig: values are
 * trimmed with blanks becoming null, each deployment mode needs its own target and must not set
 * the other's, and required capabilities must all be declared. `refused` returns the
 * IllegalArgumentException message so its exact wording can be checked.
 */
package com.quavadex.pos.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules of DeviceIntegrationConfig.validate, through RealSdkAdapters.configure. */
class DeviceIntegrationConfigTest {
    private val caps = setOf(DeviceCapability.REAL_TIME_WEIGHT, DeviceCapability.TARE)

    private fun refused(config: DeviceIntegrationConfig, required: Set<DeviceCapability> = emptySet()): String =
        assertThrows(IllegalArgumentException::class.java) { RealSdkAdapters.configure(config, required) }.message!!

    @Test
    fun eachModeNeedsItsTargetAndNoOtherMissingCapabilitiesAreSortedAndValuesTrimmed() {
        // The blank networkEndpoint "  " becomes null, so it does not count as set for LOCAL_SDK.
        val local = DeviceIntegrationConfig(DeviceDeploymentMode.LOCAL_SDK, " hprt ", caps, localSdkIdentifier = " ScalesOS ", networkEndpoint = "  ")
        assertEquals(local.copy(integrationProfile = "hprt", localSdkIdentifier = "ScalesOS", networkEndpoint = null),
            RealSdkAdapters.configure(local, setOf(DeviceCapability.TARE)).config)
        // A blank identifier counts as missing.
        assertEquals("LOCAL_SDK requires localSdkIdentifier", refused(local.copy(localSdkIdentifier = " ")))
        assertEquals("LOCAL_SDK must not configure networkEndpoint", refused(local.copy(networkEndpoint = "http://scale")))

        val remote = DeviceIntegrationConfig(DeviceDeploymentMode.REMOTE_NETWORK, "hprt", caps, networkEndpoint = " http://scale ")
        assertEquals("http://scale", RealSdkAdapters.configure(remote, emptySet()).config.networkEndpoint)
        assertEquals("REMOTE_NETWORK requires networkEndpoint", refused(remote.copy(networkEndpoint = null)))
        assertEquals("REMOTE_NETWORK must not configure localSdkIdentifier", refused(remote.copy(localSdkIdentifier = "ScalesOS")))

        // ZERO, TARE and LABEL_PRINT are required while TARE and REAL_TIME_WEIGHT are declared;
        // the two missing ones are named sorted, joined by a bare comma.
        assertEquals("REMOTE_NETWORK missing required capabilities: LABEL_PRINT,ZERO",
            refused(remote, setOf(DeviceCapability.ZERO, DeviceCapability.TARE, DeviceCapability.LABEL_PRINT)))
        assertEquals("integrationProfile is required", refused(remote.copy(integrationProfile = " ")))
        assertEquals("declaredCapabilities must not be empty", refused(remote.copy(declaredCapabilities = emptySet())))
    }
}
