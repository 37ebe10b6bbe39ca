/*
 * Receives peiTS's String result, which MainActivity passes on as a PEI_NATIVE notice.
 */
package com.qualevel.game.sdk

fun interface SdkPeiTSCallback {
    fun onResult(result: String)
}
