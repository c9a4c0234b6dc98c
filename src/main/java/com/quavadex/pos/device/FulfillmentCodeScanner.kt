/*
 * Single-method scanner whose scan returns a code string or null.
 */
package com.quavadex.pos.device

fun interface FulfillmentCodeScanner {
    fun scan(): String?
}
