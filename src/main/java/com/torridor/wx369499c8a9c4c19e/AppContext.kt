package com.torridor.wx369499c8a9c4c19e

import android.app.Application

/**
 * The process's Application. The plugin is loaded into a host app whose Application class it does
 * not own, so it is read from ActivityThread.
 */
object AppContext {
    val application: Application
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication")
            .invoke(null) as Application
}
