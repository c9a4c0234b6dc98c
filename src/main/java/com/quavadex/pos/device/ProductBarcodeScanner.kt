package com.quavadex.pos.device

interface ProductBarcodeScanner {
    fun scan(): String
}
