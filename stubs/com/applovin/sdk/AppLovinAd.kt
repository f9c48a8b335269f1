// Stand-in for the AppLovin SDK's AppLovinAd; the AppLovin internal stand-ins record their last call here.
package com.applovin.sdk

interface AppLovinAd

@JvmField var lastCall: List<Any?>? = null

fun record(vararg v: Any?) { lastCall = v.toList() }
