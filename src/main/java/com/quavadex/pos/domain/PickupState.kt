/*
 * String constants for the pickup states that PickupOrderPreview compares against.
 */
package com.quavadex.pos.domain

object PickupState {
    const val READY = "READY"
    const val COMPLETED = "COMPLETED"
    const val UNAVAILABLE = "UNAVAILABLE"
}
