/*
 * Adapts an IInternalAssetManager to AssetSettings: unregister clears the playlists and then calls
 * deleteAll, and remote deletion looks up each id and sends only the first match.
 */
package com.briridor.virtuososdk.internal.impl

import com.briridor.common.utility.AssetSettings
import com.briridor.virtuososdk.client.IAsset
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager

class AssetSettingsImpl(assets: IInternalAssetManager) : AssetSettings {

    var mAssets: IInternalAssetManager = assets

    override fun resetOnUnregister() {
        mAssets.playlistManager.clearAll()
        mAssets.deleteAll(false, true)
    }

    override fun deleteRemoteAssets(assets: List<String>) {
        for (uuid in assets) {
            // The !! throws if the lookup returns null, while an empty list just skips this id.
            val items = mAssets.getByAssetId(uuid)!!
            if (items.isNotEmpty()) {
                mAssets.remotedelete(items[0] as IAsset)
            }
        }
    }

    override fun getCurrentAssetUuids(): MutableList<String> = mAssets.getCurrentAssets(true)

    override fun getPermittedAssets(): MutableList<String> = mAssets.getPermittedAssets(true)
}
