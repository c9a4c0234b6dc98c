/*
 * One port tried while probing for the scale, with its outcome text.
 */
package com.quavadex.pos.device

data class ScalePortAttempt(val port: String, val outcome: String)
