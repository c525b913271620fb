/*
 * Runs a bound Android service that exposes a PushManager binder and forwards each remote call to
 * TIMPushManager, relaying the SDK's result back through the caller's ResultCallback. Push events
 * reach the SDK listener added in onCreate and are fanned out to every MessageCallback that
 * clients registered through addMessageCallback. A client therefore gets events only after the
 * service has been created and after it has registered its callback, and every binding shares one
 * stub and one callback list.
 */
package com.torridor.wx369499c8a9c4c19e

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import com.tencent.qcloud.tim.push.TIMPushCallback
import com.tencent.qcloud.tim.push.TIMPushListener
import com.tencent.qcloud.tim.push.TIMPushManager

/** Serves the push manager in the app's main process over the push SDK. */
class PushService : Service() {
    /**
     * RemoteCallbackList drops a callback once its client process dies, so broadcasts skip dead
     * clients without further checks.
     */
    private val messageCallbacks = RemoteCallbackList<MessageCallback>()

    /**
     * Adapts an SDK callback to the remote ResultCallback, passing code, message and data through
     * unchanged.
     */
    private fun answer(callback: ResultCallback) = object : TIMPushCallback {
        override fun onSuccess(data: String?) = callback.onSuccess(data)

        override fun onError(code: Int, msg: String, data: String?) = callback.onError(code, msg, data)
    }

    // RemoteCallbackList allows one broadcast at a time
    @Synchronized
    private fun broadcast(event: (MessageCallback) -> Unit) {
        // beginBroadcast returns the number of live callbacks and fixes the set that
        // getBroadcastItem reads until finishBroadcast. A callback registered during a broadcast
        // is seen only by the next one.
        val count = messageCallbacks.beginBroadcast()
        for (i in 0 until count) event(messageCallbacks.getBroadcastItem(i))
        messageCallbacks.finishBroadcast()
    }

    /**
     * Each method hands its work straight to TIMPushManager, and those that take a ResultCallback
     * wrap it with answer so the result travels back across the binder.
     */
    private val pushManager = object : PushManager.Stub() {
        override fun addMessageCallback(callback: MessageCallback) {
            messageCallbacks.register(callback)
        }

        // Takes no callback, so the remote caller learns of nothing beyond the call returning.
        override fun setDisableForegroundNotification(disable: Boolean) =
            TIMPushManager.disablePostNotificationInForeground(disable)

        override fun register(appID: Int, appKey: String, callback: ResultCallback) =
            TIMPushManager.registerPush(this@PushService, appID, appKey, answer(callback))

        override fun setRegistrationId(registrationID: String, callback: ResultCallback) =
            TIMPushManager.setRegistrationID(registrationID, answer(callback))

        override fun getRegistrationId(callback: ResultCallback) = TIMPushManager.getRegistrationID(answer(callback))

        override fun unregister(callback: ResultCallback) = TIMPushManager.unRegisterPush(answer(callback))

        override fun setBadgeNumber(badgeNumber: Int, callback: ResultCallback) =
            TIMPushManager.setBadgeNumber(badgeNumber, answer(callback))

        override fun createNotificationChannel(options: String, callback: ResultCallback) =
            TIMPushManager.createNotificationChannel(this@PushService, options, answer(callback))
    }

    override fun onCreate() {
        super.onCreate()
        // Added once per service creation, but because broadcast reads messageCallbacks at event
        // time, callbacks registered later still get events.
        TIMPushManager.addPushListener(object : TIMPushListener {
            override fun onRecvPushMessage(message: String) = broadcast { it.onMessageReceived(message) }

            override fun onRevokePushMessage(messageID: String) = broadcast { it.onMessageRevoked(messageID) }

            override fun onNotificationClicked(ext: String) = broadcast { it.onNotificationClicked(ext) }
        })
    }

    /**
     * onBind ignores the intent, and every binding gets this same stub.
     */
    override fun onBind(intent: Intent?): IBinder = pushManager
}
