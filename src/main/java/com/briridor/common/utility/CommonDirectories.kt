package com.briridor.common.utility

import android.content.Context
import android.text.TextUtils
import java.io.File

/**
 * Creates the SDK's directories on the external storage (virtuoso/, virtuoso/media,
 * virtuoso/media/admedia, a .nomedia file and the keystore directory virtuoso/ks) and sets
 * [DiskUtils.rootDirectory] and [DiskUtils.keystoreRootDirectory].
 */
fun initCommonDirectories(context: Context): DiskUtils.InitResult {
    val root = DiskUtils.getRoot(context, "", false)
    if (TextUtils.isEmpty(root)) return DiskUtils.InitResult.FILE_SYSTEM_UNAVAILABLE
    val rootDir = File(root)
    if (!DiskUtils.mkdirs(rootDir)) return DiskUtils.InitResult.ROOT_CREATION_FAILED
    if (!rootDir.isDirectory || !rootDir.canWrite()) return DiskUtils.InitResult.ROOT_DIRECTORY_UNAVAILABLE
    val keystoreDir = File(rootDir, DiskUtils.KEYSTORE_ROOT)
    if (!DiskUtils.mkdirs(File(rootDir, DiskUtils.MEDIA_ROOT + "/" + DiskUtils.AD_MEDIA_ROOT))
        || !DiskUtils.mkdirs(keystoreDir)
        || !DiskUtils.createNoMediaFile(context, "", false)) {
        return DiskUtils.InitResult.ROOT_CREATION_FAILED
    }
    DiskUtils.rootDirectory = rootDir.absolutePath
    // VirtuosoSecurity appends its file names to this path, so it ends with a slash.
    DiskUtils.keystoreRootDirectory = keystoreDir.absolutePath + "/"
    return DiskUtils.InitResult.SUCCESS
}
