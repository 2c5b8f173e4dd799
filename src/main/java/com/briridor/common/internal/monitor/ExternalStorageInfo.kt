package com.briridor.common.internal.monitor

import android.os.Environment
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * State of the external storage that holds the SDK's files: the default external storage, or
 * the absolute path set with [setCurrentStoragePath]. [update] reads the state again and tells
 * the observers when it changed.
 */
object ExternalStorageInfo {

    interface IExternalStorageObserver {
        fun onExternalStorageStateChange(status: String)
    }

    private val observers = CopyOnWriteArraySet<IExternalStorageObserver>()
    private var currentStoragePath: String? = null
    private var state: String? = null
    // The result of the last write check on the storage path; null until it is checked again.
    private var writableChecked: Boolean? = null

    var isMounted = false
        private set
    var isWritable = false
        private set

    @Synchronized
    fun setCurrentStoragePath(path: String) {
        if (path != currentStoragePath) {
            currentStoragePath = path
            writableChecked = null
        }
    }

    /** Makes the next [update] check again that the storage path can be written. */
    @Synchronized
    fun resetWritableCheck() {
        writableChecked = null
    }

    @Synchronized
    fun update() {
        val path = currentStoragePath
        val newState = if (path.isNullOrEmpty()) Environment.getExternalStorageState()
                       else Environment.getExternalStorageState(File(path))
        isMounted = newState == Environment.MEDIA_MOUNTED || newState == Environment.MEDIA_MOUNTED_READ_ONLY
        if (newState != Environment.MEDIA_MOUNTED) {
            isWritable = false
        } else {
            isWritable = writableChecked ?: canWrite(path).also { writableChecked = it }
        }
        if (newState != state) {
            state = newState
            for (observer in observers) observer.onExternalStorageStateChange(newState)
        }
    }

    /** A set path counts as writable when it, or its nearest existing parent, can be written. */
    private fun canWrite(path: String?): Boolean {
        if (path.isNullOrEmpty()) return true
        var file: File? = File(path)
        while (file != null && !file.exists()) file = file.parentFile
        return file != null && file.canWrite()
    }

    fun addObserver(observer: IExternalStorageObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: IExternalStorageObserver) {
        observers.remove(observer)
    }
}
