/*
 * A channel hook that receives one URL, which may be null.
 */
package com.qualevel.game.sdk

/**
 * Reports the URL that the player could not reach.
 */
interface SdkLetStatus {
    fun letStatus(url: String?)
}
