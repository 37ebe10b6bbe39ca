/*
 * Reads text and bytes from streams, files and HTTP, and XORs byte arrays with a repeating key.
 * The text readers and the HTTP getters report failure as null rather than throwing; the byte
 * readers let exceptions pass through. Both HTTP getters share one retry loop and differ only in
 * how a 404 is reported.
 */
package com.qualevel.game.utils

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class ReadUtil {

    companion object {

        private const val tag = "ReadUtil"

        /**
         * The text with its line breaks dropped; null when it can't be read.
         */
        fun readTxtWithoutLn(inputStream: InputStream): String? {
            return try {
                // readLines drops \n, \r\n and \r alike, so "a\r\nb" becomes "ab". use closes the
                // stream even when reading fails.
                inputStream.bufferedReader().use { it.readLines().joinToString("") }
            } catch (e: Exception) {
                LoggerUtil.logVerbose(tag, "readTxtWithoutLn: ${e.message}")
                null
            }
        }

        /**
         * Null when the file is missing.
         */
        fun readTxtWithoutLn(path: String): String? {
            val file = File(path)
            // isFile is false for a directory too, which also gives null.
            return if (file.isFile) readTxtWithoutLn(file.inputStream()) else null
        }

        fun readBytesWithoutLn(inputStream: InputStream): ByteArray? {
            // Every byte is returned, line breaks included. use closes the stream, and read errors
            // pass to the caller instead of becoming null.
            return inputStream.use { it.readBytes() }
        }

        fun readBytesWithoutLn(file: File): ByteArray? {
            return readBytesWithoutLn(file.inputStream())
        }

        /**
         * Byte i is XORed with key[i % key.size].
         */
        fun xor(data: ByteArray, key: ByteArray): ByteArray {
            // The key repeats over the data: data {1,2,3} with key {1,0} gives {0,2,2}, and XORing
            // that result with the same key gives {1,2,3} back. An empty key throws
            // ArithmeticException from the modulo.
            return ByteArray(data.size) { (data[it].toInt() xor key[it % key.size].toInt()).toByte() }
        }

        /**
         * HTTP GET: the body on 200, "404" on 404, null when every try failed.
         */
        fun getStringWithUrl(url: String, tries: Int): String? {
            return get(url, tries, "404")
        }

        /**
         * HTTP GET: the body on 200, null when every try failed.
         */
        fun getWithTry(url: String, tries: Int): String? {
            return get(url, tries, null)
        }

        private fun get(url: String, tries: Int, notFound: String?): String? {
            // A tries value of zero or less makes no request and returns null. Tries follow one
            // another without delay.
            for (i in 1..tries) {
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        // A status other than 200, or a 404 when notFound is null, ends the try
                        // without returning, so the next try repeats the request.
                        if (conn.responseCode == 200) {
                            // The body is decoded as UTF-8 whatever the response declares. The
                            // finally block still disconnects after this return.
                            return conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
                        }
                        if (conn.responseCode == 404 && notFound != null) {
                            return notFound
                        }
                    } finally {
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    // Connection and read errors are logged with the try count, such as 2/3, and
                    // the loop goes on.
                    LoggerUtil.logVerbose(tag, "get $url ($i/$tries): ${e.message}")
                }
            }
            return null
        }

    }

}
