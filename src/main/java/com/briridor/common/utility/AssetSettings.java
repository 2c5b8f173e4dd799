package com.briridor.common.utility;

import java.util.List;

/**
 * Access to the host's assets for the common components (backplane sync and unregister).
 */
public interface AssetSettings {
    void resetOnUnregister();

    void deleteRemoteAssets(List<String> assets);

    List<String> getCurrentAssetUuids();

    List<String> getPermittedAssets();
}
