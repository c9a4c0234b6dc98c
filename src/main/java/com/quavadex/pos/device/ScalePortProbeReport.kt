/*
 * Probe result: the port found, or null, plus the attempts made.
 */
package com.quavadex.pos.device

data class ScalePortProbeReport(val foundPort: String?, val attempted: List<ScalePortAttempt>)
