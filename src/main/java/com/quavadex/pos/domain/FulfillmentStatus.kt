/*
 * Fulfillment stages listed from PENDING through READY_TO_DISPATCH, plus EXCEPTION.
 */
package com.quavadex.pos.domain

enum class FulfillmentStatus {
    PENDING,
    SCANNED,
    WEIGHING,
    PRINTING,
    READY_TO_DISPATCH,
    EXCEPTION
}
