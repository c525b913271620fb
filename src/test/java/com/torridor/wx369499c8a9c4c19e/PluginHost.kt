package com.torridor.wx369499c8a9c4c19e

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import com.tencent.luggage.wxa.SaaA.plugin.AsyncJsApi
import com.tencent.luggage.wxa.SaaA.plugin.SyncJsApi
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Does the mini program host's part for the tests and the example: binds PushService as Android
 * would, loads PushPlugin and calls its JS APIs by methodName.
 */
class PluginHost(connect: Boolean = true) {
    val answers = LinkedBlockingQueue<Any>()
    val events = LinkedBlockingQueue<Map<String, Any?>>()
    val plugin: PushPlugin
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    init {
        val application = RuntimeEnvironment.getApplication()
        val binder = Robolectric.setupService(PushService::class.java).onBind(null)
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, PushService::class.java), binder)
        plugin = PushPlugin()
        plugin.eventListener = { events.add(it) }
        if (connect) idle()
    }

    /** Runs what waits on the main looper: the binding's connection and the plugin's posts. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Calls a JS API as the host does. A sync one returns its result, Unit when it has none; an async
     * one returns null and answers into answers.
     */
    fun call(methodName: String, data: JSONObject? = null): Any? {
        val method = PushPlugin::class.java.methods.first {
            it.getAnnotation(SyncJsApi::class.java)?.methodName == methodName ||
                it.getAnnotation(AsyncJsApi::class.java)?.methodName == methodName
        }
        if (method.parameterCount == 2) return method.invoke(plugin, data, activity) ?: Unit
        val callback: (Any) -> Unit = { answers.add(it) }
        return method.invoke(plugin, data, callback, activity)
    }

    /** Waits for the next async answer. */
    fun answer() = answers.poll(5, TimeUnit.SECONDS) as JSONObject

    /** Calls an async JS API and waits for its answer. */
    fun ask(methodName: String, data: JSONObject? = null): JSONObject {
        call(methodName, data)
        return answer()
    }
}
