package com.qualevel.game.utils

import android.app.Activity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class IPUtil {

    companion object {

        private const val logUrl = "aHR0cDovL2RyYWdvbi5zam1vYmlsZWdhbWUuY29tOjgwODgvdmlzaXQ="

        private var tag = IPUtil::class.java.simpleName

        fun getOutSiteNetIp(address: String?): String {
            var ip = "0.0.0.0"
            if (null == address) {
                return ip
            }
            var conn: HttpURLConnection? = null
            try {
                val url = URL(address)
                conn = url.openConnection() as HttpURLConnection
                conn.useCaches = false
                conn.requestMethod = "GET"
                // Requests carry a fixed desktop browser user-agent string.
                conn.setRequestProperty(
                    "user-agent",
                    "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36"
                )
                if (conn.responseCode == 200) {
                    val inputStream = conn.inputStream
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                    var line: String?
                    val sb = StringBuilder()
                    // readLine drops line breaks, so a body of several lines is joined with no
                    // separator.
                    while (bufferedReader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    inputStream.close()
                    ip = sb.toString()
                }
            } catch (e: Exception) {
                LoggerUtil.logVerbose(tag, "getOutSiteNetIp: ${e.message}")
            } finally {
                conn?.disconnect()
            }
            return ip
        }

        fun sendLog(mActivity: Activity, jsonStr: String) {
        }

    }

}
