/*
 * Formats a millisecond duration as zero-padded hours:minutes:seconds, dropping the leftover
 * milliseconds.
 */
package com.lannoren.appmakerstorenative.utils

/**
 * Класс для утилитарного форматирования времени
 */

object TimeUtils {

    fun convertMillisToTimerString(millis: Long): String {
        var millis = millis
        // E.g. 3723500 ms becomes 3723 s, split into 1 h, 2 min and 3 s, giving 01:02:03.
        millis /= 1000
        val simpleTime = millis.toInt()
        val hours = simpleTime / 3600
        val mins = (simpleTime - hours * 3600) / 60
        val secs = simpleTime - hours * 3600 - mins * 60
        return getNumberWithLeadingZero(hours) + ":" + getNumberWithLeadingZero(mins) + ":" + getNumberWithLeadingZero(secs)
    }

    fun getNumberWithLeadingZero(number: Int): String {
        return if (number < 10) "0" + number else number.toString()
    }
}
