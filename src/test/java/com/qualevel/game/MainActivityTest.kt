/*
 * Robolectric tests that run MainActivity through both modes against GameServerStub, which serves
 * the files under stubs/update. Update mode starts without the preloadPath extra, and each test
 * expects it to end by starting MainActivity again with that extra. Game mode starts with the
 * extra, through gameMode. Failures are checked through the latest alert dialog and through
 * LetStatusStub's log lines. The server is stopped after every test.
 */
package com.qualevel.game

import android.content.Intent
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.stubs.GameServerStub
import com.qualevel.game.utils.GameNoticeType
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Tests that need other server files point updateDir at a fresh temp folder instead.
     */
    private val server = GameServerStub(File("stubs/update"))
    /**
     * The same default path that MainActivity builds from filesDir when no extra is given.
     */
    private val preloadPath = RuntimeEnvironment.getApplication().filesDir.absolutePath + "/preload/"

    @After
    fun stopServer() {
        server.stop()
    }

    // Runs update mode until MainActivity is started again
    private fun updateMode(): Pair<MainActivity, Intent> {
        // setup runs onCreate through onResume, but update() works on its own thread, so nextStart
        // keeps running the looper until the restart appears.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to activity.nextStart()
    }

    private fun alertMessage(): String {
        // The dialog appears only after work on another thread, so the looper runs until one
        // exists.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test
    fun firstStartDownloadsTheUpdateThenRestartsInGameMode() {
        val (activity, restart) = updateMode()
        // The restart targets MainActivity itself, now carrying the preload path.
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(preloadPath, restart.getStringExtra("preloadPath"))
        // A first start downloads both archives.
        assertTrue(server.updateRequests.containsAll(listOf("base.zip", "all.zip")))
        val image = File(preloadPath, "http/127.0.0.1/game/resource/assets/image")
        assertTrue(File(image, "logo_v2.png").isFile)
        // The later image name replaces the earlier one during the update.
        assertFalse(File(image, "logo.png").exists())
        assertEquals("2", File(preloadPath, "http/127.0.0.1/game/base.version").readText().trim())
        val loadingMsg = activity.findViewById<TextView>(R.id.loading_msg)!!.text.toString()
        assertTrue(loadingMsg.startsWith(activity.getString(R.string.updating)))

        // Clears the recorded requests so the second run's check sees only its own.
        server.updateRequests.clear()
        assertEquals(preloadPath, updateMode().second.getStringExtra("preloadPath"))
        // The client is already at the server's version, so no archive is fetched again.
        assertFalse(server.updateRequests.any { it.endsWith(".zip") })
    }

    @Test
    fun missingBaseVersionOnTheServerShowsAnAlertAndReportsTheUrl() {
        // An empty folder makes the server answer 404 for base.version.
        server.updateDir = Files.createTempDirectory("update").toFile()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("Server base.version is Not Exist", alertMessage())
        // The unreachable URL, on port 18080 under /update, reaches LetStatusStub's log.
        assertTrue(ShadowLog.getLogsForTag("LetStatusStub").any { it.msg.contains("127.0.0.1:18080/update/base.version") })
    }

    @Test
    fun baseZipThatIsMissingOrCorruptShowsAnAlertInsteadOfStartingTheGame() {
        server.updateDir = Files.createTempDirectory("update").toFile()
        // Both versions exist, so the run gets as far as fetching base.zip.
        File(server.updateDir, "base.version").writeText("2\n")
        File(server.updateDir, "resource.version").writeText("1\n")
        val zip = ByteArrayOutputStream()
        // One entry of 4096 zero bytes; the loop below cuts the archive off inside it.
        ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("index.html")); it.write(ByteArray(4096)) }
        // First the server answers 404, then it serves the archive cut off inside its entry
        for (baseZip in listOf(null, zip.toByteArray().copyOf(42))) {
            baseZip?.let { File(server.updateDir, "base.zip").writeBytes(it) }
            // Cleared so the second pass reads its own dialog, not the first pass's.
            ShadowAlertDialog.reset()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals("Download Base Zip Fail,Please Check  NetWork！", alertMessage())
            // No restart into game mode follows the failed download.
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun gameModeLoadsThePageAndHandsItThePassedLoginCheck() {
        val activity = gameMode(preloadPath)
        // The page file lies in the folder derived from realUrl, and lang comes from
        // SdkFactory.getLanguage.
        assertEquals("file://${preloadPath}http/127.0.0.1/game/index.html?lang=en", shadowOf(activity.webView()).lastLoadedUrl)
        waitFor { activity.pageNotice() != null }
        assertEquals(GameNoticeType.START_GAME.ordinal, activity.pageNotice()!!.getIntValue("type"))
        // Code 0 is the passed login check's answer.
        assertEquals(0, JSON.parseObject(activity.pageNotice()!!.getString("data")).getIntValue("code"))
    }

    @Test
    fun refusedLoginShowsTheServersMessage() {
        val activity = gameMode(preloadPath)
        waitFor { activity.pageNotice() != null }
        // An empty token makes the login server refuse, and its message becomes the alert.
        activity.notice(GameNoticeType.START_GAME, JSONObject().fluentPut("uid", "player").fluentPut("token", ""))
        assertEquals("Login refused: no token", alertMessage())
    }

    @Test
    fun unreachableLoginServerShowsCheckNetwork() {
        // Stopped before game mode starts, so the login check cannot connect.
        server.stop()
        val activity = gameMode(preloadPath)
        assertEquals(activity.getString(R.string.check_network), alertMessage())
    }
}
