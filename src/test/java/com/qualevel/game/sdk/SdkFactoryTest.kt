/*
 * Checks the order in which SdkFactory.getLanguage chooses: a language saved through
 * changeLanguage first, then a device language found in clientParams' supportLang, then the one
 * given to setLanguage. Config qualifiers set the device language for each test.
 */
package com.qualevel.game.sdk

import android.app.Activity
import com.alibaba.fastjson.JSONObject
import com.qualevel.game.loadParams
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SdkFactoryTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun factory(vararg supportLang: String): SdkFactory {
        val params = loadParams(activity)
        // Builds supportLang as a list such as [{"lang":"en"},{"lang":"fr"}].
        params.clientParams = JSONObject().fluentPut("supportLang", supportLang.map { JSONObject().fluentPut("lang", it) })
        // setLanguage("ko") gives every factory the same fallback.
        return SdkFactory(activity, null, params).apply { setLanguage("ko") }
    }

    @Test
    @Config(qualifiers = "fr")
    fun languageIsTheSavedOneThenASupportedSystemOneThenTheSetOne() {
        // The device's fr is not supported, so the set ko is used. Once fr is added, the device
        // language wins.
        assertEquals("ko", factory("en").getLanguage())
        assertEquals("fr", factory("en", "fr").getLanguage())
        // The changed language is kept and read back by a later factory, ahead of the supported
        // device language.
        factory().changeLanguage("de")
        assertEquals("de", factory("en", "fr").getLanguage())
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun chineseGivesTw() {
        // A zh-rCN device maps to tw when tw is supported.
        assertEquals("tw", factory("en", "tw").getLanguage())
    }
}
