/*
 * Receives the ad's String result, which MainActivity passes on as a SHOW_AD notice.
 */
package com.qualevel.game.sdk

fun interface SdkAdCallback {
    fun onResult(result: String)
}
