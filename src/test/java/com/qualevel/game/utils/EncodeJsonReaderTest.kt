/*
 * Checks that readFileToString2 turns the encrypted, gzipped test resource back into its JSON
 * text, and that XXTeaUtil.process returns input that lacks the tag byte for byte.
 */
package com.qualevel.game.utils

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncodeJsonReaderTest {

    @Test
    fun encryptedGzipFileReadsBackAsItsText() {
        val file = File.createTempFile("encrypted", ".bin")
        // Copied to a real file because the reader takes a File.
        file.writeBytes(javaClass.getResourceAsStream("/encrypted_gzip.bin")!!.readBytes())
        assertEquals("{\"text\":\"gzip\"}", EncodeJsonReader.getInstance()!!.readFileToString2(file))
    }

    @Test
    fun dataWithoutTheTagComesBackUnchanged() {
        val plain = "{\"name\":\"a plain file that carries no tag\"}".toByteArray()
        assertArrayEquals(plain, XXTeaUtil().process(plain))
    }
}
