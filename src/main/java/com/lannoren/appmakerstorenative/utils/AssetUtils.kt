/*
 * Reads a whole asset as text, one line at a time, and appends the system line separator after
 * every line, including the last.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object AssetUtils {

    @Throws(IOException::class)
    fun readAssetToString(c: Context, file: String): String {
        var ins = c.assets.open(file)
        var br = BufferedReader(InputStreamReader(ins))
        var line = br.readLine()
        val content = StringBuilder()
        while (line != null) {
            content.append(line).appendln()
            line = br.readLine()
        }
        br.close()
        return content.toString()
    }
}
