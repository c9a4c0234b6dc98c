/*
 * Pairs a success flag with a message from reviewing a cancel request.
 */
package com.quavadex.pos.domain

data class CancelRequestReviewResult(
    val success: Boolean,
    val message: String,
)
