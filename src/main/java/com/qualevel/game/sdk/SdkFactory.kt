/*
 * Wraps a channel-specific SDK behind one object. The constructor gets the action, lifecycle,
 * analytics and player-feedback helpers from SdkCreator and passes them the product and extra
 * settings from SdkParams. Most public methods then just forward to one of these helpers and do
 * nothing when it is null. startGame runs the login check on a background thread and stores the
 * raw reply in mLoginCheckResult; it then either shows a blocking dialog that ends the process or
 * schedules DelayedLoginTask. The companion's sdkName is used by the URL, the language rules and
 * the dialog rules, so initSdkName should run before those are called.
 */
package com.qualevel.game.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.qualevel.game.BuildConfig
import com.qualevel.game.MainActivity
import com.qualevel.game.R
import com.qualevel.game.utils.LoggerUtil
import com.qualevel.game.utils.ReadUtil
import com.qualevel.game.utils.SharedPref
import java.net.URLEncoder
import java.util.Timer
import kotlin.system.exitProcess
import org.json.JSONObject

class SdkFactory(activity: Activity, savedState: Bundle?, sdkParams: SdkParams) {

    private val tag = "SdkFactory"

    // -----------------------------------------------------------
    //         渠道的个性化变量
    // -----------------------------------------------------------

    // SDK
    companion object {
        /**
         * Shared by all instances and stays empty until initSdkName runs; while it is empty, the
         * login URL ends with an empty sdk value.
         */
        var sdkName : String = ""
        /* 根据渠道标识设置sdkName，取值全部大写 */
        fun initSdkName() {
            // Several flavors map to one code: tianci, tiancift and tiancien all give TC, and
            // honghu, hhweb and duole all give HH. Any flavor not listed here gives an empty
            // string.
            if (BuildConfig.FLAVOR == "heishi") sdkName = "BS"
            else if (BuildConfig.FLAVOR == "ruixing") sdkName = "RX"
            else if (BuildConfig.FLAVOR == "xx") sdkName = "XX"
            else if (BuildConfig.FLAVOR == "tianci") sdkName = "TC"
            else if (BuildConfig.FLAVOR == "tiancift") sdkName = "TC"
            else if (BuildConfig.FLAVOR == "tiancien") sdkName = "TC"
            else if (BuildConfig.FLAVOR == "zhuodong") sdkName = "ZD"
            else if (BuildConfig.FLAVOR == "zhuodonghuawei") sdkName = "ZD"
            else if (BuildConfig.FLAVOR == "honghu" || BuildConfig.FLAVOR == "hhweb") sdkName = "HH"
            else if (BuildConfig.FLAVOR == "huawei") sdkName = "HW"
            else if (BuildConfig.FLAVOR == "moya") sdkName = "MY"
            else if (BuildConfig.FLAVOR == "gosu") sdkName = "GS"
            else if (BuildConfig.FLAVOR == "dragongosu") sdkName = "GS2"
            else if (BuildConfig.FLAVOR == "vn") sdkName = "VN"
            else if (BuildConfig.FLAVOR == "tt55") sdkName = "TT55"
            else if (BuildConfig.FLAVOR == "kuaishou") sdkName = "KS"
            else if (BuildConfig.FLAVOR == "ludashi") sdkName = "LDS"
            else if (BuildConfig.FLAVOR == "jiuwan") sdkName = "TL"
            else if (BuildConfig.FLAVOR == "jiuwanpb") sdkName = "TLPB"
            else if (BuildConfig.FLAVOR == "jiuwanpbok") sdkName = "OK"
            else if (BuildConfig.FLAVOR == "iran") sdkName = "YL"
            else if (BuildConfig.FLAVOR == "myket") sdkName = "YL"
            else if (BuildConfig.FLAVOR == "chuanyin") sdkName = "RX"
            else if (BuildConfig.FLAVOR == "duole") sdkName = "HH"
            else if (BuildConfig.FLAVOR == "duoleEn") sdkName = "SS"
            else if (BuildConfig.FLAVOR == "beijilang") sdkName = "BJL"
            else if (BuildConfig.FLAVOR == "xs") sdkName = "XS"
            else if (BuildConfig.FLAVOR == "wanzi") sdkName = "WZ"
            else if (BuildConfig.FLAVOR == "miaokun") sdkName = "MK"
            else sdkName = ""
        }
    }

    // -----------------------------------------------------------
    //         变量
    // -----------------------------------------------------------

    // 源码版本
    private val sourceVersion = "20200418"

    // Activity
    var mActivity: Activity? = null

    // 保存的信息
    private var mSavedState: Bundle? = null

    // SDK参数
    private var mSdkParams: SdkParams? = null

    // Action实例
    private var mSdkAction: SdkAction? = null

    // 生命周期
    private var mSdkLifeCycle: SdkLifeCycle? = null

    // 统计
    private var mSdkAnalytics: SdkAnalytics? = null

    // 玩家反馈状态
    private var mSdkLetStatus: SdkLetStatus? = null

    /**
     * Delegated to SharedPref under the key defaultLanguage, with an empty default. changeLanguage
     * writes it, and getLanguage returns it first whenever it is not empty.
     */
    private var defaultLanguage: String by SharedPref(activity, "defaultLanguage", "")

    // 登录验证返回值
    private var mLoginCheckResult: String? = null

    // -----------------------------------------------------------
    //         方法
    // -----------------------------------------------------------
    // 构造函数
    init {
        mActivity = activity
        mSavedState = savedState
        mSdkParams = sdkParams
        // SdkCreator receives this factory while the constructor is still running, so the helpers
        // it builds get a reference before init has finished.
        mSdkAction = SdkCreator.getSdkAction(this, mActivity, mSavedState)
        mSdkLifeCycle = SdkCreator.getSdkLifeCycle(this, mActivity)
        mSdkAnalytics = SdkCreator.getSdkAnalytics()
        mSdkLetStatus = SdkCreator.getSdkLetStatus()
        // Throws if the activity is null, so a null Activity cannot get past construction.
        mSdkAnalytics?.init(mActivity!!)

        mSdkAction?.let {
            // Requires a non-null mSdkParams, and is skipped entirely when SdkCreator returned no
            // action.
            it.setProductIdSetting(mSdkParams!!.productPrefix, mSdkParams!!.productIdMap)
            it.setExtra(mSdkParams!!.extra)
        }
    }

    // 切换语言
    fun changeLanguage(message: String) {
        // Setting an empty string clears the override, so getLanguage falls back to locale
        // matching.
        this.defaultLanguage = message
    }

    // 渠道
    private var mSdkChannel: String? = null

    // 获取渠道
    fun getSdkChannel(): String? {
        return mSdkChannel
    }

    // 设置渠道
    fun setSdkChannel(sdkChannel: String) {
        mSdkChannel = sdkChannel
    }

    // 开服语言
    private var mLanguage: String? = null

    // 设置开服语言
    fun setLanguage(language: String) {
        // Read only as getLanguage's fallback, and may be overwritten there for BJL.
        mLanguage = language
    }

    // 登出
    fun logout() {
        // Like the other forwarding methods, this does nothing when no action was created.
        if (mSdkAction != null) {
            mSdkAction?.logout()
        }
    }

    // 充值
    fun pei(message: String) {
        if (mSdkAction != null) {
            mSdkAction?.pei(message)
        }
    }

    // 特殊充值
    fun peiTS(id: String, callback: SdkPeiTSCallback) {
        if (mSdkAction != null) {
            mSdkAction?.peiTS(id, callback)
        }
    }

    // 显示广告
    fun showAd(callback: SdkAdCallback) {
        if (mSdkAction != null) {
            mSdkAction?.showAd(callback)
        }
    }

    // 让评分
    fun giveLike(message: String) {
        if (mSdkAction != null) {
            mSdkAction?.giveLike(message)
        }
    }

    // 联系渠道
    fun contact() {
        if (mSdkAction != null) {
            mSdkAction?.contact()
        }
    }

    // 反馈到渠道
    fun report2Sdk(message: String) {
        if (mSdkAction != null) {
            mSdkAction?.report2Sdk(message)
        }
    }

    // 切换账号
    fun switchAccount() {
        if (mSdkAction != null) {
            mSdkAction?.switchAccount()
        }
    }

    // 展示SDK的用户中心
    fun userCenter() {
        if (mSdkAction != null) {
            mSdkAction?.userCenter()
        }
    }

    // 判断是否为龙珠工程
    fun isDragonBall(activity: Activity): Boolean {
        try {
            var appInfo = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            // A missing metaData bundle or a missing project_name key throws, and the catch turns
            // that into false.
            val projectName = appInfo.metaData.getString("project_name")!!
            if ("DragonBall" == projectName) {
                return true
            }
        } catch (e: Exception) {
            Log.e(tag, "project name is not valid")
        }
        return false
    }

    // 初始化以及自动登陆
    fun initAndLogin() {
        if (mSdkAction != null) {
            // The login analytics event is recorded even when there is no action to initialise or
            // log in.
            mSdkAction!!.initAndLogin()
        }
        analyticsLoginAccount()
    }

    // 获取一个东西
    fun getAudi(callback: SdkSelfCallback) {
        if (mSdkAction != null) {
            mSdkAction!!.getAudi(callback)
        }
    }

    // 获取生命周期
    val sdkLifeCycle: SdkLifeCycle?
        get() = mSdkLifeCycle

    // sdk登录
    fun login() {
        // Unlike initAndLogin, this records no analytics event.
        mSdkAction?.login()
    }

    // 统计：开始游戏
    fun analyticsStartGame() {
        mSdkAnalytics?.startGame()
    }

    // 统计：开始加载配置
    fun analyticsLoadCfg() {
        mSdkAnalytics?.startLoadCfg()
    }

    // 统计：结束加载配置
    fun analyticsFinishCfg() {
        mSdkAnalytics?.finishLoadCfg()
    }

    // 统计：开始加载更新
    fun analyticsStartUpgrade() {
        mSdkAnalytics?.startUpgrade()
    }

    // 统计：结束加载更新
    fun analyticsFinishUpgrade() {
        mSdkAnalytics?.finishUpgrade()
    }

    // 统计：登录账号
    fun analyticsLoginAccount() {
        mSdkAnalytics?.loginAccount()
    }

    // 统计：选择服务器
    fun analyticsSelectServer() {
        mSdkAnalytics?.selectServer()
    }

    // 统计：退出游戏
    fun analyticsExitGame() {
        mSdkAnalytics?.exitGame()
    }

    // 统计：用户参数
    fun putUP(userEp: String?) {
        mSdkAnalytics?.putUp(userEp)
    }

    // 玩家反馈状态
    fun letStatus(url: String?) {
        // Feedback status is reported only when SdkParams enables it; a null params object counts
        // as disabled.
        if (mSdkParams?.openLetStatus == true) {
            mSdkLetStatus?.letStatus(url)
        }
    }

    // 获取登录验证信息
    val loginCheckResult: String
        get() = mLoginCheckResult!!

    // 启动游戏
    fun startGame(dict: HashMap<String, String>) {
        if (mActivity != null) {
            // Assumes the activity is a MainActivity; any other Activity makes this cast throw on
            // the calling thread before the worker starts.
            val ctx: MainActivity = mActivity as MainActivity
            ctx.channelLoginButtonVisible(false)
        }
        // The network call and parsing run off the calling thread; any dialog comes back to the UI
        // through showAlertDialog's runOnUiThread.
        Thread(Runnable {
            val paramBuffer = StringBuilder()
            //用户信息
            for (entry in dict.entries) {
                val key = entry.key
                val value = entry.value
                paramBuffer.append(key).append("=").append(value).append("&")
            }
            //系统信息
            for ((key, value) in getSysInfo()) {
                // Caller pairs come first, then device info, each followed by &. For example,
                // {uid=7} gives uid=7&osVersion=…&model=…&, and the format then appends
                // os=Android&sdk=<sdkName>. HashMap order is not fixed, and only brand and model
                // are URL-encoded; caller values go in as given.
                paramBuffer.append(key).append("=").append(value).append("&")
            }
            //拼接的查询参数， 最后一个字符不是&
            val loginCheckServer = mSdkParams!!.loginCheckServer
            val urlString = String.format("%s/loginchecknative?%sos=Android&sdk=%s", loginCheckServer, paramBuffer.toString(), sdkName)
            LoggerUtil.logVerbose(tag, "sdk登录验证url:$urlString")

            // 登录验证失败，最多重试3次
            mLoginCheckResult = ReadUtil.getWithTry(urlString, 3)
            LoggerUtil.logVerbose(tag, "sdk登录验证返回：$mLoginCheckResult")
            // A null or empty reply means every attempt failed, and confirming the dialog ends the
            // game.
            if (mLoginCheckResult == null || mLoginCheckResult!!.isEmpty()) {
                showAlertDialog(mActivity!!.getString(R.string.check_network))
                return@Runnable
            }
            try {
                val obj = JSONObject(mLoginCheckResult!!)
                val code = obj.getInt("code")
                // A non-zero code blocks entry. msg is used before message, BJL gets no dialog and
                // simply stays where it is, and a reply with neither key also returns without a
                // dialog.
                if (code != 0) {
                    if (obj.has("msg")) {
                        // 北极狼sdk不需要弹窗
                        if (sdkName != "BJL") {
                            val msg = obj.getString("msg")
                            showAlertDialog(msg)
                        }
                        return@Runnable
                    }
                    if (obj.has("message")) {
                        // 北极狼sdk不需要弹窗
                        if (sdkName != "BJL") {
                            val msg = obj.getString("message")
                            showAlertDialog(msg)
                        }
                    }
                    return@Runnable
                }
            } catch (e: Exception) {
                // A reply that is not JSON or has no integer code ends up here and falls through
                // to entering the game.
                LoggerUtil.logVerbose(tag, e.message ?: "")
            }
            // 验证通过或返回内容无法解析时，继续进入游戏
            if (mActivity != null && mActivity is MainActivity) {
                // Runs after 100 ms on a new Timer thread, not on the UI thread.
                Timer().schedule(DelayedLoginTask(this@SdkFactory), 100L)
            }
        }).start()
    }

    // 获取编码后的系统信息
    private fun getSysInfo(): HashMap<String, String> {
        val info = HashMap<String, String>()
        try {
            val osVersion = Build.VERSION.SDK_INT.toString()
            val packageName = mActivity!!.application.packageName
            val context = mActivity!!.applicationContext
            val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
            val brand = URLEncoder.encode(Build.BRAND, "UTF-8")
            val model = URLEncoder.encode(Build.MODEL, "UTF-8")
            // Every put happens after all values are computed, so any failure returns an empty map
            // rather than a partial one.
            info["osVersion"] = osVersion
            info["packageName"] = packageName
            info["appVersion"] = appVersion
            info["sourceVersion"] = sourceVersion
            info["brand"] = brand
            info["model"] = model
        } catch (e: Exception) {
            LoggerUtil.logVerbose(tag, "getSysInfo " + e.message)
        }
        return info
    }

    // 获取语言
    fun getLanguage(): String? {
        // 如果有默认语言
        val defaultLang = defaultLanguage
        // A language set through changeLanguage overrides both the system locale and the
        // supportLang list.
        if (defaultLang.isNotEmpty()) {
            return defaultLang
        }

        try {
            // 如果配置了多语言支持
            val clientParams = mSdkParams!!.clientParams
            if (clientParams != null && clientParams.containsKey("supportLang")) {
                // 获取系统设置语言
                val sysLang = mActivity!!.resources.configuration.locale.language
                LoggerUtil.logVerbose(tag, "本地手机系统设置语言：$sysLang")
                // 如果是北极狼，根据语种决定返回值
                if ("BJL" == sdkName) {
                    // For BJL this replaces any value from setLanguage, and the new value stays as
                    // the fallback for later calls.
                    mLanguage = if (sysLang.contains("zh")) "cn" else "en"
                }
                // 获取支持的语言列表
                val langsArray = clientParams.getJSONArray("supportLang")
                val langsLen = langsArray.size
                if (langsLen <= 0) {
                    // An empty list falls back to mLanguage, which may still be null.
                    return mLanguage
                }
                // Entries are checked in list order. With a system language of zh, the list [tw,
                // zh] returns tw through the zh/tw rule, while [zh, tw] returns zh because
                // startsWith matches first.
                for (i in 0 until langsLen) {
                    val langKey = langsArray.getJSONObject(i).getString("lang")
                    // 如果匹配
                    if (sysLang.startsWith(langKey)) {
                        return langKey
                    } else if (sysLang.contains("zh") && langKey == "tw") {
                        // 如果中文并且是台湾，返回台湾语言
                        return "tw"
                    }
                }
            }
        } catch (e: Exception) {
            // A malformed entry or a missing lang field ends the search, and the method falls back
            // to mLanguage.
            LoggerUtil.logVerbose(tag, "getLanguage " + e.message)
        }
        // 最后的备用手段
        return mLanguage
    }

    // 显示提示弹窗，确认后退出游戏
    private fun showAlertDialog(msg: String) {
        val activity = mActivity
        // Called from startGame's worker thread, so the activity may already be gone by the time
        // the check finishes.
        if (activity == null || activity.isDestroyed) {
            return
        }
        activity.runOnUiThread {
            val dialog = AlertDialog.Builder(activity)
            dialog.setTitle(R.string.alert)
            dialog.setMessage(msg)
            dialog.setIcon(android.R.drawable.ic_dialog_info)
            // The dialog cannot be dismissed without pressing OK, which records the exit event,
            // finishes the activity and exits the process with status 0.
            dialog.setCancelable(false)
            dialog.setPositiveButton(R.string.ok) { _, _ ->
                analyticsExitGame()
                mActivity?.finish()
                exitProcess(0)
            }
            dialog.show()
        }
    }
}
