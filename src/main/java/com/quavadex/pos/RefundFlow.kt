package com.quavadex.pos

// PLACEHOLDER until the orders board's refund flow (issue 6) is written.
/** 退款：先预览可退金额，再整单或按商品退款；完成后调用 [done]。 */
internal fun MainActivity.startRefund(orderId: String, done: () -> Unit = {}): Unit = TODO()
