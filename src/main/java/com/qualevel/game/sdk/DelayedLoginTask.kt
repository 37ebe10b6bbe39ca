/*
 * Runs on a Timer thread and sends factory.loginCheckResult to the page as a START_GAME notice.
 * Nothing is sent unless mActivity is a MainActivity.
 */
package com.qualevel.game.sdk

import com.qualevel.game.MainActivity
import com.qualevel.game.utils.GameNoticeType
import java.util.TimerTask

/**
 * Hands the passed login check's answer to the game page.
 */
class DelayedLoginTask(private val factory: SdkFactory) : TimerTask() {

    override fun run() {
        (factory.mActivity as? MainActivity)?.sendToPage(GameNoticeType.START_GAME, factory.loginCheckResult)
    }

}
