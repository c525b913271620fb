/*
 * Runs each JS API once, in order, against PluginHost and prints its answer. It then has the stub
 * SDK deliver a message, a revoke and a notification click, so the printed events show what the
 * mini program receives.
 */
package com.torridor.wx369499c8a9c4c19e

import com.tencent.qcloud.tim.push.TIMPushManager
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: prints what the mini program receives. */
@RunWith(RobolectricTestRunner::class)
class PushPluginExample {
    @Test
    fun run() {
        val host = PluginHost()
        host.plugin.eventListener = { println("event: $it") }
        println("getPluginID: ${host.plugin.getPluginID()}")
        val calls = listOf(
            "init" to null,
            "getPlatform" to null,
            "getVersion" to null,
            "setRegistrationID" to """{"registrationID": "device-1"}""",
            "registerPush" to """{"sdkAppID": 1400000001, "appKey": "app-key"}""",
            "getRegistrationID" to null,
            "setCustomBadgeNumber" to """{"badgeNumber": 3}""",
            "createNotificationChannel" to """{"channelID": "news", "channelName": "News"}""",
            "disablePostNotificationInForeground" to """{"disable": true}""",
            "unRegisterPush" to null,
        )
        for ((methodName, data) in calls) {
            // A sync API returns a value or Unit, while an async one returns null, so the elvis
            // waits for its queued answer; Unit prints as done.
            val answer = host.call(methodName, data?.let(::JSONObject)) ?: host.answer()
            host.idle()
            println("$methodName: ${if (answer == Unit) "done" else answer}")
        }
        // These act as the push server, and their events show up in the printed output only after
        // the final idle.
        TIMPushManager.receiveMessage("""{"title": "Hello"}""")
        TIMPushManager.revokeMessage("message-1")
        TIMPushManager.clickNotification("""{"page": "index"}""")
        host.idle()
    }
}
