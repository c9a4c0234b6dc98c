/*
 * Lets result code 1 through and throws IllegalStateException for any other scale code, with a
 * Chinese message naming the operation.
 */
package com.quavadex.pos.device

object HprtScaleErrors {
    private val messages = mapOf(
        0x8000 to "命令数据不合法",
        0x8100 to "重量不稳定",
        0x8200 to "AD 值溢出",
        0x8300 to "当前处于去皮模式",
        0x8400 to "未完成开机归零",
        0x8500 to "当前处于预置去皮模式",
        0x8600 to "防作弊未开启",
        0xFE00 to "错误命令",
    )

    fun requireSuccess(operation: String, resultCode: Int) {
        if (resultCode == 1) return
        // Unlisted codes print as uppercase hex, for example 255 gives 0xFF.
        val message = messages[resultCode] ?: "未知错误码 0x${resultCode.toString(16).uppercase()}"
        error("${operation}失败：$message")
    }
}
