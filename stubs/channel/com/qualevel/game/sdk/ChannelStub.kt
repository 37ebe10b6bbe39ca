/*
 * Stand-in for the channel SDK (sign-in, billing, ads), its analytics and its player-status
 * report, which are not rebuilt here. Sign-in gives the device's id and a fresh token, billing
 * answers unpaid, ads answer that none was shown, and the rest logs what was asked.
 */
package com.qualevel.game.sdk

import android.app.Activity
import android.provider.Settings
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.MainActivity
import com.qualevel.game.utils.LoggerUtil
import java.util.UUID

class ChannelStub(private val factory: SdkFactory, private val activity: Activity) : SdkAction, SdkLifeCycle {

    private val tag = "ChannelStub"

    override fun setProductIdSetting(productPrefix: String, productIdMap: JSONObject) {
        LoggerUtil.logVerbose(tag, "products: $productPrefix $productIdMap")
    }

    override fun setExtra(extra: JSONObject) {
        LoggerUtil.logVerbose(tag, "extra: $extra")
    }

    override fun initAndLogin() {
        login()
    }

    override fun login() {
        val uid = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: "device"
        factory.startGame(hashMapOf("uid" to uid, "token" to UUID.randomUUID().toString()))
    }

    override fun logout() {
        LoggerUtil.logVerbose(tag, "logout")
        (activity as? MainActivity)?.channelLoginButtonVisible(true)
    }

    override fun switchAccount() {
        logout()
        login()
    }

    override fun pei(message: String) {
        LoggerUtil.logVerbose(tag, "pei, unpaid: $message")
    }

    override fun peiTS(id: String, callback: SdkPeiTSCallback) {
        callback.onResult(JSONObject().fluentPut("id", id).fluentPut("paid", false).toJSONString())
    }

    override fun showAd(callback: SdkAdCallback) {
        callback.onResult(JSONObject().fluentPut("shown", false).toJSONString())
    }

    override fun giveLike(message: String) {
        LoggerUtil.logVerbose(tag, "giveLike: $message")
    }

    override fun contact() {
        LoggerUtil.logVerbose(tag, "contact")
    }

    override fun report2Sdk(message: String) {
        LoggerUtil.logVerbose(tag, "report2Sdk: $message")
    }

    override fun userCenter() {
        LoggerUtil.logVerbose(tag, "userCenter")
    }

    override fun getAudi(callback: SdkSelfCallback) {
        LoggerUtil.logVerbose(tag, "getAudi")
    }

    override fun onResume() {
        LoggerUtil.logVerbose(tag, "onResume")
    }

    override fun onPause() {
        LoggerUtil.logVerbose(tag, "onPause")
    }

    override fun onDestroy() {
        LoggerUtil.logVerbose(tag, "onDestroy")
    }
}

class AnalyticsStub : SdkAnalytics {

    private val tag = "AnalyticsStub"

    override fun init(activity: Activity) = LoggerUtil.logVerbose(tag, "init")
    override fun startLoadCfg() = LoggerUtil.logVerbose(tag, "startLoadCfg")
    override fun finishLoadCfg() = LoggerUtil.logVerbose(tag, "finishLoadCfg")
    override fun startUpgrade() = LoggerUtil.logVerbose(tag, "startUpgrade")
    override fun finishUpgrade() = LoggerUtil.logVerbose(tag, "finishUpgrade")
    override fun startGame() = LoggerUtil.logVerbose(tag, "startGame")
    override fun loginAccount() = LoggerUtil.logVerbose(tag, "loginAccount")
    override fun selectServer() = LoggerUtil.logVerbose(tag, "selectServer")
    override fun exitGame() = LoggerUtil.logVerbose(tag, "exitGame")
    override fun putUp(userEp: String?) = LoggerUtil.logVerbose(tag, "putUp: $userEp")
}

class LetStatusStub : SdkLetStatus {

    override fun letStatus(url: String?) = LoggerUtil.logVerbose("LetStatusStub", "letStatus: $url")
}
