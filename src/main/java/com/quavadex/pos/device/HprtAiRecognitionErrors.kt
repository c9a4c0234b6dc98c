/*
 * Turns a nonzero identify result code into an IllegalStateException with a known or generic
 * detail, and lets zero pass.
 */
package com.quavadex.pos.device

object HprtAiRecognitionErrors {
    private val messages = mapOf(
        1 to "未识别到商品",
        2 to "设备尚未激活",
        3 to "相机图像异常",
    )

    fun requireSuccess(resultCode: Int) {
        if (resultCode == 0) return
        val detail = messages[resultCode] ?: "未知错误码 $resultCode"
        error("汉印 AI 识别失败：$detail")
    }
}
