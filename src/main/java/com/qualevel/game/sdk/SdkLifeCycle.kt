/*
 * Called by MainActivity after each of its own super calls, and skipped when null.
 */
package com.qualevel.game.sdk

/**
 * The activity's lifecycle, as MainActivity forwards it to the channel.
 */
interface SdkLifeCycle {
    fun onResume()
    fun onPause()
    fun onDestroy()
}
