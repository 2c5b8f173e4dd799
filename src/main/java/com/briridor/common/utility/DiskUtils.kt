package com.briridor.common.utility

import android.content.Context
import android.text.TextUtils

import com.briridor.common.internal.monitor.ExternalStorageInfo

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.appendingSink
import okio.buffer
import okio.sink
import okio.source

/**
 * A class providing generally disk access operations that are useful in general. It in part represents
 * a facade to filesystem operations.
 */
object DiskUtils
{
    // Segments of the directory layout: virtuoso/media for downloads, with admedia nested inside
    // it as virtuoso/media/admedia.
    const val ROOT = "virtuoso"
    const val MEDIA_ROOT = "media"
    const val AD_MEDIA_ROOT = "admedia"
    const val KEYSTORE_ROOT="ks"


    // While this is null, fileExists returns false, getFileSize returns 0 and the sink or source
    // is an empty Buffer. deleteFile and removeDirectory dereference it with !! and need it set.
    var rootDirectory : String? = null
    var keystoreRootDirectory : String? = null

    /**
     * Check and create all missing directories in the hierarchy of the input file.
     *
     * @return true if the directory exists or was created successfully, false otherwise.
     */
    @JvmStatic
    fun mkdirs(file: File?): Boolean {
        // Creates missing ancestors from the top down. For a/b/c with only a present, b is made
        // and then c. Running out of parents (null) yields false.
        file?.let {
            if (file.exists()) {
                return true
            } else if (mkdirs(file.parentFile)) {
                return file.mkdir()
            }
        }
        return false
    }

    /**
     * Check if the file represented by the input path exists.
     *
     * @param path The path to the file to be tested. The file path should be relative
     * to the virtuoso directory, with the virtuoso directory prepended to the path if it is
     * not already there.
     * @return true if the file exists, false otherwise.
     */
    @JvmStatic
    fun fileExists(path: String): Boolean {
        if (rootDirectory == null)
            return false
            
        // A path that already starts with rootDirectory is used as is. Otherwise it is joined,
        // e.g. root /r and m/a.ts give /r/m/a.ts.
        val file = File(if (!path.startsWith(rootDirectory!!)) "$rootDirectory/$path" else path)
        return try { file.exists() } catch (e: IOException) { false }
    }

    /**
     * Get the size of the file represented by the input path.
     *
     * @param path The path to the file to be tested. The file path should be relative
     * to the virtuoso directory, with the virtuoso directory prepended to the path if it is
     * not already there.
     * @return the size of the file in bytes. If the file does not exist, return 0.
     */
    @JvmStatic
    fun getFileSize(path: String): Long
    {
        if (rootDirectory == null)
            return 0

        val file: File = File(if (!path.startsWith(rootDirectory!!)) "$rootDirectory/$path" else path)
        // A missing file and an empty file both report 0.
        return file.run { getFileSize(this) }
    }

    /**
     * Get the size of the input file.
     *
     * @param file The file to be tested.
     * @return the size of the file in bytes. If the file does not exist, return 0.
     */
    @JvmStatic
    fun getFileSize(file: File): Long {
        return try {
            if (file.exists()) file.length() else 0
        } catch (e: IOException) {
            Logger.Forest.d("getFileSize failed with exception: " + e.message)
            0
        }
    }


    /**
     * Get the Sink for the file represented by the input path.
     *
     * @param path The path to the file. The file path should be relative
     * to the virtuoso directory, with the virtuoso directory prepended to the path if it is
     * not already there.
     * @return A [BufferedSink] for the file. A sink is a stream to which one can write data.
     * If rootDirectory is null, a [Buffer] is returned.
     *
     * @throws [IOException] if the file could not be opened.
     */

    @Throws(FileNotFoundException::class)
    fun getSinkForFile(path: String): BufferedSink {
        // With no root, written bytes stay in an in-memory Buffer and never reach disk.
        if (rootDirectory == null)
            return Buffer()

        val fullPath = if (!path.startsWith(rootDirectory!!)) "$rootDirectory/$path" else path

        val file = File(fullPath)
        val parent = file.parentFile!!
        // The mkdirs result is ignored. If the parent could not be made, opening the sink fails
        // and the IOException is thrown.
        mkdirs(parent)

        // An existing file is appended to, not truncated, so repeated calls accumulate data.
        // Delete the file first to start fresh.
        return if (!file.exists()) {
            try {
                file.sink().buffer()
            } catch (e: IOException) {
                Logger.Forest.e("Failed to open file to save cache: " + e.message + " for filepath " + fullPath)
                // Rethrown after logging so callers still see the failure. @Throws declares it for
                // Java callers.
                throw e
            }

        } else {
            try {
                file.appendingSink().buffer()
            } catch (e: IOException) {
                Logger.Forest.e("Failed to open file to save cache: " + e.message + " for filepath " + fullPath)
                throw e
            }

        }
    }

    // Never throws. A missing or unopenable file gives an empty Buffer, indistinguishable from an
    // empty file.
    fun getSourceForFile(path: String): BufferedSource
    {
        if (rootDirectory == null)
            return Buffer()

        val fullPath = if (!path.startsWith(rootDirectory!!)) "$rootDirectory/$path" else path
        val file= File(fullPath)

        return if (file.exists()) {
            try {
                FileInputStream(file).source().buffer()
            } catch (e: IOException) {
                Buffer()
            }

        } else
            Buffer()
    }

    fun deleteFile(path: String): Boolean {
        val fullPath = if (!path.startsWith(rootDirectory!!)) "$rootDirectory/$path" else path
        val file= File(fullPath)
        // Returns false for a missing file, a failed delete, or any exception.
        return try {
            if (file.exists()) {
                file.delete()
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Remove a directory.
     *
     * @param path The path to the directory. If the first part of the path is the virtuoso directory, the directory
     * is removed as is, otherwise it is assumed to be relative.
     *
     * @return true if the directory exists and was successfully removed. If the directory does not exist or it was not removed return false.
     */
    fun removeDirectory(path: String): Boolean {
        val fullPath = if (!path.startsWith(rootDirectory!!)) "$rootDirectory/$path" else path
        val file= File(fullPath)
        if (file.exists() && file.isDirectory) {
            // A partial failure can leave some contents deleted while still returning false.
            return file.deleteRecursively()
        }
        return false
    }

    // currentCacheInstanceId must be a bare entry name under rootDirectory. Every other directory
    // there is removed. Plain files are skipped because removeDirectory only deletes directories.
    fun cleanupOldCacheFiles(currentCacheInstanceId : String) {
        if (rootDirectory == null)
            return

        // list() returns null if the root is not a readable directory, and then nothing is
        // removed.
        File(rootDirectory!!).list { _, s -> s != null && s != currentCacheInstanceId }?.asList()?.forEach {
            removeDirectory(it)
        }
    }

    const val NOMEDIA_FILENAME = ".nomedia"

    /**
     * Get the path to the external media cache root.
     *
     * @param context The context used to look up the cache root.
     * @param settingsPath An optional path to change the root.
     * @param absolutePath A flag to indicate whether [settingsPath] is a
     * relative or a absolute path. True indicates the latter.
     * @return The full path to the root of the external media cache, or the empty string if
     * the root does not exist on external storage.
     */
    fun getDownloadMediaRoot(context: Context, settingsPath: String, absolutePath: Boolean) : String {
        // Only reports the directory and never creates it. The result is empty until it exists on
        // mounted, writable storage.
        val path = getCheckedExternalPath(context, settingsPath, absolutePath, "$ROOT/$MEDIA_ROOT")
        return if (path != null && path.exists()) path.absolutePath else ""
    }

    fun getAdMediaRoot(context: Context, settingsPath: String, absolutePath: Boolean) : String {
        val path = getCheckedExternalPath(context, settingsPath, absolutePath, "$ROOT/$MEDIA_ROOT/$AD_MEDIA_ROOT")
        return if (path != null && path.exists()) path.absolutePath else ""
    }

    /**
     * Create an empty file called .nomedia in the Virtuoso root directory. This file
     * is used to ensure media scanning apps do not try and respond to the media being downloaded.
     *
     * @param context The context used to look up the cache root.
     * @param settingsPath An optional path to change the root.
     * @param absolutePath A flag to indicate whether [settingsPath] is a
     * relative or a absolute path. True indicates the latter.
     * @return true if the file was created or already existed, false if the root is unavailable or the file could not be created.
     */
    fun createNoMediaFile(context: Context, settingsPath: String, absolutePath: Boolean) : Boolean {
        val path = StringBuilder()
        val externalRoot = getRoot(context, settingsPath, absolutePath)

        // No root available, do nothing.
        if (TextUtils.isEmpty(externalRoot))
            return false

        // Get a File for testing for the .nomedia file, and create it.
        path.append(externalRoot).append("/$NOMEDIA_FILENAME")
        val noMediaFile = File(path.toString())

        return try {
            // createNewFile throws IOException when the root directory itself is missing, which
            // ends up as false.
            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile()
            } else {
                true
            }
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Get the path to the external root.
     *
     * @param context The context used to look up the cache root.
     * @param settingsPath An optional path to change the root.
     * @param absolutePath A flag to indicate whether [settingsPath] is a
     * relative or a absolute path. True indicates the latter.
     * @return The full path to the root of the external cache, or the empty string if
     * the root is not available.
     */
    fun getRoot(context: Context, settingsPath: String, absolutePath: Boolean): String {
        // The root is not checked for existence here, unlike the media roots.
        return getCheckedExternalPath(context, settingsPath, absolutePath, ROOT)?.absolutePath ?: ""
    }

    /**
     * Get the path under the external root after checking that the storage is mounted and writable.
     *
     * @param context The context used to look up the external files directory.
     * @param settingsPath An optional path to change the root.
     * @param absolutePath A flag to indicate whether [settingsPath] is a
     * relative or a absolute path. True indicates the latter.
     * @param relativePath Sub-path under the root.
     * @return A File to the directory under the external root, or null if the storage is not mounted
     * or is not writable.
     */
    private fun getCheckedExternalPath(context: Context, settingsPath: String, absolutePath: Boolean, relativePath: String): File? {
        // Check external storage.
        if (absolutePath) {
            // The absolute path is registered before update(), so the mounted and writable checks
            // below apply to that location.
            ExternalStorageInfo.setCurrentStoragePath(settingsPath)
        }
        ExternalStorageInfo.update()
        // Return the File.
        if (!ExternalStorageInfo.isMounted) {
            Logger.Forest.w("Issue Retrieving ROOT path . media not mounted. ")
            return null
        }
        if (!ExternalStorageInfo.isWritable) {
            Logger.Forest.w("Issue Retrieving ROOT path . media not writable. ")
            return null

        } else {
            Logger.Forest.d("Storage is okay")
            return getExternalPath(context, settingsPath, absolutePath, relativePath)
        }
    }

    /**
     * Get a path, where the path is relative or absolute depending on the settingsPath and absolutePath arguments
     *
     * @param context The context used to look up the external files directory.
     * @param settingsPath An optional path to change the root.
     * @param absolutePath A flag to indicate whether [settingsPath] is a
     * relative or a absolute path. True indicates the latter.
     * @param relativePath Optional sub-path under the root, used for testing a sub-directory. May be null for testing the root
     * @return The path to the directory, or null.
     */
    private fun getExternalPath(context: Context?, settingsPath: String, absolutePath: Boolean, relativePath: String?): File? {
        val path = StringBuilder()
        var root: File? = null
        if (absolutePath) {
            // If it's not empty, make sure the path ends with a slash and use it as the root.
            if (!TextUtils.isEmpty(settingsPath)) {
                // Normalises to a trailing slash, e.g. /sd/x becomes /sd/x/.
                val externalPathWithSlash = if (!settingsPath.endsWith("/")) "$settingsPath/" else settingsPath
                root = File(externalPathWithSlash)
            } else {
                Logger.Forest.e("getExternalPath set for absolute path but is null")
            }
        } else {

            // In relative mode a null context leaves root null, so the caller receives null.
            if (context != null) {
                Logger.Forest.d("Trying to use external cache")
                try {
                    root = context.getExternalFilesDir(null)

                    if (root == null) {
                        Logger.Forest.d("getExternalFilesDir no access to root..")
                        return null
                    }
                } catch (e: Throwable) {
                    Logger.Forest.e("getExternalFilesDir no access to root..", e)
                    return null
                }

            } else {
                Logger.Forest.e("getExternalPath: context is null")
            }
        }

        if (root == null) {
            Logger.Forest.d("External Storage not available will return null")
            return null
        }

        // Example: root /ext/files and relativePath virtuoso/media give
        // /ext/files/virtuoso/media/.
        path.append(root.absolutePath + "/")

        // Append the relativePath if there is one
        relativePath?.let {
            path.append(it + "/")
        }

        Logger.Forest.d("Attempt to use path $path")
        return File(path.toString())
    }

    enum class InitResult {
        SUCCESS,
        FILE_SYSTEM_UNAVAILABLE,
        ROOT_DIRECTORY_UNAVAILABLE,
        ROOT_CREATION_FAILED
    }
}
