package com.selneria.hades

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Rounds the quotient up: 12.rounded(5.0) is 2.4, giving 3, while 10.rounded(5.0) gives exactly 2.
 */
fun Int.rounded(index: Double): Int = BigDecimal(this / index).setScale(0, RoundingMode.CEILING).toInt()
