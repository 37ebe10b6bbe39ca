/*
 * Unpacks the app's main OBB expansion archive into a destination folder once, and reports
 * progress on a progress bar and a text label. init stores the views and paths, and process or
 * hasObbFile read them afterward, so init must run first. process calls unzip, which uses
 * getZipSize for the percentage total and isInsideDir to filter entries. A ".done" marker file in
 * the destination records a finished extraction, so later calls skip it.
 */
package com.qualevel.game.utils

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.qualevel.game.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class ObbUtil {

    private val tag = "ObbUtil"

    companion object {
        private var mInstance: ObbUtil? = null

        /**
         * Creates the single instance on the first call and returns that same instance on every
         * later call.
         */
        fun getInstance(): ObbUtil? {
            if (mInstance == null) {
                synchronized(ObbUtil::class.java) {
                    if (mInstance == null) {
                        mInstance = ObbUtil()
                    }
                }
            }
            return mInstance
        }
    }


    private lateinit var obbFileName: String
    private lateinit var obbPath: String
    private var mDestPath: String? = null
    private lateinit var mSdkName: String
    private lateinit var mActivity: Activity
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mLoadingMsgTv: TextView

    //解压路径
    fun init(
        destPath: String,
        activity: Activity,
        progressBar: ProgressBar,
        loadingMsgTv: TextView,
        sdkName: String
    ): ObbUtil {
        try {
            mDestPath = destPath
            this.mActivity = activity
            mProgressBar = progressBar
            mLoadingMsgTv = loadingMsgTv
            mSdkName = sdkName
            // If any step below throws, the exception is only logged, and fields not yet assigned
            // stay uninitialized.
            val packageName = mActivity.application.packageName
            val context = mActivity.applicationContext
            val versionCode =
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            // For example, version code 7 and package a.b give "main.7.a.b.obb".
            obbFileName = "main.$versionCode.$packageName.obb"
            obbPath = context.obbDir.absolutePath
        } catch (e: Exception) {
            LoggerUtil.logVerbose(tag, "init: ${e.message}")
        }
        return this

    }

    fun process() {
        // The marker lives in the destination, so its presence means an earlier extraction
        // finished, even after the OBB itself was deleted.
        val doneFile = File("$mDestPath/$obbFileName.done")
        val obbFile = File("$obbPath/$obbFileName")
        if (!doneFile.exists() && obbFile.exists()) {
            // The label change is posted to the UI thread, while the extraction runs on the
            // calling thread.
            mActivity.runOnUiThread {
                mLoadingMsgTv.text = mActivity.resources.getString(R.string.decompressing)
            }
            // The marker is written only after unzip reports success, so a failed run is retried
            // on the next call.
            if (!unzip(obbFile, mDestPath!!)) return
            try {
                doneFile.createNewFile()
            } catch (e: Exception) {
                LoggerUtil.logVerbose(tag, "process: ${e.message}")
            }

        }
    }

    //解压 安卓 obb
    private fun unzip(file: File, targetDir: String): Boolean {

        // This is the sum of the uncompressed entry sizes, and it serves as the 100% mark for
        // progress.
        val totalSize = getZipSize(file.absolutePath)
        var progress = 0L
        try {
            val fis = FileInputStream(file.absolutePath)
            val bis = BufferedInputStream(fis)
            val zis = ZipInputStream(bis)
            var entry: ZipEntry?
            var bos: BufferedOutputStream? = null
            try {
                while ((zis.nextEntry.also { entry = it }) != null) {

                    val filename = entry!!.name
                    // The entry name is appended directly, so targetDir is expected to end with a
                    // separator.
                    val targetFile = File("$targetDir$filename")

                    // Entries whose resolved path falls outside targetDir are skipped.
                    if (!isInsideDir(targetDir, targetFile)) {
                        LoggerUtil.logVerbose(tag, "unzip: skip entry $filename")
                        continue
                    }

                    // Names ending in "/" are directory entries, and they only need their folders
                    // created.
                    if (filename.endsWith("/")) {
                        targetFile.mkdirs()
                        continue
                    }

                    val buffer = ByteArray(4096)
                    val parentDir = File(targetFile.parent)
                    if (!parentDir.exists()) {
                        parentDir.mkdirs()
                    }

                    val fos = FileOutputStream(targetFile)
                    bos = BufferedOutputStream(fos, buffer.size)
                    var len: Int
                    while (zis.read(buffer, 0, buffer.size).also { len = it } != -1) {
                        progress += len
                        // For example, with 500 of 2000 bytes written, this gives 25.
                        val progressPercentage = (progress * 100 / totalSize).toInt()
                        mActivity.runOnUiThread {
                            mProgressBar.progress = progressPercentage
                            mLoadingMsgTv.text =
                                "${mActivity.resources.getString(R.string.decompressing)}: $progressPercentage%"
                        }
                        bos.write(buffer, 0, len)
                    }
                    bos.flush()
                    bos.close()
                }
            } catch (e: Exception) {
                LoggerUtil.logVerbose(tag, "unzip: ${e.message}")
                zis.close()
                bos?.close()
                // On any failure the OBB is kept and false is returned.
                return false
            }
            zis.close()
        } catch (e: Exception) {
            LoggerUtil.logVerbose(tag, "unzip: ${e.message}")
            return false
        }
        // 删除 obb 文件
        file.delete()
        return true
    }

    private fun isInsideDir(targetDir: String, target: File): Boolean {
        val base = File(targetDir).canonicalPath
        // Canonical paths drop a trailing slash, so one is added back. For example, with targetDir
        // "/d/", "a/b.txt" resolves to "/d/a/b.txt" and passes, while "../e" resolves to "/e" and
        // fails.
        val prefix = if (targetDir.endsWith("/")) base + File.separator else base
        return target.canonicalPath.startsWith(prefix)
    }

    private fun getZipSize(filePath: String): Long {
        var size: Long = 0
        try {
            val zipFile = ZipFile(filePath)
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                // Entries of unknown size report -1 here. If an exception occurs, the sum so far,
                // or 0, is returned.
                size += entry.size
            }
            zipFile.close()
        } catch (e: Exception) {
            LoggerUtil.logVerbose(tag, "getZipSize: ${e.message}")
        }
        return size
    }

    fun hasObbFile(): Boolean {
        LoggerUtil.logDebug(
            tag,
            "mDestPath: $mDestPath"
        )
        // This checks only for the completion marker, not for the OBB file, and it returns false
        // until init has set the destination.
        if (mDestPath != null) {
            return File("$mDestPath/$obbFileName.done").exists()
        }
        return false
    }

}
