/*
 * Every call returns Unit. Results that come later, for peiTS, showAd and getAudi, arrive through
 * one-method callbacks that pass a String.
 */
package com.qualevel.game.sdk

import com.alibaba.fastjson.JSONObject

/**
 * What a channel's SDK does for the game: sign-in, billing, ads and its own pages.
 */
interface SdkAction {
    fun setProductIdSetting(productPrefix: String, productIdMap: JSONObject)
    fun setExtra(extra: JSONObject)
    fun initAndLogin()
    fun login()
    fun logout()
    fun switchAccount()
    fun pei(message: String)
    fun peiTS(id: String, callback: SdkPeiTSCallback)
    fun showAd(callback: SdkAdCallback)
    fun giveLike(message: String)
    fun contact()
    fun report2Sdk(message: String)
    fun userCenter()
    fun getAudi(callback: SdkSelfCallback)
}
