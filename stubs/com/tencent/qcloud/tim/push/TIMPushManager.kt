/*
 * Stand-in for the push SDK, state in memory. receiveMessage, revokeMessage and clickNotification
 * play its server.
 */
package com.tencent.qcloud.tim.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

interface TIMPushCallback {
    fun onSuccess(data: String?)

    fun onError(code: Int, msg: String, data: String?)
}

interface TIMPushListener {
    fun onRecvPushMessage(message: String)

    fun onRevokePushMessage(messageID: String)

    fun onNotificationClicked(ext: String)
}

object TIMPushManager {
    private val listeners = CopyOnWriteArrayList<TIMPushListener>()
    private var registrationID: String? = null
    private var registered = false
    var badgeNumber = 0
    var disableForegroundNotification = false

    /**
     * Validates and answers at once on the calling thread with no server round trip, unlike the
     * push SDK, whose registration result arrives asynchronously after contacting its servers.
     */
    fun registerPush(context: Context, sdkAppID: Int, appKey: String, callback: TIMPushCallback) {
        if (sdkAppID <= 0 || appKey.isEmpty()) return callback.onError(1, "invalid sdkAppID or appKey", null)
        val id = registrationID ?: UUID.randomUUID().toString()
        registrationID = id
        registered = true
        callback.onSuccess(id)
    }

    fun setRegistrationID(id: String, callback: TIMPushCallback) {
        registrationID = id
        callback.onSuccess(null)
    }

    fun getRegistrationID(callback: TIMPushCallback) {
        if (!registered) return callback.onError(2, "not registered", null)
        callback.onSuccess(registrationID)
    }

    fun unRegisterPush(callback: TIMPushCallback) {
        if (!registered) return callback.onError(2, "not registered", null)
        registered = false
        callback.onSuccess(null)
    }

    fun setBadgeNumber(number: Int, callback: TIMPushCallback) {
        badgeNumber = number
        callback.onSuccess(null)
    }

    fun disablePostNotificationInForeground(disable: Boolean) {
        disableForegroundNotification = disable
    }

    fun createNotificationChannel(context: Context, json: String, callback: TIMPushCallback) {
        val options = runCatching { JSONObject(json) }.getOrNull()
        val id = options?.optString("channelID").orEmpty()
        val name = options?.optString("channelName").orEmpty()
        if (id.isEmpty() || name.isEmpty()) return callback.onError(3, "channelID and channelName are required", null)
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT))
        callback.onSuccess(null)
    }

    fun addPushListener(listener: TIMPushListener) {
        listeners.add(listener)
    }

    fun receiveMessage(message: String) = listeners.forEach { it.onRecvPushMessage(message) }

    fun revokeMessage(messageID: String) = listeners.forEach { it.onRevokePushMessage(messageID) }

    fun clickNotification(ext: String) = listeners.forEach { it.onNotificationClicked(ext) }
}
