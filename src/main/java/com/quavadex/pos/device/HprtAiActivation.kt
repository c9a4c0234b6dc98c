/*
 * Reads the AI activation state and runs a one-time activation through caller-supplied functions,
 * so this object holds no device handle. Activation checks the state, normalizes the code,
 * registers it, and then reads the state again.
 */
package com.quavadex.pos.device

object HprtAiActivation {
    /**
     * A state code of 0 or 1 maps to a state, and any other code throws IllegalStateException.
     */
    fun state(getState: () -> Int): AiActivationState = when (val value = getState()) {
        0 -> AiActivationState.INACTIVE
        1 -> AiActivationState.ACTIVATED
        else -> error("读取汉印 AI 激活状态失败：未知状态码 $value")
    }

    fun requireActivated(getState: () -> Int) {
        if (state(getState) == AiActivationState.INACTIVE) {
            throw AiActivationRequiredException("汉印 AI 尚未激活，请先打开 AI 激活页面并输入一次性激活码")
        }
    }

    fun activate(
        activationCode: String,
        getState: () -> Int,
        register: (String) -> Int
    ): AiActivationState {
        // If the device is already activated, register is never called.
        if (state(getState) == AiActivationState.ACTIVATED) return AiActivationState.ACTIVATED

        val normalizedCode = normalizeActivationCode(activationCode)
        require(normalizedCode.isNotEmpty()) { "请输入厂家提供的一次性 AI 激活码" }

        HprtAiActivationErrors.requireRegistrationSuccess(register(normalizedCode))
        val verifiedState = state(getState)
        // A registration that reports success still fails here unless the device now reads
        // ACTIVATED.
        check(verifiedState == AiActivationState.ACTIVATED) {
            "汉印 AI 注册已返回成功，但设备激活状态复核失败"
        }
        return verifiedState
    }

    private fun normalizeActivationCode(value: String): String =
        value
            .replace("\uFEFF", "")
            .replace("\u200B", "")
            .filterNot { it.isWhitespace() || it == '\u00A0' || it == '\u3000' }
}
