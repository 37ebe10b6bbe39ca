/*
 * Hosts the game page in a WebView and runs in one of two modes, chosen by the preloadPath extra.
 * Without the extra, onCreate starts update() on a worker thread. That thread unpacks the packaged
 * game, fetches version.json and leaves the restart to GameUpdateUtil. With the extra, the local
 * page is loaded and the channel login begins. The page sends notices through the GameNative
 * interface; they reach onNotice on the UI thread, and sendToPage answers them. SdkParams.instance
 * must be set before update() runs, because update() reads its update URL from there.
 */
package com.qualevel.game

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.sdk.SdkFactory
import com.qualevel.game.sdk.SdkParams
import com.qualevel.game.utils.DecodeUtil
import com.qualevel.game.utils.EncodeJsonReader
import com.qualevel.game.utils.GameNoticeType
import com.qualevel.game.utils.GameUpdateUtil
import com.qualevel.game.utils.IPUtil
import com.qualevel.game.utils.ObbUtil
import com.qualevel.game.utils.ReadUtil
import java.io.File

class MainActivity : Activity() {

    private val tag = "MainActivity"

    lateinit var sdkFactory: SdkFactory
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var loadingMsg: TextView
    private lateinit var loginButton: Button
    private lateinit var preloadPath: String
    private lateinit var gameDir: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.game_web_view)
        progressBar = findViewById(R.id.progress_bar)
        loadingMsg = findViewById(R.id.loading_msg)
        loginButton = findViewById(R.id.login_button)

        SdkFactory.initSdkName()
        // The static instance is set before the worker thread starts, since update() reads
        // SdkParams.instance.update rather than params.
        val params = JSON.parseObject(ReadUtil.readTxtWithoutLn(assets.open("sdk_params.json")), SdkParams::class.java)
        SdkParams.instance = params
        sdkFactory = SdkFactory(this, savedInstanceState, params)
        loginButton.setOnClickListener { sdkFactory.login() }

        val extraPath = intent.getStringExtra("preloadPath")
        // Every path below is built by plain concatenation, so preloadPath is expected to end in
        // '/', as the default does.
        preloadPath = extraPath ?: (filesDir.absolutePath + "/preload/")
        gameDir = preloadPath + DecodeUtil.getFileDirByUrl(params.realUrl)
        if (extraPath == null) {
            // Update mode does file and network work, so it runs off the UI thread.
            Thread { update() }.start()
        } else {
            startGamePage(params.realUrl)
        }
    }

    // Unpacks the packaged game, brings it up to date and restarts in game mode
    private fun update() {
        ObbUtil.getInstance()!!.init(gameDir, this, progressBar, loadingMsg, SdkFactory.sdkName)
        DecodeUtil.decode(this, preloadPath)
        sdkFactory.analyticsLoadCfg()
        // Three tries are made. A missing file ("404") and a total failure both give an empty
        // config, and neither stops the update.
        val versionJson = ReadUtil.getStringWithUrl(SdkParams.instance.update + "/version.json", 3)
        val versionConfig = if (versionJson == null || versionJson == "404") JSONObject() else JSON.parseObject(versionJson)
        sdkFactory.analyticsFinishCfg()
        GameUpdateUtil.initData(this, preloadPath, progressBar, loadingMsg, versionConfig, sdkFactory)
        sdkFactory.analyticsStartUpgrade()
        GameUpdateUtil.updateGame()
        sdkFactory.analyticsFinishUpgrade()
    }

    private fun startGamePage(realUrl: String) {
        webView.settings.javaScriptEnabled = true
        // Registered before loadUrl, because an added interface takes effect on the next page
        // load, and the page needs GameNative from its first script.
        webView.addJavascriptInterface(PageInterface(), "GameNative")
        webView.loadUrl("file://" + gameDir + realUrl.substring(realUrl.lastIndexOf('/') + 1) + "?lang=" + (sdkFactory.getLanguage() ?: ""))
        sdkFactory.analyticsStartGame()
        sdkFactory.initAndLogin()
    }

    fun channelLoginButtonVisible(visible: Boolean) {
        // Posted to the UI thread so callers on other threads can use it; GONE also frees the
        // button's space in the layout.
        runOnUiThread { loginButton.visibility = if (visible) View.VISIBLE else View.GONE }
    }

    // Answers the page in the shape it sends: {"type": ordinal, "data": ...}
    fun sendToPage(type: GameNoticeType, data: String) {
        // type is the enum ordinal, so the page and onNotice both depend on the order of
        // GameNoticeType's constants. data is added as a string, so an answer such as {"code":0}
        // reaches the page as text that it must parse again.
        val notice = JSONObject().fluentPut("type", type.ordinal).fluentPut("data", data)
        runOnUiThread { webView.evaluateJavascript("onGameNotice($notice)", null) }
    }

    inner class PageInterface {
        @JavascriptInterface
        fun notice(json: String) {
            // JavascriptInterface methods are called on a WebView thread, not the UI thread, so
            // handling is posted to the UI thread before any view or WebView call.
            runOnUiThread { onNotice(json) }
        }
    }

    private fun onNotice(json: String) {
        val notice = JSON.parseObject(json)
        // The page's type number indexes values(), so it must match an ordinal in GameNoticeType's
        // order.
        val type = GameNoticeType.values()[notice.getIntValue("type")]
        // getString returns JSON text when data is a nested object, which is how the tests send
        // it. A missing data becomes an empty string.
        val data = notice.getString("data") ?: ""
        when (type) {
            GameNoticeType.CHANGE_VIEW -> { progressBar.visibility = View.GONE; loadingMsg.visibility = View.GONE }
            GameNoticeType.CHANGE_LANGUAGE -> sdkFactory.changeLanguage(data)
            GameNoticeType.REFRESH -> webView.reload()
            GameNoticeType.START_GAME -> startGame(data)
            GameNoticeType.PEI -> sdkFactory.pei(data)
            GameNoticeType.GIVE_LIKE -> sdkFactory.giveLike(data)
            GameNoticeType.CONTACT -> sdkFactory.contact()
            GameNoticeType.REPORT_TO_THIRD -> sdkFactory.report2Sdk(data)
            GameNoticeType.OPEN_URL -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data)))
            GameNoticeType.SWITCH_ACCOUNT -> sdkFactory.switchAccount()
            GameNoticeType.USER_CENTER -> sdkFactory.userCenter()
            GameNoticeType.START_TS_GAME -> startTsGame(data)
            GameNoticeType.SEND_LOG -> IPUtil.sendLog(this, data)
            // checkClientVersion asks the update server, so this runs on a new thread, and
            // startGame may then run off the UI thread.
            GameNoticeType.START_GAME_CHECK_VER -> Thread { checkVersionAndStart(data) }.start()
            // The path is relative to gameDir. The answer repeats the LOAD_JSON type and holds
            // readFileToString's result, which the tests decode as Base64, or an empty string when
            // that result is null.
            GameNoticeType.LOAD_JSON -> sendToPage(type, EncodeJsonReader.getInstance()!!.readFileToString(File(gameDir + data)) ?: "")
            GameNoticeType.LABEL_COPY -> (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(tag, data))
            // SHOW_AD and PEI_NATIVE answer later through their callbacks, each with a notice of
            // the same type.
            GameNoticeType.SHOW_AD -> sdkFactory.showAd { sendToPage(type, it) }
            GameNoticeType.PEI_NATIVE -> sdkFactory.peiTS(data) { sendToPage(type, it) }
            GameNoticeType.NET_ERROR -> DecodeUtil.systemAlert(this, getString(R.string.check_network), true)
        }
    }

    private fun startGame(data: String) {
        // Each value becomes its string form, so {"uid":"player","level":3} passes uid=player and
        // level="3".
        sdkFactory.startGame(HashMap(JSON.parseObject(data).mapValues { it.value.toString() }))
    }

    private fun startTsGame(binFileName: String) {
        // With true, the bin file is unpacked into preloadPath itself, and again on every call.
        // That is why the page below is preloadPath's index.html rather than gameDir's.
        DecodeUtil.decodeBinFile(this, preloadPath, binFileName, true)
        webView.loadUrl("file://" + preloadPath + "index.html")
    }

    // A newer version on the server sends the game back to update mode
    private fun checkVersionAndStart(data: String) {
        if (GameUpdateUtil.checkClientVersion(this, preloadPath)) {
            runOnUiThread {
                // The new intent carries no preloadPath, so its onCreate takes the update branch.
                // finish then ends this game-mode instance.
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        } else {
            startGame(data)
        }
    }

    override fun onResume() {
        // sdkLifeCycle may be null, and then the channel gets no lifecycle calls.
        super.onResume()
        sdkFactory.sdkLifeCycle?.onResume()
    }

    override fun onPause() {
        super.onPause()
        sdkFactory.sdkLifeCycle?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        sdkFactory.sdkLifeCycle?.onDestroy()
    }
}
