/*
 * Three delivery options that carry no data beyond their names and order.
 */
package com.quavadex.pos.domain

enum class DeliveryMethod {
    NORMAL,
    FAST,
    HUOLALA
}
