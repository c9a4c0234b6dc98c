/*
 * Says whether device features run through a local SDK or over the network.
 */
package com.quavadex.pos.device

enum class DeviceDeploymentMode { LOCAL_SDK, REMOTE_NETWORK }
