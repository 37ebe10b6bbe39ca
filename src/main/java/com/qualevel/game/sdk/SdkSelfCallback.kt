/*
 * One-method callback carrying a String result, taken by getAudi.
 */
package com.qualevel.game.sdk

fun interface SdkSelfCallback {
    fun onResult(result: String)
}
