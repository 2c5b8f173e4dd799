/*
 * Turns a backplane reply to a download-start request into an IAssetPermission. The JSON body is
 * parsed once in init by DownloadStartResponse.responseFromJson, and the limits, download counts
 * and per-device lists are copied out. The header code is then mapped to both a permission code
 * and an asset status. If parsing yields null, every number falls back to -1 and the lists to
 * empty, and the code -1 leads to a denied result. Nothing changes after construction; isPermitted
 * and isDenied read the one flag set in init.
 */
package com.briridor.virtuososdk.backplane.data

import com.briridor.common.comms.internal.ServerResponse
import com.briridor.virtuososdk.client.IAssetPermission

/**
 * Class for processing responses for requests to start asset downloads from the backplane service
 */
class AssetPermissionResponse(
    responseBody:String):IAssetPermission
{
    // A server response with a null body is rejected here with IllegalArgumentException instead of
    // being parsed.
    constructor(serverResponse:ServerResponse)
            : this(serverResponse.responseBody ?: throw IllegalArgumentException("Server response without body"))

      // Turns a bare permission value into JSON via DownloadStartResponse.jsonFromValues, then
      // parses it exactly as a server body.
      constructor(permission: Int):
        this(DownloadStartResponse.jsonFromValues(permission))

    val sourceJson: String = responseBody
    override val responseMaxDownloadsPerAccount: Int
    override val responseMaxAssetDownloads: Int
    override val responseMaxAssetCopies: Int
    private val permitted:Boolean
    override val responseCode:Int
    override val permission:Int
    override val totalDownloadsOnAccount:Int
    override val totalDownloadsOfAssetAcrossAccount:Int
    override val accountDownloadsPerDevice:List<IAssetPermission.IDownloadsPerDevice>
    override val assetDownloadsPerDevice:List<IAssetPermission.IAssetDownloadsPerDevice>
    override val assetStatus: Int
    private val friendlyText:String

    init {
        val parsed = DownloadStartResponse.responseFromJson(sourceJson)
        this.responseMaxDownloadsPerAccount = parsed?.accountMax?.toInt() ?: -1
        this.responseMaxAssetDownloads = parsed?.assetMax?.toInt() ?: -1
        this.responseMaxAssetCopies = parsed?.copiesMax?.toInt() ?: -1
        this.responseCode = parsed?.header?.code ?: -1
        // Map the backplane response code to a permission code
        this.permission =
            when (responseCode) {
                // Example: a code of -10010 maps to -1 and a code of 0 maps to 0, the only two
                // permission values that set permitted to true below.
                PERMISSION_NOT_REQUIRED_BACKPLANE_RESPONSE -> -1
                -10000 -> Int.MAX_VALUE
                0 -> 0
                -64 -> 17
                -63 -> -2
                -62 -> 14
                -61 -> 13
                else -> {
                    when {
                        // Any positive code not matched above maps to 16; any other negative code,
                        // including the -1 left by a failed parse, maps to -2.
                        responseCode > 0 -> 16
                        else -> -2
                    }
                }
            }
        this.permitted = (permission == -1 || permission == 0)
        this.totalDownloadsOnAccount = parsed?.account?.totalDownloads ?: -1
        this.totalDownloadsOfAssetAcrossAccount = parsed?.asset?.totalDownloads ?: -1
        this.accountDownloadsPerDevice = parsed?.account?.downloads ?: listOf()
        this.assetDownloadsPerDevice = parsed?.asset?.downloads ?: listOf()
        // Map the backplane response code to an asset status
        assetStatus = when (responseCode) {
            // Both -10010 and 0 give status 1, while a failed parse (code -1) falls to the else
            // branch and gives 15.
            PERMISSION_NOT_REQUIRED_BACKPLANE_RESPONSE -> 1
            -10000 -> 15
            0 -> 1
            -64 -> 17
            -63 -> 15
            -62 -> 14
            -61 -> 13
            else -> {
                when {
                    responseCode > 0 -> 16
                    else -> 15
                }
            }
        }
        // The server's own response text wins; only when it is absent is a name looked up from the
        // mapped permission code.
        friendlyText = (parsed?.header?.response ?: IAssetPermission.PermissionCode.friendlyName(permission))
    }

    override fun friendlyName():String
    {
        return friendlyText
    }

    override val isPermitted: Boolean
        get() = permitted

    override val isDenied: Boolean
        get() = !permitted
    companion object {
        const val PERMISSION_NOT_REQUIRED_BACKPLANE_RESPONSE = -10010
    }
}
