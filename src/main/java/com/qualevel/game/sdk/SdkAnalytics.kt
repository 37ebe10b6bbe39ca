/*
 * Events for a channel's analytics, paired as start and finish for config loading and upgrading;
 * init takes the activity.
 */
package com.qualevel.game.sdk

import android.app.Activity

interface SdkAnalytics {
    fun init(activity: Activity)
    fun startLoadCfg()
    fun finishLoadCfg()
    fun startUpgrade()
    fun finishUpgrade()
    fun startGame()
    fun loginAccount()
    fun selectServer()
    fun exitGame()
    fun putUp(userEp: String?)
}
