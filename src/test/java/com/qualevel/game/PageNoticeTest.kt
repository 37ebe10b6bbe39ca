/*
 * Drives MainActivity's page interface in game mode through the notice helper and reads each reply
 * from the last onGameNotice script run in the WebView. Every test starts after the first
 * START_GAME answer has arrived. Any later notice a test waits for is therefore the reply to its
 * own notice, found by its type.
 */
package com.qualevel.game

import android.util.Base64
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.stubs.GameServerStub
import com.qualevel.game.utils.DecodeUtil
import com.qualevel.game.utils.GameNoticeType
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PageNoticeTest {

    private val server = GameServerStub(File("stubs/update"))
    private val preloadPath = RuntimeEnvironment.getApplication().filesDir.absolutePath + "/preload/"
    private lateinit var activity: MainActivity

    // Game mode, after the page received the first login check's answer
    @Before
    fun startGameMode() {
        activity = gameMode(preloadPath)
        waitFor { activity.pageNotice() != null }
    }

    @After
    fun stopServer() {
        server.stop()
    }

    // The data of the page's answer to a notice of that type
    private fun answer(type: GameNoticeType, data: Any): String {
        activity.notice(type, data)
        // Replies come asynchronously, so the looper runs until the last notice has the asked
        // type, which the earlier START_GAME answer does not.
        waitFor { activity.pageNotice()!!.getIntValue("type") == type.ordinal }
        return activity.pageNotice()!!.getString("data")
    }

    /**
     * Sent as a nested object; startGame turns its values into a string map.
     */
    private val account = JSONObject().fluentPut("uid", "player").fluentPut("token", "secret")

    @Test
    fun billingAnswersNotPaidAndAdsAnswerNoneShown() {
        // This channel answers billing with paid false and ads with shown false.
        assertFalse(JSON.parseObject(answer(GameNoticeType.PEI_NATIVE, "gem_60")).getBooleanValue("paid"))
        assertFalse(JSON.parseObject(answer(GameNoticeType.SHOW_AD, "")).getBooleanValue("shown"))
    }

    @Test
    fun changedLanguageIsKeptForTheNextStart() {
        activity.notice(GameNoticeType.CHANGE_LANGUAGE, "de")
        // A fresh game-mode activity reads the language that the previous one changed.
        assertTrue(shadowOf(gameMode(preloadPath).webView()).lastLoadedUrl.endsWith("index.html?lang=de"))
    }

    @Test
    fun loadJsonAnswersTheDecryptedFile() {
        // Unpacks first, so config.json exists in the game folder.
        DecodeUtil.decode(activity, preloadPath)
        val data = answer(GameNoticeType.LOAD_JSON, "resource/json/config.json")
        // The reply holds the decrypted text in Base64.
        assertEquals("{\"name\":\"placeholder\"}", String(Base64.decode(data, Base64.DEFAULT)))
    }

    @Test
    fun tsGameIsUnpackedAndItsPageLoaded() {
        activity.notice(GameNoticeType.START_TS_GAME, "tsgame")
        assertEquals("file://${preloadPath}index.html", shadowOf(activity.webView()).lastLoadedUrl)
        // The TS page is unpacked into the preload path's root, not into the game folder.
        assertTrue(File(preloadPath, "index.html").readText().contains("TS game"))
    }

    @Test
    fun newerVersionOnTheServerRestartsInUpdateMode() {
        // The server in stubs/update has a newer version than the unpacked game, so the check
        // answers true.
        activity.notice(GameNoticeType.START_GAME_CHECK_VER, account)
        val restart = activity.nextStart()
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // No preloadPath extra, so the restarted activity takes update mode.
        assertNull(restart.getStringExtra("preloadPath"))
    }

    @Test
    fun equalVersionStartsTheLoginCheck() {
        server.updateDir = Files.createTempDirectory("update").toFile()
        // Server versions equal to the client's make the check false, so startGame follows.
        File(server.updateDir, "base.version").writeText("1\n")
        File(server.updateDir, "resource.version").writeText("1\n")
        activity.notice(GameNoticeType.START_GAME_CHECK_VER, account)
        // The login answer is recognized by the token it carries.
        waitFor { activity.pageNotice()!!.getString("data").contains("secret") }
        assertEquals(0, JSON.parseObject(activity.pageNotice()!!.getString("data")).getIntValue("code"))
    }

    @Test
    fun netErrorShowsTheCheckNetworkAlert() {
        activity.notice(GameNoticeType.NET_ERROR, "")
        // Robolectric runs the test on the UI thread, so runOnUiThread shows the alert at once and
        // no waiting is needed.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.check_network), shadowOf(dialog).message.toString())
    }
}
