/*
 * Takes no input; as a fun interface, it can be implemented by a lambda.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AiCandidate

/** Recognizes the item on the scale and returns the mapped candidates. */
fun interface AiRecognitionAdapter {
    fun recognize(): List<AiCandidate>
}
