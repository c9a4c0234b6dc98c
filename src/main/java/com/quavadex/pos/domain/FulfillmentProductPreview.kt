/*
 * A product's name and nullable image URL, shown in order previews.
 */
package com.quavadex.pos.domain

data class FulfillmentProductPreview(
    val name: String,
    val imageUrl: String?
)
