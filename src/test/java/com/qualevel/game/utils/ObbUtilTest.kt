package com.qualevel.game.utils

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ObbUtilTest {

    @Test
    fun obbIsExtractedOnceWithEntriesLeavingTheFolderSkipped() {
        ShadowEnvironment.addExternalDir("sdcard")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dest = activity.filesDir.absolutePath + "/game/"
        val obb = ObbUtil.getInstance()!!.init(dest, activity, ProgressBar(activity), TextView(activity), "BS")
        activity.obbDir.mkdirs()
        val obbFile = File(activity.obbDir, "main.1.sska.wqra.ckz.obb")
        ZipOutputStream(obbFile.outputStream()).use {
            it.putNextEntry(ZipEntry("data/a.txt"))
            it.write(ByteArray(4096))
        }
        // An archive cut off inside its entry is not marked done, so the next start extracts again
        obbFile.writeBytes(obbFile.readBytes().copyOf(42))
        obb.process()
        assertFalse(obb.hasObbFile())

        ZipOutputStream(obbFile.outputStream()).use {
            it.putNextEntry(ZipEntry("data/a.txt"))
            it.write("inside".toByteArray())
            it.putNextEntry(ZipEntry("../outside.txt"))
            it.write("outside".toByteArray())
        }
        assertFalse(obb.hasObbFile())

        obb.process()
        assertEquals("inside", File(dest, "data/a.txt").readText())
        assertFalse(File(activity.filesDir, "outside.txt").exists())
        assertTrue(obb.hasObbFile())
    }
}
