/*
 * Trims a device code and serial number, checks each against a letter, digit and punctuation
 * pattern, and builds an identity with empty warehouse fields.
 */
package com.quavadex.pos.device

data class DeviceIdentity(
    val deviceCode: String,
    val serialNumber: String,
    val warehouseId: String = "",
    val warehouseName: String = ""
) {
    companion object {
        fun validate(deviceCode: String, serialNumber: String): DeviceIdentity {
            val normalizedCode = deviceCode.trim()
            val normalizedSerial = serialNumber.trim()
            // Example: "  AB-01 " trims to "AB-01" and passes, while a one-character code throws
            // IllegalArgumentException.
            require(normalizedCode.matches(Regex("[A-Za-z0-9._:-]{2,64}"))) {
                "设备编号应为 2～64 位字母、数字或 . _ : -"
            }
            require(normalizedSerial.matches(Regex("[A-Za-z0-9._:-]{2,128}"))) {
                "机身序列号应为 2～128 位字母、数字或 . _ : -"
            }
            return DeviceIdentity(normalizedCode, normalizedSerial)
        }
    }
}
