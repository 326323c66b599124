package com.selneria.hades

import java.util.Arrays
import java.util.concurrent.TimeUnit

object TimeUtils {

    /**
     * Ordered largest first and index-aligned with timesString. A month counts as 30 days and a
     * year as 365.
     */
    val times: List<Long> = Arrays.asList(TimeUnit.DAYS.toMillis(365), TimeUnit.DAYS.toMillis(30), TimeUnit.DAYS.toMillis(7), TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1))
    val timesString: List<String> = Arrays.asList("year", "month", "week", "day", "hour", "minute", "second")

    /**
     * Uses the absolute difference, so future timestamps also read as "... ago".
     */
    fun getRelativeTime(date: Long): CharSequence = toDuration(Math.abs(System.currentTimeMillis() - date))

    private fun toDuration(duration: Long): String {
        val sb = StringBuilder()
        // Only the largest fitting unit is reported
        for (i in times.indices) {
            val current = times[i]
            // For example, 90 minutes divides to 1 hour, giving "1 hour ago". Anything under one
            // second matches no unit and yields "now".
            val count = duration / current
            if (count > 0) {
                sb.append(count).append(" ").append(timesString[i]).append(if (count > 1) "s" else "").append(" ago")
                break
            }
        }
        return if (sb.toString() == "") "now" else sb.toString()
    }

}
