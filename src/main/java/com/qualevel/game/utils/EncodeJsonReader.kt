/*
 * Decrypts encrypted game data with one shared XXTeaUtil and returns it in the form each caller
 * needs. Every read first passes the raw bytes through xxTea.process. readFileToString then
 * Base64-encodes the result, readFileToString2 gunzips it into text, readByteArrayToString turns
 * it into text, and xxTeaDecode returns the bytes as they are. getInstance creates the instance on
 * first use, and constructing it is what fills the companion's xxTea field, so xxTea stays null
 * until then.
 */
package com.qualevel.game.utils

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPInputStream

class EncodeJsonReader {

    private val TAG = EncodeJsonReader::class.java.simpleName

    companion object {

        private var instance: EncodeJsonReader? = null

        /**
         * Every construction of this class sets this field, so a second instance would replace the
         * decoder used by all instances.
         */
        var xxTea: XXTeaUtil? = null

        fun getInstance(): EncodeJsonReader? {
            if (instance == null) {
                instance = EncodeJsonReader()
            }
            return instance
        }

    }

    init {
        xxTea = XXTeaUtil()
    }

    fun readFileToString(file: File): String? {
        try {
            val byteArray = ReadUtil.readBytesWithoutLn(file)!!
            val decryptBytes = xxTea!!.process(byteArray)
            return Base64.encodeToString(decryptBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            LoggerUtil.logVerbose(TAG, "readFileToString: ${e.message}")
        }
        return null
    }

    /**
     * Read and decrypt errors are not caught here, and a payload that fails to gunzip yields an
     * empty string.
     */
    fun readFileToString2(file: File): String {
        val byteArray = ReadUtil.readBytesWithoutLn(file)!!
        val decryptBytes = xxTea!!.process(byteArray)
        val decompressBytes = unzipJsonContent(decryptBytes)
        return String(decompressBytes)
    }

    private fun unzipJsonContent(data: ByteArray): ByteArray {
        try {
            val byteArrayInputStream = ByteArrayInputStream(data)
            val gzipInputStream =
                GZIPInputStream(byteArrayInputStream)
            val bytesBuffer = ByteArray(1024)
            val byteArrayOutputStream = ByteArrayOutputStream()
            while (true) {
                val readCount = gzipInputStream.read(bytesBuffer, 0, bytesBuffer.size)
                if (readCount == -1) {
                    break
                }
                byteArrayOutputStream.write(bytesBuffer, 0, readCount)
            }
            val decompressBytes = byteArrayOutputStream.toByteArray()
            byteArrayOutputStream.flush()
            byteArrayOutputStream.close()
            gzipInputStream.close()
            byteArrayInputStream.close()
            return decompressBytes
        } catch (e: Exception) {
            LoggerUtil.logVerbose(TAG, "unzipJsonContent: ${e.message}")
        }
        return ByteArray(0)
    }

    fun readByteArrayToString(byteArray: ByteArray): String? {
        try {
            val decryptBytes = xxTea!!.process(byteArray)
            // Encoding to Base64 and decoding again gives back the same bytes, so the result is
            // the decrypted bytes read as text in the platform charset.
            val jsonDecodeString = Base64.encodeToString(decryptBytes, Base64.DEFAULT)
            val jsonDecodeStringBytes = jsonDecodeString.toByteArray()
            val destStringBytes = Base64.decode(jsonDecodeStringBytes, Base64.DEFAULT)
            return String(destStringBytes)
        } catch (e: Exception) {
            LoggerUtil.logVerbose(TAG, "readByteArrayToString: ${e.message}")
        }
        return null
    }

    fun xxTeaDecode(byteArray: ByteArray): ByteArray? {
        try {
            return xxTea!!.process(byteArray)
        } catch (e: Exception) {
            LoggerUtil.logVerbose(TAG, "xxTeaDecode: ${e.message}")
        }
        return null
    }

}
