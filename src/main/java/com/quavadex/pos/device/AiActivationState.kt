package com.quavadex.pos.device

/** Activation state of the AI recognition device. */
enum class AiActivationState { INACTIVE, ACTIVATED }
