/*
 * Single-method contract that returns one scanned product barcode as text.
 */
package com.quavadex.pos.device

fun interface ProductBarcodeScanner {
    fun scan(): String
}
