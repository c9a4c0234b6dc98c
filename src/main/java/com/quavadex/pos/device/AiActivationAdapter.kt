/*
 * Both calls return the resulting activation state; activate takes an activation code.
 */
package com.quavadex.pos.device

/** Reads and changes the activation state of the AI recognition device. */
interface AiActivationAdapter {
    fun state(): AiActivationState
    fun activate(activationCode: String): AiActivationState
}
