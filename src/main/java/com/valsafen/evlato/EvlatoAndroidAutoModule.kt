/*
 * Binds to EvlatoAndroidAutoService as soon as the module is built. Once connected, it registers
 * itself as the service's callback, so events the service raises reach onEvent and go out through
 * the device event emitter. Media-tree calls go straight to the MediaTree object and work whether
 * or not the service is bound. Service calls go through the binder and do nothing before
 * onServiceConnected or after a disconnect. invalidate removes the callback and unbinds when the
 * bridge tears the module down.
 */
package com.valsafen.evlato

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * The Android Auto service's side in JavaScript: it feeds MediaTree and the service's queue, and
 * emits the service's events (TREE_ITEM_SELECTED, PLAYBACK_EVENT, EPISODE_SELECTED) to JS.
 */
class EvlatoAndroidAutoModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), EvlatoAACallback {

    /**
     * Null until the connection completes, and null again after a disconnect or invalidate. Every
     * service method reaches it through a safe call.
     */
    private var binder: EvlatoAndroidAutoService.EvlatoAndroidAutoServiceBinder? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A binder of any other type would make this cast throw. Registering the callback here
            // means events only flow while the service is bound.
            binder = service as EvlatoAndroidAutoService.EvlatoAndroidAutoServiceBinder
            binder?.setCallback(this@EvlatoAndroidAutoModule)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The service's process is gone, so no callback removal is attempted, and later
            // service calls become no-ops until a reconnect.
            binder = null
        }
    }

    init {
        val intent = Intent(reactContext, EvlatoAndroidAutoService::class.java).setAction("AndroidAuto")
        // BIND_AUTO_CREATE starts the service if it isn't running. Binding is asynchronous, so
        // calls made right after construction find binder still null.
        reactContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun getName(): String = NAME

    override fun invalidate() {
        // The callback is removed before unbinding, so the service stops sending events to a
        // module that is being destroyed.
        binder?.removeCallback(this)
        reactApplicationContext.unbindService(connection)
        binder = null
        super.invalidate()
    }

    /**
     * Called by the service; params reach JavaScript unchanged under eventName.
     */
    override fun onEvent(eventName: String, params: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    //region MEDIA TREE
    @ReactMethod
    fun init(episodeCount: Int, seasonCount: Int) = MediaTree.init(episodeCount, seasonCount)

    @ReactMethod
    fun loggedOutInit() = MediaTree.loggedOutInit()

    @ReactMethod
    fun addChildrenToId(id: String, children: ReadableArray, extras: ReadableMap?, concat: Boolean) =
        MediaTree.addChildrenToId(id, children, extras, concat)

    @ReactMethod
    fun replaceChild(id: String, child: ReadableMap) = MediaTree.replaceChild(id, child)

    @ReactMethod
    fun findAndUpdateChild(id: String, subtitle: String, promise: Promise) =
        promise.resolve(Arguments.fromList(MediaTree.findAndUpdateChild(id, subtitle)))

    @ReactMethod
    fun removeChildrenFromId(id: String) = MediaTree.removeChildrenFromId(id)

    @ReactMethod
    fun blankOutData(excludeKeys: ReadableArray, promise: Promise) {
        // getString gives null for null elements, which mapNotNull drops, so ["a", null] becomes
        // ["a"].
        val keys = (0 until excludeKeys.size()).mapNotNull { excludeKeys.getString(it) }
        // toList turns whatever collection MediaTree returns into a list, which Arguments.fromList
        // converts into a JS array for the promise.
        promise.resolve(Arguments.fromList(MediaTree.blankOutData(keys).toList()))
    }

    @ReactMethod
    fun removeIntentionallyBlankFlags() = MediaTree.removeIntentionallyBlankFlags()
    //endregion

    //region SERVICE
    @ReactMethod
    fun childrenHaveChanged(parentId: String, update: Boolean) {
        binder?.childrenHaveChanged(parentId, update)
    }

    @ReactMethod
    fun setQueue(dataList: ReadableArray, title: String) {
        binder?.setQueue(dataList, title)
    }

    @ReactMethod
    fun updateQueue(id: String, subtitle: String) {
        binder?.updateQueue(id, subtitle)
    }

    @ReactMethod
    fun attachToPlaybackService() {
        binder?.attachToPlaybackService()
    }

    @ReactMethod
    fun unbindFromMediaPlaybackService() {
        binder?.unbindFromMediaPlaybackService()
    }

    @ReactMethod
    fun clearData() {
        binder?.clearData()
    }
    //endregion

    companion object {
        /**
         * JavaScript looks the module up by this name in NativeModules.
         */
        const val NAME = "EvlatoAndroidAuto"
    }
}
