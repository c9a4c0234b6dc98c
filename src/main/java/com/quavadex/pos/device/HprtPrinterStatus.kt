/*
 * Maps printer status codes to messages and check levels; code 0 means ready and has no message.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.DeviceCheckStatus

object HprtPrinterStatus {
    fun message(code: Int): String? {
        if (code == 0) return null
        // Codes outside 1 to 8 still produce a message that names the code, so every nonzero code
        // is treated as an error by callers of message.
        return messages[code] ?: "未知状态码 $code"
    }

    fun checkStatus(code: Int): DeviceCheckStatus = when (code) {
        0 -> DeviceCheckStatus.PASS
        2, 6 -> DeviceCheckStatus.WARNING
        else -> DeviceCheckStatus.FAIL
    }

    private val messages = mapOf(
        1 to "缺纸",
        2 to "标签未取走",
        3 to "打印机开盖",
        4 to "打印头高温",
        5 to "标签定位异常",
        6 to "打印机忙",
        7 to "未知异常",
        8 to "写入错误或异常开盖",
    )
}
