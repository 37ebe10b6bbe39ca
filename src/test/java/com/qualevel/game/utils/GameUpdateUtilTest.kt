package com.qualevel.game.utils

import android.app.Activity
import com.qualevel.game.loadParams
import com.qualevel.game.stubs.GameServerStub
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameUpdateUtilTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val updateDir = Files.createTempDirectory("update").toFile()
    private val server = GameServerStub(updateDir)

    @After
    fun stopServer() {
        server.stop()
    }

    @Test
    fun clientVersionIsCheckedAgainstTheServer() {
        loadParams(activity)
        val preloadPath = activity.filesDir.absolutePath + "/preload/"
        assertTrue(GameUpdateUtil.checkClientVersion(activity, preloadPath))

        File(updateDir, "base.version").writeText("1\n")
        File(updateDir, "resource.version").writeText("1\n")
        assertFalse(GameUpdateUtil.checkClientVersion(activity, preloadPath))

        File(updateDir, "resource.version").writeText("2\n")
        assertTrue(GameUpdateUtil.checkClientVersion(activity, preloadPath))
    }
}
