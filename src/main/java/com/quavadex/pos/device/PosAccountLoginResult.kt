/*
 * Holds the token pair and username returned by login or refresh.
 */
package com.quavadex.pos.device

data class PosAccountLoginResult(
    val accessToken: String,
    val refreshToken: String,
    val username: String,
    /** POS 设备绑定信息（登录接口一并返回）；没有时为 null。 */
    val device: PosDeviceBinding? = null,
)
