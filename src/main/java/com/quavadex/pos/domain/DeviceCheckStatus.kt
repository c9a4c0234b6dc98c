/*
 * Three-level outcome of a device capability self-check, carried in DeviceCheckResult.status.
 */
package com.quavadex.pos.domain

enum class DeviceCheckStatus { PASS, WARNING, FAIL }
