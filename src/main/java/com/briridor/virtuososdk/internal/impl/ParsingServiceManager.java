package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Hands new assets to the download service for manifest parsing (the parsing comes with the
 * downloads; nothing hands it assets yet).
 */
@Singleton
public class ParsingServiceManager implements IParsingServiceManager {
    private final Context context;

    @Inject
    public ParsingServiceManager(@Named("ApplicationContext") Context context) {
        this.context = context;
    }
}
