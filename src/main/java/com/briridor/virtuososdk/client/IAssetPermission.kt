/*
 * A Serializable contract for the backplane's download permission reply: limits, totals and
 * per-device counts. The per-asset device counts extend the per-account ones with current and
 * pending downloads. PermissionCode gathers the codes and their readable text.
 */
package com.briridor.virtuososdk.client

/**
 * The backplane's answer on whether an asset may be downloaded, with the account's and the
 * asset's download counts.
 */
interface IAssetPermission : java.io.Serializable {
    /** The downloads of one device of the account. */
    interface IDownloadsPerDevice {
        fun getDeviceId(): String

        fun getTotalDeviceDownloads(): Int
    }

    /** The downloads of the asset on one device. */
    interface IAssetDownloadsPerDevice : IDownloadsPerDevice {
        fun getCurrentDownloads(): Int

        fun getPendingDownloads(): Int
    }

    /** The permission codes. */
    object PermissionCode {
        const val PERMISSION_NOT_REQUIRED = -1
        /**
         * friendlyName has no branch of its own for this code, so it falls to the else branch with
         * any unlisted value and gives "Permission unknown".
         */
        const val PERMISSION_UNKNOWN = -2
        const val PERMITTED = 0
        const val DENIED_ACCOUNT = 13
        const val DENIED_ASSET = 14
        const val DENIED_EXTERNAL_POLICY = 16
        const val DENIED_COPIES = 17
        /**
         * Int.MAX_VALUE keeps the error code well away from the small codes and the negative ones.
         */
        const val PERMISSION_ERROR = Int.MAX_VALUE

        @JvmStatic
        fun friendlyName(code: Int): String = when (code) {
            PERMISSION_NOT_REQUIRED -> "Permission not required"
            PERMITTED -> "Download permitted"
            DENIED_ACCOUNT -> "Download denied: account download limit reached"
            DENIED_ASSET -> "Download denied: asset download limit reached"
            DENIED_EXTERNAL_POLICY -> "Download denied by external policy"
            DENIED_COPIES -> "Download denied: asset copies limit reached"
            PERMISSION_ERROR -> "Permission request failed"
            else -> "Permission unknown"
        }
    }

    val responseCode: Int
    val permission: Int
    val assetStatus: Int
    val responseMaxDownloadsPerAccount: Int
    val responseMaxAssetDownloads: Int
    val responseMaxAssetCopies: Int
    val totalDownloadsOnAccount: Int
    val totalDownloadsOfAssetAcrossAccount: Int
    val accountDownloadsPerDevice: List<IDownloadsPerDevice>
    val assetDownloadsPerDevice: List<IAssetDownloadsPerDevice>
    val isPermitted: Boolean
    val isDenied: Boolean

    fun friendlyName(): String
}
