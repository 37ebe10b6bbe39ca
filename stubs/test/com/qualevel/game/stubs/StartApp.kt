/*
 * The start command: a Robolectric driver standing in for a device, which is not rebuilt here. It
 * starts the game-server stand-in over stubs/update, runs MainActivity in update mode, follows the
 * restart into game mode and the login, then passes each line of the notices file (the system
 * property "notices") to the page interface as the game page does, printing what the player and
 * the page would see. The device has external storage, and the file named by the system property
 * "obb" is put in the app's obb folder as the store puts an expansion file. Its name keeps it out
 * of `mvn test`.
 */
package com.qualevel.game.stubs

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.qualevel.game.MainActivity
import com.qualevel.game.R
import com.qualevel.game.utils.ObbUtil
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartApp {

    private val shown = HashMap<String, Any?>()
    private var started: Intent? = null

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val server = GameServerStub(File("stubs/update"))
        ShadowEnvironment.addExternalDir("sdcard")
        System.getProperty("obb")?.let { path ->
            val app = RuntimeEnvironment.getApplication()
            val versionCode = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
            File(path).copyTo(File(app.obbDir, "main.$versionCode.${app.packageName}.obb"), true)
        }
        try {
            println("== update mode")
            val updating = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            watch(updating) { started != null }
            println("expansion file extracted: ${ObbUtil.getInstance()!!.hasObbFile()}")
            println("== game mode")
            val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
            watch(activity) { shown["page receives"] != null }
            val page = shadowOf(activity.findViewById<WebView>(R.id.game_web_view)).getJavascriptInterface("GameNative") as MainActivity.PageInterface
            System.getProperty("notices")?.let { path ->
                File(path).readLines().filter { it.isNotBlank() }.forEach {
                    println("== notice $it")
                    page.notice(it)
                    watch(activity, 1) { false }
                }
            }
        } finally {
            server.stop()
        }
    }

    // Runs the UI thread for at most the given seconds or until done, printing what changes
    private fun watch(activity: MainActivity, seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val web = shadowOf(activity.findViewById<WebView>(R.id.game_web_view))
            val loading = activity.findViewById<TextView>(R.id.loading_msg)!!
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            show("loading", "${loading.text} (progress ${activity.findViewById<ProgressBar>(R.id.progress_bar)!!.progress}%)")
            show("loading views shown", loading.visibility == View.VISIBLE)
            show("login button shown", activity.findViewById<View>(R.id.login_button)!!.visibility == View.VISIBLE)
            show("page", web.lastLoadedUrl)
            show("page reloads", web.reloadInvocations)
            show("page receives", web.lastEvaluatedJavascript)
            show("dialog", ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message })
            show("clipboard", clipboard.primaryClip?.getItemAt(0)?.text)
            shadowOf(activity).nextStartedActivity?.let {
                started = it
                println("started: $it ${it.extras?.getString("preloadPath") ?: ""}")
            }
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun show(what: String, value: Any?) {
        if (value != null && shown.put(what, value.toString()) != value.toString()) {
            println("$what: $value")
        }
    }
}
