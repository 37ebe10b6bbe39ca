/*
 * Checks and applies hot updates for the game's downloaded content, then opens the main game
 * screen. Each version is read from the local cache directory first, then from the bundled assets,
 * and compared with the remote base.version and resource.version. initData must run first because
 * updateGame and its helpers read the shared companion fields it fills. updateGame decides which
 * base and resource zips are needed, sizes them from size.json, and then runs downloadGameBase,
 * downloadGameRes, unzip, copyImage and startGame in that order. Any failure ends in exitGame's
 * blocking dialog. Network and file work runs on the calling thread, and UI changes are posted
 * with runOnUiThread.
 */
package com.qualevel.game.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.ProgressBar
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.MainActivity
import com.qualevel.game.R
import com.qualevel.game.sdk.SdkFactory
import com.qualevel.game.sdk.SdkParams
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.system.exitProcess

class GameUpdateUtil {
    companion object {
        private const val tag = "GameUpdateUtil"
        /**
         * Written only from the UI thread inside downloadProgress; it is lateinit, so initData
         * must have run before any download starts.
         */
        private lateinit var mLoadingMessageTv: TextView
        private lateinit var mProgressBar: ProgressBar
        private lateinit var mPreloadPath: String
        private lateinit var mActivity: Activity
        /**
         * Maps an image path relative to resource/assets (for example "/image/a.png") to its
         * destination path under the same assets root; copyImageDir uses it.
         */
        private var mVersionConfig: JSONObject? = null
        /**
         * Fallback map, read only when mVersionConfig has no non-empty value for a key.
         */
        private var mVersionConfigObb: JSONObject? = null
        private var mSdkFactory: SdkFactory? = null
        /**
         * These byte sizes come from size.json and are not reset in initData, so a run with no
         * size.json keeps the previous values, which start at zero.
         */
        private var baseSize: Int = 0
        private var resSize: Int = 0
        /**
         * Denominator for the progress percentage; set to baseSize or resSize just before the
         * matching download.
         */
        private var totalSize: Int = 0
        /**
         * Full download URLs; a null value means that archive is not downloaded. initData clears
         * both so nothing carries over from an earlier run.
         */
        private var baseZip: String? = null
        private var resZip: String? = null

        /**
         * Must be called before updateGame; it stores every object the update flow reads later
         * through the companion fields.
         */
        fun initData(
                activity: Activity, preloadPath: String,
                progressBar: ProgressBar,
                loadingMsgTv: TextView,
                versionConfig: JSONObject,
                sdkFactory: SdkFactory?,
                versionConfigObb: JSONObject? = null
        ) {
            mActivity = activity
            mPreloadPath = preloadPath
            mLoadingMessageTv = loadingMsgTv
            mProgressBar = progressBar
            mVersionConfig = versionConfig
            mVersionConfigObb = versionConfigObb
            mSdkFactory = sdkFactory
            baseZip = null
            resZip = null
        }

        /**
         * 检测客户端的版本
         */
        fun checkClientVersion(activity: Activity, preloadPath: String): Boolean {
            // Read-only check used before deciding to run updateGame; it returns true whenever an
            // update may be needed and touches no shared state.
            LoggerUtil.logVerbose(tag, "检测客户端的版本")
            val param = SdkParams.instance
            val update = param!!.update
            // 版本路径
            val versionPath = preloadPath + DecodeUtil.getFileDirByUrl(param.realUrl)

            //优先读取缓存路径下的配置文件版本信息
            var baseVersionLocal = ReadUtil.readTxtWithoutLn("$versionPath/base.version")
            // A missing or empty cached version falls back to the version file bundled in the APK
            // assets; an asset read failure is only logged and leaves the value null or empty.
            if (baseVersionLocal == null || baseVersionLocal == "") {
                try {
                    val baseStream = activity.assets.open("game/base.version")
                    baseVersionLocal = ReadUtil.readTxtWithoutLn(baseStream)
                } catch (e: Exception) {
                    LoggerUtil.logVerbose(tag, "checkClientVersion11：${e.message}")
                }
            }
            LoggerUtil.logVerbose(tag, "baseVersionLocal：$baseVersionLocal")
            var resVersionLocal = ReadUtil.readTxtWithoutLn("$versionPath/resource.version")
            if (resVersionLocal == null || resVersionLocal == "") {
                try {
                    val resStream = activity.assets.open("game/resource.version")
                    resVersionLocal = ReadUtil.readTxtWithoutLn(resStream)
                } catch (e: Exception) {
                    LoggerUtil.logVerbose(tag, "checkClientVersion22：${e.message}")
                }
            }
            LoggerUtil.logVerbose(tag, "resVersionLocal：$resVersionLocal")

            // 配置文件和资源文件远程路径格式化
            val baseVersionRemoteUrl = String.format(
                Locale.ENGLISH,
                "%s/base.version?rnd=%s%s",
                update,
                System.currentTimeMillis().toString(),
                (Math.random() * 10000000).toString()
            )
            LoggerUtil.logVerbose(tag, "baseVersionRemoteUrl：$baseVersionRemoteUrl")
            // The second argument is passed through to ReadUtil.getStringWithUrl unchanged.
            val baseVersionRemote = ReadUtil.getStringWithUrl(baseVersionRemoteUrl, 3)
            LoggerUtil.logVerbose(tag, "baseVersionRemote：$baseVersionRemote")
            val resVersionRemoteUrl = String.format(
                Locale.ENGLISH,
                "%s/resource.version?rnd=%s%s",
                update, System.currentTimeMillis().toString(),
                (Math.random() * 10000000).toString()
            )
            LoggerUtil.logVerbose(tag, "resVersionRemoteUrl：$resVersionRemoteUrl")
            val resVersionRemote = ReadUtil.getStringWithUrl(resVersionRemoteUrl, 3)
            LoggerUtil.logVerbose(tag, "resVersionRemote：$resVersionRemote")

            // The literal "404" is treated as a missing remote file, and the method reports true
            // so that updateGame runs and shows the error dialog.
            if (baseVersionRemote == "404") {
                return true
            }

            if (resVersionRemote == "404") {
                return true
            }

            var baseVersionLocalNumber = DecodeUtil.removeBlank(baseVersionLocal)
            var resVersionLocalNumber = DecodeUtil.removeBlank(resVersionLocal)
            val baseVersionRemoteNumber = DecodeUtil.removeBlank(baseVersionRemote)
            val resVersionRemoteNumber = DecodeUtil.removeBlank(resVersionRemote)

            // Update needed when the local version is empty but the remote one is not, or when the
            // remote number is larger. Example: local "3", remote "5" gives 5 > 3, so true. An
            // empty remote version never triggers an update.
            if ((baseVersionLocalNumber == "" && baseVersionRemoteNumber != "")
                    || (baseVersionRemoteNumber != ""
                            && baseVersionRemoteNumber.toInt() > baseVersionLocalNumber.toInt())
            ) {
                return true
            }

            if ((resVersionLocalNumber == "" && resVersionRemoteNumber != "")
                    || (resVersionRemoteNumber != ""
                            && resVersionRemoteNumber.toInt() > resVersionLocalNumber.toInt())
            ) {
                return true
            }


            return false
        }

        /**
         * 更新游戏
         */
        fun updateGame() {
            LoggerUtil.logVerbose(tag, "开始检查更新")
            val param = SdkParams.instance
            val update = param!!.update
            val versionPath = mPreloadPath + DecodeUtil.getFileDirByUrl(param.realUrl)
            var baseVersionLocal = ReadUtil.readTxtWithoutLn("$versionPath/base.version")
            if (baseVersionLocal == null || baseVersionLocal == "") {
                try {
                    val baseStream = mActivity.assets.open("game/base.version")
                    baseVersionLocal = ReadUtil.readTxtWithoutLn(baseStream)
                } catch (e: Exception) {
                    LoggerUtil.logVerbose(tag, "updateGame11：${e.message}")
                }
            }
            LoggerUtil.logVerbose(tag, "baseVersionLocal：$baseVersionLocal")
            var resVersionLocal = ReadUtil.readTxtWithoutLn("$versionPath/resource.version")
            if (resVersionLocal == null || resVersionLocal == "") {
                try {
                    val resStream = mActivity.assets.open("game/resource.version")
                    resVersionLocal = ReadUtil.readTxtWithoutLn(resStream)
                } catch (e: Exception) {
                    LoggerUtil.logVerbose(tag, "updateGame22：${e.message}")
                }
            }
            LoggerUtil.logVerbose(tag, "resVersionLocal：$resVersionLocal")

            try {
                val baseVersionRemoteURL = String.format(
                    Locale.ENGLISH,
                    "%s/base.version?rnd=%s%s",
                    update,
                    System.currentTimeMillis().toString(),
                    (Math.random() * 10000000).toString()
                )
                LoggerUtil.logVerbose(tag, "baseVersionRemoteUrl：$baseVersionRemoteURL")
                // The !! turns a null reply into an exception, which the outer catch turns into
                // the network error dialog.
                val baseVersionRemote = ReadUtil.getStringWithUrl(baseVersionRemoteURL, 3)!!
                LoggerUtil.logVerbose(tag, "baseVersionRemote：$baseVersionRemote")
                val resVersionRemoteUrl = String.format(
                    Locale.ENGLISH,
                    "%s/resource.version?rnd=%s%s",
                    update, System.currentTimeMillis().toString(),
                    (Math.random() * 10000000).toString()
                )
                LoggerUtil.logVerbose(tag, "resVersionRemoteUrl：$resVersionRemoteUrl")
                val resVersionRemote = ReadUtil.getStringWithUrl(resVersionRemoteUrl, 3)!!
                LoggerUtil.logVerbose(tag, "resVersionRemote：$resVersionRemote")
                // Unlike checkClientVersion, a "404" here stops the update and reports the URL
                // through exitGame.
                if (baseVersionRemote == "404") {
                    exitGame(mActivity, "Server base.version is Not Exist", baseVersionRemoteURL)
                    return
                }

                if (resVersionRemote == "404") {
                    exitGame(mActivity, "Server resource.version is Not Exist", resVersionRemoteUrl)
                    return
                }

                val baseVersionLocalNumber = DecodeUtil.removeBlank(baseVersionLocal)
                var resVersionLocalNumber = DecodeUtil.removeBlank(resVersionLocal)
                val baseVersionRemoteNumber = DecodeUtil.removeBlank(baseVersionRemote)
                val resVersionRemoteNumber = DecodeUtil.removeBlank(resVersionRemote)

                // A newer base makes the local resource version count as empty, so the resources
                // that follow are always the full all.zip and not a patch.
                if (baseVersionLocalNumber == "" && baseVersionRemoteNumber != "" || baseVersionRemoteNumber != "" && baseVersionRemoteNumber.toInt() > baseVersionLocalNumber.toInt()) {
                    baseZip = "$update/base.zip?v=$baseVersionRemoteNumber"
                    resVersionLocalNumber = ""
                }

                // patch records whether resZip is an incremental archive keyed by the local
                // resource version; it decides which size.json key is read later.
                var patch = true
                if (resVersionLocalNumber == "" && resVersionRemoteNumber != "" || (resVersionRemoteNumber != "" && resVersionRemoteNumber.toInt() > resVersionLocalNumber.toInt())) {
                    if (resVersionLocalNumber == "") {
                        // The version query joins the two numbers without a separator. Example:
                        // base "5" and resource "12" give v=512.
                        resZip = "$update/all.zip?v=$baseVersionRemoteNumber$resVersionRemoteNumber"
                        patch = false
                    } else {
                        patch = true
                        val upgradeRemoteURL = String.format(
                            Locale.ENGLISH,
                            "%s/upgrade.json?rnd=%s%s",
                            update,
                            System.currentTimeMillis().toString(),
                            (Math.random() * 10000000).toString()
                        )
                        val upgradeJSON = ReadUtil.getStringWithUrl(upgradeRemoteURL, 3)
                        // If upgrade.json cannot be read, resZip stays null and no resource
                        // download is scheduled. The same happens when it is "404".
                        if (upgradeJSON != null && upgradeJSON != "404") {
                            val upgradeObject = JSON.parseObject(upgradeJSON)
                            // upgrade.json maps the local resource version to a patch path
                            // relative to the update root. A missing key falls back to the full
                            // all.zip.
                            val resZipPath = upgradeObject.getString(resVersionLocalNumber)
                            if (resZipPath != null) {
                                resZip = String.format(Locale.ENGLISH, "%s/%s", update, resZipPath)
                            } else {
                                resZip = "$update/all.zip?v=$baseVersionRemoteNumber$resVersionRemoteNumber"
                                patch = false
                            }

                        }
                    }

                }
                // 检测目录，没有的话就创建
                val versionCheckPath = File(versionPath)
                // The download and unzip steps write into this directory, so it must exist before
                // they run.
                if (!versionCheckPath.exists()) {
                    versionCheckPath.mkdirs()
                }

                if (baseZip != null || resZip != null) {
                    // Only fetched when something will be downloaded. %f with Locale.ENGLISH
                    // formats the random value with a dot decimal separator.
                    val sizeRemoteURL = String.format(Locale.ENGLISH, "%s/size.json?rnd=%f", update, Math.random())
                    val sizeJSON = ReadUtil.getStringWithUrl(sizeRemoteURL, 3)
                    if (sizeJSON != null && sizeJSON != "404") {
                        val sizeObject = JSON.parseObject(sizeJSON)
                        // A missing "base" key or a non-numeric value throws here, and the outer
                        // catch then exits with the network message.
                        baseSize = sizeObject.getString("base").toInt()
                        if (patch) {
                            // A resource archive without a size entry is dropped (resZip becomes
                            // null) instead of being downloaded with an unknown size.
                            if (sizeObject.containsKey(resVersionLocalNumber)) {
                                resSize = sizeObject.getString(resVersionLocalNumber).toInt()
                            } else {
                                resZip = null
                            }
                        } else if (sizeObject.containsKey("all")) {
                            resSize = sizeObject.getString("all").toInt()
                        } else {
                            resZip = null
                        }
                    }
                }

                // 开始更新
                if (baseZip != null) {
                    LoggerUtil.logVerbose(tag, "开始更新 baseZip")
                    downloadGameBase(versionPath)
                } else if (resZip != null) {
                    LoggerUtil.logVerbose(tag, "开始更新 resZip")
                    downloadGameRes(versionPath)
                } else {
                    LoggerUtil.logVerbose(tag, "最新资源文件，无需更新")
                    // 启动游戏
                    startGame()
                }
            } catch (e: Exception) {
                // Catches every failure above, including null remote replies, JSON parse errors
                // and toInt on non-numeric versions.
                exitGame(mActivity, "Read Upgrade Config File Fail,Please Check NetWork！", update)
                LoggerUtil.logVerbose(tag, "updateGame33：${e.message}")
            }
        }

        /**
         * 下载游戏的底包文件
         */
        private fun downloadGameBase(targetDir: String) {
            // No separator is inserted, so tmp.zip is appended directly to targetDir. Any leftover
            // file is deleted first, because downloadZip opens it in append mode.
            val zipFullName = "${targetDir}tmp.zip"
            val zipTmp = File(zipFullName)
            if (zipTmp.exists()) {
                zipTmp.delete()
            }

            totalSize = baseSize
            // Unzip only runs if the download succeeded. The archive is extracted into the
            // directory that holds tmp.zip.
            if (downloadZip(baseZip!!, zipTmp) && unzip(zipTmp, zipTmp.parent + "/")) {
                //底包下载完成
                if (resZip != null) {
                    downloadGameRes(targetDir)
                } else {
                    // Image relocation runs only after the last archive is extracted, so it sees
                    // both base and resource files.
                    if (mVersionConfig != null) {
                        copyImage()
                    }
                    startGame()
                }
            } else {
                exitGame(mActivity, "Download Base Zip Fail,Please Check  NetWork！")
            }
        }

        /**
         * 下载游戏部分资源
         */
        private fun downloadGameRes(targetDir: String) {
            val zipFullName = "${targetDir}tmp.zip"
            val zipTmp = File(zipFullName)
            if (zipTmp.exists()) {
                zipTmp.delete()
            }

            totalSize = resSize
            // Reuses the same tmp.zip path; by now unzip has deleted the base archive.
            if (downloadZip(resZip!!, zipTmp) && unzip(zipTmp, zipTmp.parent + "/")) {
                //部分资源下载完成
                if (mVersionConfig != null) {
                    copyImage()
                }

                startGame()
            } else {
                //部分资源下载失败
                exitGame(mActivity, "Download Resource Zip Fail,Please Check  NetWork！")
            }
        }

        /**
         * Moves extracted images under resource/assets from their archive paths to the paths given
         * by the version config. It covers both the image and image_merge trees, and skips a tree
         * that does not exist.
         */
        private fun copyImage() {
            val assetsPath = "$mPreloadPath${DecodeUtil.getFileDirByUrl(SdkParams.instance!!.realUrl)}resource/assets"
            val dir = File("$assetsPath/image")
            if (dir.exists()) {
                copyImageDir(dir, assetsPath)
            }
            //复制image_merge资源
            val dirMerge = File("$assetsPath/image_merge")
            if (dirMerge.exists()) {
                copyImageDir(dirMerge, assetsPath)
            }
        }

        /**
         * Walks the tree depth first. Each file's key is its absolute path with basePath removed:
         * with basePath "/p/resource/assets", the file "/p/resource/assets/image/a.png" gives the
         * key "/image/a.png".
         */
        private fun copyImageDir(dir: File, basePath: String) {
            val subFiles = dir.listFiles()!!
            for (subFile in subFiles) {
                if (subFile.isDirectory) {
                    copyImageDir(subFile, basePath)
                } else {
                    val key = subFile.absolutePath.replace(basePath, "")
                    if (mVersionConfig != null) {
                        var value = mVersionConfig?.getString(key)
                        if (value.isNullOrEmpty() && mVersionConfigObb != null) {
                            value = mVersionConfigObb?.getString(key)
                        }
                        // Files with no mapping in either config stay where they are. For mapped
                        // files, missing parent directories are created before the move.
                        if (value != null && value != "") {
                            val destPath = basePath + value
                            val pathObj = File(destPath.substring(0, destPath.lastIndexOf("/")))
                            if (!pathObj.exists()) {
                                pathObj.mkdirs()
                            }
                            // renameTo moves the file; its boolean result is not checked.
                            subFile.renameTo(File(destPath))
                        }
                    }
                }
            }
        }

        /**
         * download the zip
         */
        private fun downloadZip(zipUrl: String, targetFile: File): Boolean {
            var inputStream: InputStream? = null
            var fos: FileOutputStream? = null
            var result = false
            var conn: HttpURLConnection? = null
            try {
                LoggerUtil.logVerbose(tag, "更新资源路径: $zipUrl")
                val url = URL(zipUrl)
                conn = url.openConnection() as HttpURLConnection
                if (conn.responseCode == 200) {
                    inputStream = conn.inputStream
                    fos = FileOutputStream(targetFile, true)
                    val buffer = ByteArray(4096)
                    var len = 0
                    var totalLen = 0

                    // Each chunk of up to 4096 bytes posts a progress update with the running byte
                    // count.
                    while (inputStream.read(buffer).also { len = it } != -1) {
                        fos.write(buffer, 0, len)
                        totalLen += len
                        downloadProgress(mActivity, totalLen)
                    }
                    result = true
                }
            } catch (e: Exception) {
                LoggerUtil.logVerbose(tag, "downloadZip11：${e.message}")
                result = false
            } finally {
                // Streams are closed in the finally block on both success and failure; an error
                // during closing is only logged and does not change result.
                try {
                    if (fos != null) {
                        fos.close()
                    }

                    if (inputStream != null) {
                        inputStream.close()
                    }

                    if (conn != null) {
                        conn.disconnect()
                    }
                } catch (e2: Exception) {
                    LoggerUtil.logVerbose(tag, "downloadZip22：${e2.message}")
                }

            }
            LoggerUtil.logVerbose(tag, "更新的资源下载完成")
            return result
        }

        /**
         * get game version
         */
        fun getVersionCode(activity: Activity): Int {
            try {
                val contextApplication = activity.applicationContext
                val packageInfo = contextApplication.packageManager.getPackageInfo(contextApplication.packageName, 0)
                return packageInfo.versionCode
            } catch (e: Exception) {
                LoggerUtil.logVerbose(tag, "getVersionCode：${e.message}")
                return 0
            }

        }

        /**
         * unzip resource zip file
         */
        private fun unzip(zipFile: File, targetDir: String): Boolean {
            LoggerUtil.logVerbose(tag, "开始解压更新的资源")
            var zipInputStream: ZipInputStream? = null
            try {
                val fin = FileInputStream(zipFile.absolutePath)
                zipInputStream = ZipInputStream(BufferedInputStream(fin))
                // The trailing separator makes the prefix test match whole directory names only. A
                // sibling such as "/a/dirX" does not pass for "/a/dir/".
                val targetCanonicalPath = File(targetDir).canonicalPath + File.separator
                var ze: ZipEntry
                while (true) {
                    ze = zipInputStream.nextEntry ?: break
                    var bufferedOut: BufferedOutputStream? = null
                    try {
                        val zipName = ze.name
                        val extractPath = File("$targetDir$zipName")
                        // Entries whose resolved canonical path falls outside targetDir, for
                        // example names containing "../", are skipped and not written.
                        if (!extractPath.canonicalPath.startsWith(targetCanonicalPath)) {
                            LoggerUtil.logVerbose(tag, "unzip skip entry：$zipName")
                            continue
                        }
                        // Names ending in "/" are directory entries; only the directory is
                        // created.
                        if (zipName.endsWith("/")) {
                            extractPath.mkdirs()
                            continue
                        }
                        val buffer = ByteArray(1024 * 4)
                        val newDir = File(extractPath.parent)
                        if (!newDir.exists()) {
                            newDir.mkdirs()
                        }
                        val fout = FileOutputStream(extractPath)
                        bufferedOut = BufferedOutputStream(fout, buffer.size)
                        var len: Int
                        while (zipInputStream.read(buffer, 0, buffer.size).also { len = it } != -1) {
                            bufferedOut.write(buffer, 0, len)
                        }
                        bufferedOut.flush()
                        bufferedOut.close()
                    } catch (ex: Exception) {
                        LoggerUtil.logVerbose(tag, "unzip：${ex.message}")
                        zipInputStream.close()
                        bufferedOut?.close()
                        return false
                    }

                }
                zipInputStream.close()
            } catch (e: Exception) {
                LoggerUtil.logVerbose(tag, "更新的资源解压异常")
                zipInputStream?.close()
                return false
            }

            LoggerUtil.logVerbose(tag, "更新的资源解压结束")
            zipFile.delete()
            return true
        }

        /**
         * start game
         */
        private fun startGame() {
            // Runs on the UI thread. It opens MainActivity with the preload path as an extra and
            // clears the task, then finishes this activity with no transition animation.
            mActivity.runOnUiThread {
                val intent = Intent(mActivity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.putExtra("preloadPath", mPreloadPath)
                mActivity.startActivity(intent)
                mActivity.overridePendingTransition(0, 0)
                mActivity.finish()
            }
        }

        /**
         * exit game with alert dialog
         */
        private fun exitGame(activity: Activity, msg: String, url: String = "") {
            // The URL is reported to the SDK before the dialog appears; download failures pass the
            // default empty string.
            if (mSdkFactory != null) {
                mSdkFactory?.letStatus(url)
            }
            activity.runOnUiThread {
                val dialog = AlertDialog.Builder(mActivity)
                dialog.setTitle(R.string.alert)
                dialog.setMessage(msg)
                dialog.setIcon(android.R.drawable.ic_dialog_info)
                // The dialog cannot be dismissed; its only button records the exit with analytics,
                // finishes the activity and ends the process.
                dialog.setCancelable(false)
                dialog.setNegativeButton(R.string.quit_game) { _, _ ->
                    mSdkFactory?.analyticsExitGame()
                    activity.finish()
                    exitProcess(0)
                }
                dialog.show()
            }
        }

        /**
         * download progress
         */
        private fun downloadProgress(context: Activity, totalLen: Int) {
            context.runOnUiThread {
                // The multiplication is done in Long so large byte counts cannot overflow Int.
                // Example: totalSize 2,000,000 and totalLen 500,000 give 25. When totalSize is
                // zero or already reached, 100 is shown.
                val percent = if (totalSize > totalLen) (totalLen * 100L / totalSize).toInt() else 100
                mLoadingMessageTv.text = mActivity.resources.getString(R.string.updating) + " : " + percent + '%'
                mProgressBar.progress = percent
            }
        }
    }
}
