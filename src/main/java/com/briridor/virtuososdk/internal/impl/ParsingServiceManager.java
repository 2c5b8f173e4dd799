package com.briridor.virtuososdk.internal.impl;

import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.service.VirtuosoService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Hands new assets to the download service, which parses their manifests (a start request with
 * the extra manifest_parsing and the asset's params).
 */
@Singleton
public class ParsingServiceManager implements IParsingServiceManager {
    private final Context context;

    @Inject
    public ParsingServiceManager(@Named("ApplicationContext") Context context) {
        this.context = context;
    }

    @Override
    public void addNewAsset(IEngVSegmentedFile asset, AssetParams params) {
        context.startService(new Intent(context, VirtuosoService.class).setAction(Common.START_VIRTUOSO_SERVICE)
                .putExtra("manifest_parsing", true).putExtra("asset_params", params));
    }
}
