/*
 * Pairs a new order number with the order it reissues and a message.
 */
package com.quavadex.pos.domain

data class ReissueResult(val orderNo: String, val reissueOf: String, val message: String)
