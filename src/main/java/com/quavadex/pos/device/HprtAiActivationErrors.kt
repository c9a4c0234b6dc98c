/*
 * Throws IllegalStateException for any registration result code other than 0.
 */
package com.quavadex.pos.device

object HprtAiActivationErrors {
    fun requireRegistrationSuccess(resultCode: Int) {
        if (resultCode != 0) {
            error("汉印 AI 激活失败：厂家返回码 $resultCode，请将该返回码提交厂家核对")
        }
    }
}
