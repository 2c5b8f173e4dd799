/*
 * Exposes a browsable media tree to a car media client and relays its browse and playback requests
 * to a React Native layer as named events through one registered callback. onGetRoot and
 * onLoadChildren answer from MediaTree. They either send the children already held there or fire
 * TREE_ITEM_SELECTED with mode NEEDS_DATA and detach the result, after which the JavaScript side
 * is expected to call childrenHaveChanged through the AndroidAuto binder. The onLoadChildrenIgnore
 * list links those two paths: an id in it has its next load sent without an event, then it is
 * removed. The media session comes from a separately bound playback service, so until
 * attachToPlaybackService has connected, queue calls are skipped and media-button intents are not
 * handled.
 */
package com.valsafen.evlato

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.valsafen.android.connector.mediasession.MediaSessionConnector
import com.valsafen.media.MediaPlaybackService
import com.valsafen.media.MediaPlaybackService.MediaPlaybackBinder

class EvlatoAndroidAutoService : HeadlessJsMediaService() {

    /**
     * Receives every event raised through triggerEvent; while it is null, events are silently
     * dropped.
     */
    private var AACallback: EvlatoAACallback? = null
    /**
     * Set when the playback service connects and cleared by unbind; onBind also hands it out for
     * intents that carry no action, so it may be null there.
     */
    private var binder: MediaPlaybackBinder? = null
    /**
     * Assigned only in onServiceConnected, so reading mediaSession before the first connection
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaSessionConnector: MediaSessionConnector
    private val mediaSession: MediaSessionCompat
        get() = mediaSessionConnector.mediaSession

    /**
     * Ids whose next onLoadChildren must send children without raising an event. It is a list, so
     * an id added twice needs two loads before it is gone.
     */
    private var onLoadChildrenIgnore: MutableList<String> = mutableListOf()
    /**
     * Copy of the last queue given to the session, kept so updateQueue can rewrite single items;
     * each queueId equals the item's position in setQueue's input.
     */
    private var queueData: MutableList<MediaSessionCompat.QueueItem> = mutableListOf()
    /**
     * Becomes true on connection and false in unbind; it guards binding, setQueue and updateQueue.
     */
    private var isBoundToMediaPlaybackService = false


    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "EvlatoAndroidAutoService - onCreate")
        // Runs on every service creation, so a browse client binding first can bring up the app's
        // activity.
        startApp()
    }

    private fun unbind() {
        // Uses the React context because binding was done through it in
        // bindToMediaPlaybackService; when it is null, the bound flag and binder are left
        // unchanged.
        val reactContext = this.reactNativeHost.reactInstanceManager.currentReactContext
        if (reactContext != null) {
            reactContext.unbindService(connection)
            isBoundToMediaPlaybackService = false
            binder = null
        } else {
            Log.d(TAG, "reactContext is Null")
        }
    }

    override fun onBind(intent: Intent): IBinder? {

        // The AndroidAuto action returns the local binder used by the native module; other
        // actions, including the media browser one, go to the superclass; a missing action returns
        // the playback binder, possibly null.
        return if (intent.action == "AndroidAuto") {
            aaBinder
        } else if (intent.action != null) {
            super.onBind(intent)
        } else {
            binder
        }

    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {

        // Only this client package gets the real root and triggers an app launch; any other caller
        // gets "/NULL/", which onLoadChildren always answers with an empty list.
        if (clientPackageName == "com.google.android.projection.gearhead") {
            Log.d(TAG, "[Android Auto] - onGetRoot - Attempting to start the app")
            startApp()
            return BrowserRoot("/", null)
        } else {
            return BrowserRoot("/NULL/", null)
        }
    }

    override fun onLoadChildren(
        parentId: String,
        result: MediaBrowserServiceCompat.Result<MutableList<MediaItem>>
    ) {

        Log.d(TAG, "[Android Auto] - onLoadChildren ${parentId}")

        // Ids with a fixed answer are handled before MediaTree is consulted, so they never raise
        // events.
        if (parentId == "/NULL/") {
            result.sendResult(mutableListOf())
        } else if (parentId == "/" && MediaTree.isLoggedOut) {
            Log.d(TAG, "[Android Auto] - onLoadChildren MediaTree isLoggedOut")
            val children = MediaTree.getChildrenById("AA_LOGGED_OUT_ROOT")
            if (children != null) {
                result.sendResult(children)
            } else {
                result.sendResult(mutableListOf())
            }
        } else if (parentId == "AA_PLEASE_LOGIN" || parentId == "AA_EVLATO") {
            result.sendResult(mutableListOf())
        } else {
            // Before MediaTree is initialized the result is detached and never sent from this
            // method.
            if (MediaTree.isInitialized) {
                if (parentId.contains("[PAGE]")) {
                    // A paged id has the form "AA_HOME [PAGE] 2", which gives realParent "AA_HOME"
                    // and page 2. A page text that is not a number makes toInt throw.
                    val realParent = parentId.substringBefore("[PAGE]").trimEnd()
                    val page = parentId.substringAfter("[PAGE]").trimStart().toInt()
                    val extras = MediaTree.getParentExtras(realParent)
                    val children = MediaTree.getChildrenById(realParent, page)


                    if (children != null) {
                        // A page holding only the "View More" placeholder has no data yet, so JS
                        // is asked to fetch it. The id is marked so the reload after
                        // childrenHaveChanged is sent silently.
                        if (children.size == 1 && children[0].description.description == "View More") {
                            extras.putString("mode", "NEEDS_DATA")
                            onLoadChildrenIgnore.add(parentId)
                            triggerEvent("TREE_ITEM_SELECTED", extras)
                            result.detach()
                        } else {
                            // This is the reload after a data request or a silent update: consume
                            // the mark and answer without telling JS again.
                            if (onLoadChildrenIgnore.contains(parentId)) {
                                onLoadChildrenIgnore.remove(parentId)
                                result.sendResult(children)
                            } else {
                                Log.d(TAG, "Page $page")
                                // A genuine user selection of a page: JS is told which parent and
                                // page was opened.
                                extras.putString("mode", "SELECTED")
                                extras.putInt("curPage", page)
                                triggerEvent("TREE_ITEM_SELECTED", extras)
                                result.sendResult(children)
                            }
                        }
                    } else {
                        result.sendResult(mutableListOf())
                    }
                } else {
                    // Non-paged ids are treated as page 0; params describe the child itself, and
                    // extras describe it as a parent.
                    val desc = MediaTree.getBundleFromChild(parentId)

                    var params = MediaTree.convertBundleToWritableMap(desc)
                    var children: MutableList<MediaItem>? = MediaTree.getChildrenById(parentId, 0)
                    var extras = MediaTree.getParentExtras(parentId)
                    // Continues with stored children unless the list is null, or is empty while
                    // INTENTIONALLY_BLANK is present and false. In those cases JS is asked for
                    // data instead.
                    if (children != null && (children.size != 0 || !extras.hasKey("INTENTIONALLY_BLANK") || extras.getBoolean("INTENTIONALLY_BLANK"))) {

                        if (parentId == "AA_HOME") {
                            val removeList: MutableList<String> = mutableListOf()
                            for (child in children) {
                                val mediaID = child.mediaId
                                // These two home rows are only shown when their own child list has
                                // entries; a null or empty sublist removes the row.
                                if (mediaID != null && (mediaID == "homeScreen_continueListening" || mediaID == "homeScreen_newEpisodes")) {
                                    val sublist = MediaTree.getChildrenById(child.mediaId!!)
                                    val sublistSize = sublist?.size
                                    if (sublistSize == 0 || sublistSize == null) {
                                        Log.d(TAG, "Filtering out $mediaID with size $sublistSize")
                                        removeList.add(mediaID)
                                    }
                                }
                            }
                            // Removal is collected first and done after the loop, because removing
                            // while iterating children would throw
                            // ConcurrentModificationException.
                            children.removeAll { removeList.contains(it.mediaId) }
                        }

                        // An intentionally blank parent shows an empty list once; the flag is
                        // cleared so a later load uses the stored children.
                        if (extras.hasKey("INTENTIONALLY_BLANK") && extras.getBoolean("INTENTIONALLY_BLANK")) {
                            MediaTree.putBooleanInParentExtras(parentId, "INTENTIONALLY_BLANK", false)
                            children = mutableListOf()
                        }
                        if (onLoadChildrenIgnore.contains(parentId)) {
                            onLoadChildrenIgnore.remove(parentId)
                            result.sendResult(children)
                        } else {
                            params.putString("mode", "SELECTED")
                            params.putInt("curPage", 0)
                            // Event payload is the parent extras plus the child's own description
                            // fields, with mode and curPage added.
                            extras.merge(params)
                            triggerEvent("TREE_ITEM_SELECTED", extras)
                            result.sendResult(children)
                        }
                    } else {
                        // Without a type from MediaTree, the parent id itself serves as the type
                        // JS uses to fetch data.
                        if (!params.hasKey("type")) { params.putString("type", parentId) }
                        params.putString("mode", "NEEDS_DATA")
                        onLoadChildrenIgnore.add(parentId)
                        triggerEvent("TREE_ITEM_SELECTED", params)
                        result.detach()
                    }
                }
            } else {
                result.detach()
            }
        }
    }

    override fun onLoadItem(itemId: String?, result: MediaBrowserServiceCompat.Result<MediaItem>) {
        super.onLoadItem(itemId, result)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This forwards media-button intents to the session once a bound playback service has
        // provided it. Before then, the intent is not forwarded.
        if (::mediaSessionConnector.isInitialized) {
            MediaButtonReceiver.handleIntent(mediaSession,intent)
        }
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Single exit for all events; nothing is queued while no callback is set.
     */
    private fun triggerEvent(eventName: String, params: WritableMap) {
        AACallback?.onEvent(eventName, params)
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.d(TAG, "onServiceConnected")
            isBoundToMediaPlaybackService = true
            binder = service as MediaPlaybackBinder
            // A binder without a connector makes the non-null assertion throw here.
            mediaSessionConnector = binder?.mediaSessionConnector!!

            // MediaBrowserServiceCompat rejects a second token assignment, so only the first
            // connection sets it; later connections only replace the session callback.
            if (sessionToken == null) {
                sessionToken = mediaSessionConnector.mediaSession.sessionToken
            }

            // Routes the playback session's transport controls into the PLAYBACK_EVENT and
            // EPISODE_SELECTED events below.
            mediaSession.setCallback(mediaSessionCallback)
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            Log.d(TAG, "onServiceDisconnected")
        }
    }

    /**
     * Created on the first AndroidAuto bind and reused for every later one.
     */
    private val aaBinder by lazy { EvlatoAndroidAutoServiceBinder() }
    inner class EvlatoAndroidAutoServiceBinder : Binder() {
        private val service: EvlatoAndroidAutoService
            get() = this@EvlatoAndroidAutoService

        @Suppress("unused")
        /**
         * Tells AA that the children have changed.
         * Will send notifyChildrenChanged for all possible pages that this parent has
         * @param parentId - This passes on the parent ID that needs to notify children that they have changed
         * @param update - When true, the next onLoadChildren for these ids only sends the data without raising an event
         */
        fun childrenHaveChanged(parentId: String, update: Boolean) {

            val extras = MediaTree.getParentExtras(parentId)
            // A parent without a "pages" key gets only its base id notified.
            val pages = if (extras.hasKey("pages")) { extras.getInt("pages") } else -1

            if (update) { onLoadChildrenIgnore.add(parentId) }
            notifyChildrenChanged(parentId)

            if (pages != -1) {
                // With pages = 3 and parent "P", this notifies "P [PAGE] 1", "P [PAGE] 2" and "P
                // [PAGE] 3" after "P" itself.
                for (i in 1 until pages + 1) {
                    val query = "$parentId [PAGE] $i"
                    if (update) { onLoadChildrenIgnore.add(query) }
                    notifyChildrenChanged(query)
                }
            }
        }

        @Suppress("unused")
        /**
         * For updating the subtitle of the queue items with the given mediaId.
         * @param id - This passes on the mediaId string used to update the data in the queue
         * @param subtitle - This passes on the new string that the matching item in the queue should have instead of the current subtitle
         */
        fun updateQueue(id: String, subtitle: String) {
            // Does nothing before a connection or before any setQueue call.
            if (isBoundToMediaPlaybackService && queueData.isNotEmpty()) {
                for ((ix, value) in queueData.withIndex()) {
                    if (value.description.mediaId == id) {
                        val description: MediaDescriptionCompat = value.description
                        val updatedDescription: MediaDescriptionCompat = MediaTree.mediaDescriptionCompatToMediaDescriptionCompat(description, subtitle)
                        // The original queueId is kept, so skip-to-queue indexes stay aligned with
                        // setQueue's positions.
                        queueData[ix] = MediaSessionCompat.QueueItem(updatedDescription, value.queueId)
                    }
                }
                // The whole list is sent again even when no id matched.
                mediaSession.setQueue(queueData)
            }
        }

        @Suppress("unused")
        /**
         * Sets the callback for AA
         * @param callback - receives the events raised by the service
         */
        fun setCallback(callback: EvlatoAACallback) {
            AACallback = callback
        }

        /** Drops the callback, unless a newer module has set its own. */
        fun removeCallback(callback: EvlatoAACallback) {
            // Compared by identity, so a different callback instance leaves the current one in
            // place.
            if (AACallback === callback) AACallback = null
        }

        @Suppress("unused")
        /**
         * Sets the AA queue data
         * @param dataList - Readable Array object of queue data from RN
         * @param title - Title of the queue
         */
        fun setQueue(dataList: ReadableArray, title: String) {
            if (isBoundToMediaPlaybackService) {
                Log.d(TAG, "Service - setQueue")
                val newQueue = mutableListOf<MediaSessionCompat.QueueItem>()
                val queueLength = dataList.size()
                for (i in 0 until queueLength) {
                    val data = dataList.getMap(i)
                    // A null entry becomes an item with a null description but still takes up its
                    // index.
                    val description: MediaDescriptionCompat? = if (data != null) MediaTree.readableMapToMediaDescription(data) else null
                    newQueue.add(MediaSessionCompat.QueueItem(description, i.toLong()))
                }
                // Replaces the stored queue, so updateQueue edits this list from now on.
                this@EvlatoAndroidAutoService.queueData = newQueue
                mediaSession.setQueue(newQueue)
                mediaSession.setQueueTitle(title)
            } else {
                Log.d(TAG, "Service - not bound (setQueue)")
            }
        }

        fun attachToPlaybackService() {
            Log.d(TAG, "attachToPlaybackService")
            // Must succeed before setQueue, updateQueue or media-button handling have any effect.
            bindToMediaPlaybackService()
        }

        fun unbindFromMediaPlaybackService() {
            Log.d(TAG, "unbindFromMediaPlaybackService")
            unbind()
        }

        /**
         * Clears onLoadChildrenIgnore list
         */
        @Suppress("unused")
        fun clearData() {
            Log.d(TAG, "clearData")
            onLoadChildrenIgnore.clear()
        }
    }

    private fun bindToMediaPlaybackService() {
        Log.d(TAG, "bindToMediaPlaybackService")
        val reactContext = this.reactNativeHost.reactInstanceManager.currentReactContext
        if (reactContext != null) {
            // Skips a second bind while a connection is recorded; the flag only turns true once
            // onServiceConnected runs.
            if (!isBoundToMediaPlaybackService) {
                reactContext.bindService(Intent(reactContext, MediaPlaybackService::class.java), connection, Context.BIND_AUTO_CREATE);
            }
        } else {
            Log.d(TAG, "reactContext is Null")
        }
    }

    private fun startApp() {
        Log.d(TAG, "startApp()")
        // A missing or destroyed current activity is taken to mean the app's UI is not running.
        val isAppStarted = reactNativeHost.reactInstanceManager.currentReactContext?.currentActivity;

        if (isAppStarted == null || isAppStarted.isDestroyed) {
            try {
                // The launch is only attempted when the overlay permission is granted; otherwise
                // nothing is started.
                if (Settings.canDrawOverlays(this)) {
                    Log.d(TAG, "Attempting WAKE INTENT")
                    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                    launchIntent?.action = Intent.ACTION_VIEW
                    launchIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Marks the launch so the receiving activity can tell it was started for the
                    // car client.
                    launchIntent?.putExtra("AndroidAutoBoot", true)
                    startActivity(launchIntent)
                } else {
                    Log.d(TAG, "No Draw Over App Permission")
                }
            } catch (e: Exception) {
                Log.d(TAG, "Error checking draw over apps permission: ${e.message}")
            }
        } else {
            Log.d(TAG, "Mobile App Already Started")
        }
    }

    //region MEDIA CALLBACK
    private val mediaSessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            Log.d(TAG, "onPlayFromMediaId $mediaId")
            val map = MediaTree.convertBundleToWritableMap(extras)
            // Missing type defaults to "episode"; the id key is always overwritten with the
            // requested mediaId.
            if (!map.hasKey("type")) {
                map.putString("type", "episode")
            }
            map.putString("id", mediaId)
            triggerEvent("EPISODE_SELECTED", map)
        }

        override fun onPlay() {
            Log.d(TAG, "onPlay")
            val map = Arguments.createMap()
            map.putString("PLAYBACK_EVENT", "PLAY")
            triggerEvent("PLAYBACK_EVENT", map)
        }

        override fun onPause() {
            Log.d(TAG, "onPause")
            val map = Arguments.createMap()
            map.putString("PLAYBACK_EVENT", "PAUSE")
            triggerEvent("PLAYBACK_EVENT", map)
        }

        override fun onSkipToQueueItem(id: Long) {
            Log.d(TAG, "onSkipToQueueItem")
            // The id is the queueId given in setQueue, which is the item's index, so it is sent as
            // INDEX.
            val index: Int = id.toInt()
            val map = Arguments.createMap()
            map.putInt("INDEX", index)
            map.putString("PLAYBACK_EVENT", "SKIP_TO_QUEUE")
            triggerEvent("PLAYBACK_EVENT", map)
        }

        override fun onSkipToNext() {
            Log.d(TAG, "onSkipToNext")
            val map = Arguments.createMap()
            map.putString("PLAYBACK_EVENT", "SKIP_TO_NEXT")
            triggerEvent("PLAYBACK_EVENT", map)
        }

        override fun onSkipToPrevious() {
            Log.d(TAG, "onSkipToPrevious")
            val map = Arguments.createMap()
            map.putString("PLAYBACK_EVENT", "SKIP_TO_PREV")
            triggerEvent("PLAYBACK_EVENT", map)
        }

        override fun onSeekTo(pos: Long) {
            Log.d(TAG, "onSeekTo $pos")
            // Session positions are milliseconds; 90500 becomes 90 seconds, since integer division
            // drops the fraction.
            val pos2 = (pos / 1000).toInt()
            val map = Arguments.createMap()
            map.putString("PLAYBACK_EVENT", "SEEK_TO")
            map.putInt("SEEK_POS", pos2)
            triggerEvent("PLAYBACK_EVENT", map)
        }
    }
    //endregion

    companion object {
        private const val TAG = "EvlatoAndroidAuto"
    }

}
