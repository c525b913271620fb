/* Stand-in for the plugin API of the mini program host, which no registry serves. */
package com.tencent.luggage.wxa.SaaA.plugin

annotation class SyncJsApi(val methodName: String)

annotation class AsyncJsApi(val methodName: String)

interface NativePluginInterface {
    fun getPluginID(): String
}

abstract class NativePluginBase {
    var eventListener: ((HashMap<String, Any?>) -> Unit)? = null

    fun sendMiniPluginEvent(event: HashMap<String, Any?>) {
        eventListener?.invoke(event)
    }
}
