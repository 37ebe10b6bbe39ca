/*
 * Helpers shared by the Robolectric tests for starting MainActivity in game mode, waiting on the
 * main looper and reading the bridge traffic in both directions. notice calls the interface
 * registered as GameNative, in the same shape that sendToPage uses. pageNotice parses the argument
 * of the last onGameNotice script. Together the two act as the game page.
 */
package com.qualevel.game

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.sdk.SdkParams
import com.qualevel.game.utils.GameNoticeType
import com.qualevel.game.utils.ReadUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Runs the main looper until condition holds, for work that other threads post to the UI thread
fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    // The deadline is checked only after the condition, so a condition that holds at the last
    // moment still passes.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // idle runs the tasks that worker threads posted to the main looper, for example through
        // runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        // The pause lets worker threads make progress between checks.
        Thread.sleep(20)
    }
}

// The packaged settings, set as the current SdkParams
fun loadParams(context: Context): SdkParams {
    // The same parse that MainActivity's onCreate does, so tests can use the settings without an
    // activity.
    SdkParams.instance = JSON.parseObject(ReadUtil.readTxtWithoutLn(context.assets.open("sdk_params.json")), SdkParams::class.java)
    return SdkParams.instance
}

// MainActivity in game mode, as update mode restarts it, with the game unpacked under preloadPath
fun gameMode(preloadPath: String): MainActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("preloadPath", preloadPath)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

// Runs the main looper until the activity starts another, and returns what it started
fun MainActivity.nextStart(): Intent {
    var started: Intent? = null
    // nextStartedActivity removes the intent from the queue, so the one found is kept in started.
    waitFor { shadowOf(this).nextStartedActivity?.also { started = it } != null }
    return started!!
}

fun MainActivity.webView(): WebView = findViewById(R.id.game_web_view)

// Passes a notice to the page interface as the game page does
fun MainActivity.notice(type: GameNoticeType, data: Any) {
    val page = shadowOf(webView()).getJavascriptInterface("GameNative") as MainActivity.PageInterface
    // A JSONObject passed as data stays nested, and onNotice's getString turns it back into JSON
    // text.
    page.notice(JSONObject().fluentPut("type", type.ordinal).fluentPut("data", data).toJSONString())
}

// The last notice that the page received, or null
fun MainActivity.pageNotice(): JSONObject? {
    // Null before any script has run. Stripping "onGameNotice(" and ")" leaves the JSON that
    // sendToPage built.
    val script = shadowOf(webView()).lastEvaluatedJavascript ?: return null
    return JSON.parseObject(script.removePrefix("onGameNotice(").removeSuffix(")"))
}
