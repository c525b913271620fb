/*
 * Plays the mini program host in Robolectric tests. It starts PushService, makes Robolectric
 * answer bindService for that component with the service's own binder, and creates PushPlugin with
 * its events routed into a queue. Idling the main looper lets Robolectric deliver pending service
 * connections. Answers of async APIs land in answers, and tests wait on them with answer or ask.
 */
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

/** Does the host's part: binds PushService, loads PushPlugin and calls its JS APIs by methodName. */
class PluginHost(connect: Boolean = true) {
    val answers = LinkedBlockingQueue<Any>()
    val events = LinkedBlockingQueue<Map<String, Any?>>()
    val plugin: PushPlugin
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    /**
     * onBind ignores its intent, so null is enough to get the stub.
     */
    val binder = Robolectric.setupService(PushService::class.java).onBind(null)

    init {
        val application = RuntimeEnvironment.getApplication()
        // Any bindService for PushService now gets this binder, so the plugin talks in-process to
        // the service created above.
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, PushService::class.java), binder)
        plugin = PushPlugin()
        plugin.eventListener = { events.add(it) }
        // With connect = false, the binding stays undelivered until a test calls idle, so the test
        // can exercise calls made before the connection.
        if (connect) idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Sync JS APIs return their result or Unit; async ones answer into answers. */
    fun call(methodName: String, data: JSONObject? = null): Any? {
        // Matches the annotation's methodName, not the Kotlin name; first throws
        // NoSuchElementException when nothing matches.
        val method = PushPlugin::class.java.methods.first {
            it.getAnnotation(SyncJsApi::class.java)?.methodName == methodName ||
                it.getAnnotation(AsyncJsApi::class.java)?.methodName == methodName
        }
        // Two parameters (data, activity) mark a sync API. A null result becomes Unit so callers
        // can tell it from an async call, whose invoke returns null.
        if (method.parameterCount == 2) return method.invoke(plugin, data, activity) ?: Unit
        val callback: (Any) -> Unit = { answers.add(it) }
        return method.invoke(plugin, data, callback, activity)
    }

    /**
     * Waits up to five seconds; on a timeout, poll gives null and the cast throws, which fails the
     * test.
     */
    fun answer() = answers.poll(5, TimeUnit.SECONDS) as JSONObject

    fun ask(methodName: String, data: JSONObject? = null): JSONObject {
        call(methodName, data)
        return answer()
    }
}
