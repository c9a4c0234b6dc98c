/*
 * Checks that a PLU number lies in 0 to 99,999,999 and throws IllegalArgumentException otherwise.
 */
package com.quavadex.pos.device

object HprtPlu {
    const val MAX_VALUE: Int = 99_999_999

    fun requireValid(value: Int): Int {
        require(value in 0..MAX_VALUE) { "汉印 PLU 必须是最多 8 位的非负数字" }
        return value
    }
}
