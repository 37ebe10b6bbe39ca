/*
 * getSdkAction must be called before getSdkLifeCycle. The lifecycle is the same ChannelStub that
 * getSdkAction last created, and it is null before that call. Each getSdkAction call replaces the
 * kept channel, and a null activity throws. Analytics and status objects are new on every call.
 */
package com.qualevel.game.sdk

import android.app.Activity
import android.os.Bundle

/**
 * Creates the channel's implementations. This flavor (heishi, sdkName BS) has one channel,
 * the stand-ins in stubs/channel.
 */
object SdkCreator {

    private var channel: ChannelStub? = null

    fun getSdkAction(factory: SdkFactory, activity: Activity?, savedState: Bundle?): SdkAction? {
        channel = ChannelStub(factory, activity!!)
        return channel
    }

    fun getSdkLifeCycle(factory: SdkFactory, activity: Activity?): SdkLifeCycle? {
        return channel
    }

    fun getSdkAnalytics(): SdkAnalytics? {
        return AnalyticsStub()
    }

    fun getSdkLetStatus(): SdkLetStatus? {
        return LetStatusStub()
    }

}
