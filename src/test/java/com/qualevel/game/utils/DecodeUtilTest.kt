/*
 * Checks where DecodeUtil unpacks the packaged game and the bin files, and when a later call
 * leaves files alone. The game folder is derived from realUrl in the same way MainActivity derives
 * gameDir.
 */
package com.qualevel.game.utils

import android.app.Activity
import com.qualevel.game.loadParams
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecodeUtilTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val preloadPath = activity.filesDir.absolutePath + "/preload/"
    private val gameDir = preloadPath + DecodeUtil.getFileDirByUrl(loadParams(activity).realUrl)

    @Test
    fun decodeUnpacksThePackagedGameIntoFoldersNotThereYet() {
        DecodeUtil.decode(activity, preloadPath)
        assertEquals("console.log(\"placeholder game\");\n", File(gameDir, "js/main.js").readText())
        assertEquals("placeholder resource\n", File(gameDir, "resource/assets/readme.txt").readText())
        assertTrue(File(gameDir, "resource/json/config.json").isFile)
        assertEquals("{\"hello\":\"Hello\"}\n", File(gameDir, "resource/language/en.json").readText())

        // A deleted file is not restored, because decode skips folders that already exist.
        File(gameDir, "js/main.js").delete()
        DecodeUtil.decode(activity, preloadPath)
        assertFalse(File(gameDir, "js/main.js").exists())
    }

    @Test
    fun binFileUnpacksIntoTheGameFolderOnceAndIntoThePreloadPathForTsGames() {
        val page = File(gameDir, "index.html")
        // With false, the bin file is unpacked into the game folder, and only once.
        DecodeUtil.decodeBinFile(activity, preloadPath, "tsgame", false)
        assertTrue(page.readText().contains("TS game"))
        page.delete()
        DecodeUtil.decodeBinFile(activity, preloadPath, "tsgame", false)
        assertFalse(page.exists())

        val tsPage = File(preloadPath, "index.html")
        // With true, it is unpacked into the preload path's root again on every call, so the
        // deleted page returns.
        DecodeUtil.decodeBinFile(activity, preloadPath, "tsgame", true)
        tsPage.delete()
        DecodeUtil.decodeBinFile(activity, preloadPath, "tsgame", true)
        assertTrue(tsPage.readText().contains("TS game"))
    }
}
