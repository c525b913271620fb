/*
 * Reaches the host process's Application through reflection on ActivityThread.currentApplication,
 * so code without a Context can still use one.
 */
package com.torridor.wx369499c8a9c4c19e

import android.app.Application

/** The Application of the host app that loads the plugin, read from ActivityThread. */
object AppContext {
    val application: Application
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication")
            .invoke(null) as Application
}
