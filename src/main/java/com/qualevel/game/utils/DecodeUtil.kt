/*
 * Unpacks the game's bundled, encoded asset archives into a per-server folder under the preload
 * path, and shows blocking alerts. decode reads a game id and a shift count from the info asset,
 * derives the XOR key from the id and the asset names from the shift, and passes each of four
 * archives to decodeType, which XOR-decodes and unzips it. decodeBinFile instead decrypts a .bin
 * asset with EncodeJsonReader's XXTEA decoder before the same unzip step. Both paths build their
 * output folder from SdkParams' realUrl through getFileDirByUrl and share the "decodeBinFinish"
 * preference that unzip sets.
 */
package com.qualevel.game.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import com.qualevel.game.R
import com.qualevel.game.sdk.SdkParams
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlin.system.exitProcess

class DecodeUtil {

    companion object {

        private val tag = DecodeUtil::class.java.simpleName

        /**
         * Runs the four unpack steps in order and then starts ObbUtil's processing. Any exception
         * that escapes is only logged and skips every later step, including that start call.
         * Examples are a missing info asset or a null SdkParams instance.
         */
        fun decode(activity: Activity, preloadPath: String) {
            try {
                val assetManager = activity.assets
                val inputStream = assetManager.open("game/info")
                val infoStr = ReadUtil.readTxtWithoutLn(inputStream)
                var gameId = "DragonBall"
                var shift = 0
                // The info asset is expected to read "id|shift" once whitespace is removed. Input
                // without exactly two parts keeps the built-in id and a shift of 0, and a
                // non-numeric shift keeps 0 but still takes the id. Example: " Foo | 3 " becomes
                // "Foo|3", giving id "Foo" and shift 3.
                if (infoStr != null) {
                    val str = this.removeBlank(infoStr)
                    val regex = Regex("\\|")
                    val infoArr = str.split(regex)
                    if (infoArr.size == 2) {
                        gameId = infoArr[0]
                        try {
                            shift = Integer.parseInt(infoArr[1])
                        } catch (e: Exception) {
                            LoggerUtil.logVerbose(tag, "decode: ${e.message}")
                        }
                    }
                }
                val key = gameId.toByteArray()
                val realUrl = SdkParams.getInstance()!!.realUrl
                val unzipPath = preloadPath + this.getFileDirByUrl(realUrl)
                //...JS[1/4]
                var js = "enc/encs"
                // Asset names are rotated by the shift before lookup: with shift 1, "enc/encs"
                // becomes "fod/fodt", so the packaged file read is game/fod/fodt.
                js = this.shift(js, shift)
                val jsPath = "game/$js"
                val jsOutPath = "$unzipPath/js"
                LoggerUtil.logVerbose(tag, "开始解压js文件")
                this.decodeType(activity, jsPath, jsOutPath, key)
                //...SOURCE[2/4]
                var resource = "enc/encr"
                resource = this.shift(resource, shift)
                val resourcePath = "game/$resource"
                val resourceOutPath = "$unzipPath/resource"
                LoggerUtil.logVerbose(tag, "开始解压resource文件")
                this.decodeType(activity, resourcePath, resourceOutPath, key)
                //...JSON[3/4]
                var json = "enc/encn"
                json = this.shift(json, shift)
                val jsonPath = "game/$json"
                // The json and language folders sit inside the resource folder, so they are
                // unpacked after it. Because decodeType skips any folder that already exists, a
                // resource archive that itself contains json/ or language/ entries makes those
                // later steps return at once.
                val jsonOutPath = "$resourceOutPath/json"
                LoggerUtil.logVerbose(tag, "开始解压json文件")
                this.decodeType(activity, jsonPath, jsonOutPath, key)
                //...LANGUAGE[4/4]
                var language = "enc/encl"
                language = this.shift(language, shift)
                val languagePath = "game/$language"
                val languageOutPath = "$resourceOutPath/language"
                LoggerUtil.logVerbose(tag, "开始解压language文件")
                this.decodeType(activity, languagePath, languageOutPath, key)
                //启动
                ObbUtil.getInstance()?.process()
            } catch (e: Exception) {
                LoggerUtil.logVerbose(tag, "decode: ${e.message}")
            }
        }

        /**
         * XOR-decodes one asset with keyData and unzips it into destDir. An existing destDir
         * counts as done, so that archive is never unpacked again; a failed one is removed.
         */
        private fun decodeType(
            activity: Activity,
            srcDir: String,
            destDir: String,
            keyData: ByteArray
        ) {
            val fileDir = File(destDir)
            if (fileDir.exists()) {
                return
            }
            // The directory is created before the asset is read, and removed again if opening or
            // unzipping then fails, so the next launch tries once more.
            fileDir.mkdirs()
            try {
                val inputStream = activity.resources.assets.open(srcDir)
                val srcData = ReadUtil.readBytesWithoutLn(inputStream)!!
                val destData = ReadUtil.xor(srcData, keyData)
                // unzip is called with isTsGame false, so each archive unpacked here also sets the
                // "decodeBinFinish" preference, which later makes decodeBinFile return early for
                // non-TS games.
                if (!this.unzip(activity, destData, destDir, false)) fileDir.deleteRecursively()
            } catch (e: Exception) {
                LoggerUtil.logVerbose(tag, "decodeType: ${e.message}")
                fileDir.deleteRecursively()
            }
        }

        /**
         * Decrypts "game/<binFileName>.bin" with XXTEA and unzips it. For non-TS games the
         * "decodeBinFinish" preference limits this to one successful run. TS games unpack on every
         * call straight into preloadPath. A failure opening the asset is not caught here.
         */
        fun decodeBinFile(
            activity: Activity,
            preloadPath: String,
            binFileName: String,
            isTsGame: Boolean
        ) {
            LoggerUtil.logVerbose(tag, "开始处理bin文件：$binFileName")

            val sp = activity.getSharedPreferences("decode_bin", Context.MODE_PRIVATE)
            val decodeBinFinish = sp.getBoolean("decodeBinFinish", false)
            LoggerUtil.logDebug(tag, "decodeBinFinish: $decodeBinFinish")
            if (decodeBinFinish && !isTsGame) {
                LoggerUtil.logDebug(tag, "bin文件已经处理，无需再处理")
                return
            }

            val binPath = "game/$binFileName.bin"
            // Asset open and read errors propagate to the caller; only the XXTEA step below turns
            // an error into null, and a null result skips unzipping.
            val inputStream = activity.resources.assets.open(binPath)
            val srcData = ReadUtil.readBytesWithoutLn(inputStream)!!
            val destData = EncodeJsonReader.getInstance()?.xxTeaDecode(srcData)
            var destPath = preloadPath
            if (!isTsGame) {
                val realUrl = SdkParams.getInstance()!!.realUrl
                destPath += this.getFileDirByUrl(realUrl)
            }
            if (destData != null) {
                this.unzip(activity, destData, destPath, isTsGame)
            }
        }

        /**
         * Each entry is written under dir, and names ending in "/" only create directories. Any
         * error returns false before the finish flag is set.
         */
        private fun unzip(
            activity: Activity,
            destData: ByteArray,
            dir: String,
            isTsGame: Boolean
        ): Boolean {
            LoggerUtil.logVerbose(tag, "开始解压bin文件")
            try {
                // Entry names are appended to this prefix as they stand, so "img/a.png" lands at
                // dir/img/a.png.
                val strDirectory = "$dir/"
                val inStream = ZipInputStream(ByteArrayInputStream(destData))
                var f: File
                while (true) {
                    val entry = inStream.nextEntry
                    if (entry != null) {
                        var bfOut: BufferedOutputStream? = null
                        try {
                            val entryName = entry.name
                            f = File("$strDirectory$entryName")
                            if (!entryName.endsWith("/")) {
                                val b = ByteArray(4096)
                                val parentFile = File(f.parent)
                                if (!parentFile.exists()) {
                                    parentFile.mkdirs()
                                }
                                val fOut = FileOutputStream(f)
                                bfOut = BufferedOutputStream(fOut, b.size)
                                var iRead: Int
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // not of the whole archive, so this loop copies exactly one file.
                                while ((inStream.read(b, 0, b.size).also { iRead = it }) != -1) {
                                    bfOut.write(b, 0, iRead)
                                }
                                bfOut.flush()
                                bfOut.close()
                            } else {
                                f.mkdirs()
                            }
                        } catch (e: Exception) {
                            // A failure on one entry stops the whole extraction. Files already
                            // written stay on disk, and decodeType removes its folder when it sees
                            // false.
                            LoggerUtil.logVerbose(tag, "unzip: ${e.message}")
                            inStream.close()
                            bfOut?.close()
                            return false
                        }
                    } else {
                        inStream.close()
                        break
                    }
                }
            } catch (e: Exception) {
                // Reached for errors outside an entry's own handling, such as nextEntry failing on
                // data that is not a valid zip.
                LoggerUtil.logVerbose(tag, "bin文件解压异常")
                return false
            }
            // Only a pass with no errors sets the flag, and only for non-TS games.
            if (!isTsGame) {
                val sp = activity.getSharedPreferences("decode_bin", Context.MODE_PRIVATE)
                val editor = sp.edit()
                editor.putBoolean("decodeBinFinish", true)
                editor.apply()
            }
            LoggerUtil.logVerbose(tag, "bin文件解压完成")
            return true
        }

        /**
         * Keeps everything up to and including the last "/", turns the first "://" into "/" and
         * every remaining ":" into "#0A", so the result works as a relative path. A string with no
         * "/" yields an empty string.
         */
        fun getFileDirByUrl(urlString: String): String {
            var output =
                urlString.substring(0, urlString.lastIndexOf('/') + 1)
            val regex = Regex("://")
            //...protocol
            output = regex.replaceFirst(output, "/")
            //...port
            output = output.replace(":", "#0A")
            return output
        }

        /**
         * Removes every whitespace character, so "a |\t3\n" becomes "a|3"; null gives an empty
         * string.
         */
        fun removeBlank(source: String?): String {
            var result = ""
            if (source != null) {
                result = Regex("\\s*|\t|\r|\n").replace(source, "")
            }
            return result
        }

        private fun shift(src: String, offset: Int): String {
            val result = StringBuilder()
            for (char in src) {
                result.append(shift(char, offset))
            }
            return result.toString()
        }

        /**
         * Rotates ASCII lowercase and uppercase letters within 26 and digits within 10, and leaves
         * any other character as is. With offset 3, "z" gives "c" and "8" gives "1".
         */
        private fun shift(c: Char, offset: Int): Char {
            val i = c.toInt()
            if (i in 97..122) {
                return ((i - 97 + offset) % 26 + 97).toChar()
            }
            if (i in 65..90) {
                return ((i - 65 + offset) % 26 + 65).toChar()
            }
            return if (i in 48..57) {
                ((i - 48 + offset) % 10 + 48).toChar()
            } else i.toChar()
        }

        /**
         * Shows a dialog that back presses and outside taps cannot dismiss. Its OK button either
         * ends the whole process with status 0 or just closes the dialog, depending on exitGame.
         */
        fun systemAlert(activity: Activity, msg: String, exitGame: Boolean) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.alert)
            builder.setMessage(msg)
            builder.setIcon(android.R.drawable.ic_dialog_info)
            builder.setCancelable(false)
            builder.setNegativeButton(R.string.ok) { dialog, _ ->
                if (exitGame) {
                    exitProcess(0)
                } else {
                    dialog.dismiss()
                }
            }
            builder.show()
        }

    }

}
