/*
 * Reprint outcome: a success flag, a list of printer strings and a message.
 */
package com.quavadex.pos.device

data class FeieReprintResult(
    val ok: Boolean,
    val printers: List<String>,
    val message: String
)
