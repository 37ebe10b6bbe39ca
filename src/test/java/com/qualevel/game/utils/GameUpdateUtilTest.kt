/*
 * Tests GameUpdateUtil against a GameServerStub whose update folder starts empty. The version
 * check answers true when the server's base or resource version is newer than the client's, or
 * when the folder holds no version files. It answers false when the versions match or the server
 * cannot be reached. A full updateGame run is checked for its restart and its image renaming.
 */
package com.qualevel.game.utils

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.loadParams
import com.qualevel.game.stubs.GameServerStub
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameUpdateUtilTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val updateDir = Files.createTempDirectory("update").toFile()
    private val server = GameServerStub(updateDir)
    private val preloadPath = activity.filesDir.absolutePath + "/preload/"

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun clientVersionIsCheckedAgainstTheServer() {
        loadParams(activity)
        // Even with no version files on the server, the check answers true.
        assertTrue(GameUpdateUtil.checkClientVersion(activity, preloadPath))

        File(updateDir, "base.version").writeText("1\n")
        File(updateDir, "resource.version").writeText("1\n")
        // Both server versions equal the client's 1, so the check answers false.
        assertFalse(GameUpdateUtil.checkClientVersion(activity, preloadPath))

        File(updateDir, "resource.version").writeText("2\n")
        // A newer resource version alone is enough.
        assertTrue(GameUpdateUtil.checkClientVersion(activity, preloadPath))

        // An unreachable server tells of no newer version
        server.stop()
        assertFalse(GameUpdateUtil.checkClientVersion(activity, preloadPath))
    }

    @Test
    fun imagesMissingFromTheVersionConfigAreRenamedByTheSecondConfig() {
        val image = File(preloadPath + DecodeUtil.getFileDirByUrl(loadParams(activity).realUrl), "resource/assets/image")
        server.updateDir = File("stubs/update")
        val secondConfig = JSON.parseObject(File("stubs/update/version.json").readText())
        // The first config is empty and no SdkFactory is given, so the renaming can only come from
        // the second config.
        GameUpdateUtil.initData(activity, preloadPath, ProgressBar(activity), TextView(activity), JSONObject(), null, secondConfig)
        GameUpdateUtil.updateGame()
        // A finished update starts the next activity.
        assertNotNull(shadowOf(activity).nextStartedActivity)
        assertTrue(File(image, "logo_v2.png").isFile)
    }
}
