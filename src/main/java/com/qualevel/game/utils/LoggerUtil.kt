/*
 * Static wrappers over Android's Log that write verbose and debug messages under the caller's tag.
 */
package com.qualevel.game.utils

import android.util.Log

class LoggerUtil {

    companion object {

        fun logVerbose(tag: String, msg: String) {
            Log.v(tag, msg)
        }

        fun logDebug(tag: String, msg: String) {
            Log.d(tag, msg)
        }

    }

}
