package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;

import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Parses the manifests of new segmented assets (the parse itself, HlsManifestParser, comes with
 * the downloads).
 */
@Singleton
public class ManifestParseManager implements IManifestParseManager {
    private final Context context;
    private final String authority;

    @Inject
    public ManifestParseManager(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority,
                                IInternalSettings settings, IInternalAssetManager assetManager,
                                IEngVAdParserManager adsParserManager, IEventRepository eventRepository) {
        this.context = context;
        this.authority = authority;
    }
}
