package com.quavadex.pos.device

/** Thrown when an AI operation needs an activated device. */
class AiActivationRequiredException(message: String) : IllegalStateException(message)
