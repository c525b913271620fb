/*
 * Stand-in for the plugin API of the mini program host that loads the plugin; no registry serves
 * it. The host finds a JS API by the methodName of its annotation, and sets eventListener as its
 * way to the mini program's JS.
 */
package com.tencent.luggage.wxa.SaaA.plugin

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SyncJsApi(val methodName: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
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
