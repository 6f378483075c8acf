package com.tormenex.tormenex

import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.NativeToJsMessageQueue
import org.apache.cordova.PluginManager
import org.robolectric.shadows.ShadowLooper

/** Calls plugins the way Cordova's JavaScript bridge does, and reads what they answer. */
class CordovaBridge(activity: CordovaActivity) {
    val appView = field(CordovaActivity::class.java, activity, "appView") as CordovaWebView
    private val queue = field(appView.javaClass, appView, "nativeToJsMessageQueue") as NativeToJsMessageQueue

    init {
        queue.setBridgeMode(0) // the no-op bridge: answers stay queued until read
    }

    /** The services the Cordova host registered. */
    fun services(): Set<String> =
        @Suppress("UNCHECKED_CAST") (field(PluginManager::class.java, appView.pluginManager, "entryMap") as Map<String, *>).keys

    /** exec as the bridge calls it; returns the encoded answers queued so far ("" for none). */
    fun exec(service: String, action: String, args: String = "[]", callbackId: String = "$service$action"): String {
        appView.pluginManager.exec(service, action, callbackId, args)
        ShadowLooper.idleMainLooper()
        return answers()
    }

    fun answers(): String = queue.popAndEncode(false) ?: ""

    private fun field(type: Class<*>, target: Any, name: String): Any =
        type.getDeclaredField(name).apply { isAccessible = true }.get(target)
}
