/*
 * Checks PushPlugin's JS APIs end to end through PluginHost, the bound PushService and the
 * in-memory TIMPushManager stub. Answers are checked as errCode, errMsg and Base64 data, and
 * events as maps of eventName and data.
 */
package com.torridor.wx369499c8a9c4c19e

import android.app.NotificationManager
import android.os.Binder
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Parcel
import com.tencent.qcloud.tim.push.TIMPushManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushPluginTest {
    private val host = PluginHost()

    /**
     * A positive ID and a non-empty key, so the stub succeeds and answers with the registration
     * ID.
     */
    private fun register() = host.ask("registerPush", JSONObject("""{"sdkAppID": 1400000001, "appKey": "key"}"""))

    private fun assertAnswer(errCode: Int, errMsg: String, data: String?, answer: JSONObject) {
        assertEquals(errCode, answer.getInt("errCode"))
        assertEquals(errMsg, answer.getString("errMsg"))
        // Expected data is compared in its encoded form. A null expects no data key at all, since
        // opt gives null for a missing key.
        assertEquals(data?.let(PayloadCodec::encode), answer.opt("data"))
    }

    private fun assertEvent(eventName: String, data: String) =
        assertEquals(mapOf("data" to data, "eventName" to eventName), host.events.poll())

    @Test
    fun syncApisAnswerAtOnce() {
        assertEquals("Android", host.call("getPlatform"))
        assertEquals("9.0.1", host.call("getVersion"))
        assertEquals("wx369499c8a9c4c19e", host.plugin.getPluginID())
    }

    @Test
    fun registerPushAnswersTheRegistrationIdOrTheSdkError() {
        assertEquals(0, register().getInt("errCode"))
        // Without data, the call must still reach the SDK, whose stub answers 1 for a non-positive
        // ID or an empty key.
        assertAnswer(1, "invalid sdkAppID or appKey", null, host.ask("registerPush"))
    }

    @Test
    fun setRegistrationIdIsTheOneRegistered() {
        assertAnswer(0, "success", null, host.ask("setRegistrationID", JSONObject("""{"registrationID": "device-7"}""")))
        // The stub keeps an ID set before registering, so registration answers device-7 instead of
        // a random UUID.
        assertAnswer(0, "success", "device-7", register())
        assertAnswer(0, "success", "device-7", host.ask("getRegistrationID"))
    }

    @Test
    fun unRegisterPushEndsTheRegistration() {
        register()
        assertAnswer(0, "success", null, host.ask("unRegisterPush"))
        // Once unregistered, the stub answers 2 to both lookups and a second unregister.
        assertAnswer(2, "not registered", null, host.ask("getRegistrationID"))
        assertAnswer(2, "not registered", null, host.ask("unRegisterPush"))
    }

    @Test
    fun setCustomBadgeNumberReachesTheSdkUnlessDataIsNull() {
        assertAnswer(0, "success", null, host.ask("setCustomBadgeNumber", JSONObject("""{"badgeNumber": 7}""")))
        assertEquals(7, TIMPushManager.badgeNumber)
        // 800000 is not one of the stub's codes, so the plugin rejects null data itself, and the
        // badge stays at 7.
        assertAnswer(800000, "badgeNumber is null", null, host.ask("setCustomBadgeNumber"))
        assertEquals(7, TIMPushManager.badgeNumber)
    }

    @Test
    fun createNotificationChannelCreatesTheChannel() {
        val options = JSONObject("""{"channelID": "orders", "channelName": "Orders"}""")
        assertAnswer(0, "success", null, host.ask("createNotificationChannel", options))
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The stub creates the channel through the system NotificationManager, which Robolectric
        // records.
        assertEquals("Orders", manager?.getNotificationChannel("orders")?.name)
        options.remove("channelID")
        // Without channelID the stub answers 3.
        assertEquals(3, host.ask("createNotificationChannel", options).getInt("errCode"))
    }

    @Test
    fun disablePostNotificationInForegroundSetsTheSdkFlag() {
        fun disable(data: String?): Boolean {
            host.call("disablePostNotificationInForeground", data?.let(::JSONObject))
            // Answers once the flag is set
            host.ask("getRegistrationID")
            return TIMPushManager.disableForegroundNotification
        }
        assertTrue(disable("""{"disable": true}"""))
        assertFalse(disable("""{"disable": false}"""))
        disable("""{"disable": true}""")
        // Null data must clear the flag, since true was set just before.
        assertFalse(disable(null))
    }

    @Test
    fun pushEventsReachTheMiniProgram() {
        // Answers once the listener is registered
        host.ask("getRegistrationID")
        TIMPushManager.receiveMessage("""{"text": "hi"}""")
        // Message payloads arrive Base64-encoded, while revoke IDs are passed as plain text.
        assertEvent("message_received", PayloadCodec.encode("""{"text": "hi"}"""))
        TIMPushManager.revokeMessage("msg-1")
        assertEvent("message_revoked", "msg-1")
    }

    @Test
    fun notificationClickBeforeInitIsSentOnceOnInit() {
        host.ask("getRegistrationID")
        TIMPushManager.clickNotification("ext-1")
        host.idle()
        // Before init, the plugin holds the click back instead of sending it.
        assertNull(host.events.poll())
        host.call("init")
        host.idle()
        assertEvent("notification_clicked", PayloadCodec.encode("ext-1"))
        host.call("init")
        host.idle()
        // A second init does not resend a click that was already delivered.
        assertNull(host.events.poll())
        TIMPushManager.clickNotification("ext-2")
        host.idle()
        assertEvent("notification_clicked", PayloadCodec.encode("ext-2"))
    }

    @Test
    fun callsBeforeTheBindingConnectsRunInOrderOnceItDoes() {
        // Without idle, the binding is not delivered yet, so the calls below must wait.
        val host = PluginHost(connect = false)
        host.call("setRegistrationID", JSONObject("""{"registrationID": "early"}"""))
        host.call("registerPush", JSONObject("""{"sdkAppID": 1, "appKey": "key"}"""))
        assertNull(host.answers.poll())
        host.idle()
        // Answers come in call order: first setRegistrationID, then registerPush, which answers
        // with the ID set just before it.
        assertAnswer(0, "success", null, host.answer())
        assertAnswer(0, "success", "early", host.answer())
    }

    @Test
    fun callsThatADyingPushManagerLosesRunOnceItRestarts() {
        // The plugin's only binding. Calling onServiceConnected by hand swaps the binder it uses.
        val connection = shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.single()
        connection.onServiceConnected(null, DyingBinder(host.binder, 1))
        host.call("setRegistrationID", JSONObject("""{"registrationID": "device-9"}"""))
        // Gives the lost call time to fail, and it must stay unanswered while no live binder
        // exists.
        Thread.sleep(1000)
        assertNull(host.answers.poll())
        // Reconnecting with the live binder must replay the call that was lost.
        connection.onServiceConnected(null, host.binder)
        assertAnswer(0, "success", null, host.answer())
    }
}

/** A push manager's binder whose main process dies after the given number of calls. */
class DyingBinder(private val binder: IBinder, private var calls: Int) : Binder() {
    /**
     * Turns false only after a transaction has been refused. With calls = 1, it stays true after
     * the first forwarded call, because calls is then 0.
     */
    override fun isBinderAlive() = calls >= 0

    /**
     * calls-- compares before it decrements. Starting from 1, the first transaction is forwarded
     * and leaves 0, and every later one throws and drives calls negative.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
        if (calls-- > 0) binder.transact(code, data, reply, flags) else throw DeadObjectException()
}
