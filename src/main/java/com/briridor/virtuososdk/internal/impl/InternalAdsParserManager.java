/*
 * Connects client-side ad handlers supplied by the app with VAST ad parsing. The app's ads parser
 * provider is fetched lazily from the background processing manager and cached; while it is
 * unavailable, each call tries again. Resolving an ad URL walks the provider's resolvers in order
 * and keeps the first non-null URL. initiateAdsForAsset parses VAST from that URL, or reports
 * error 4 when there is none. notifyObserverError passes an error to every registered ad parser
 * observer. Exceptions from app-supplied code are logged and not propagated.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import com.briridor.common.internal.interfaces.IEngVAsset;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.ads.vast.VastProcessor;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdParserObserver;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * One injected instance, so the cached provider is shared by every caller.
 */
@Singleton
public class InternalAdsParserManager implements IEngVAdParserManager {

    private IClientSideAdsParserProvider clientSideAdsParserProvider = null;
    private Context context;

    @Inject
    public InternalAdsParserManager(@Named("ApplicationContext") Context context) {
        this.context = context;
    }

    @Override
    public IVirtuosoAdUrlResolver adResolverForAsset(IAsset asset) {
        // A resolver is returned only when it actually produced a URL for this asset.
        AdResolution res = resolveAdUrlResolver(asset);
        return (res != null && res.url != null) ? res.resolver : null;
    }

    @Override
    public void initiateAdsForAsset(IEngVAsset asset, VastProcessor.VastParserObserver observer) {
        VastProcessor processor = new VastProcessor(true);
        URL adUrl = resolveAdUrl(asset);
        // Without a URL, nothing is parsed and the observer gets error 4 directly.
        if(adUrl == null){
            observer.onError(4, "Invalid ad URL", asset);
        } else {
            processor.parseAdsForAsset(adUrl, asset, observer);
        }
    }

    @Override
    public void notifyObserverError(IAsset asset, int errorCode, String errorMsg) {
        if(clientSideAdsParserProvider == null){
            initParserProvider();
        }
        if(clientSideAdsParserProvider != null){
            try {
                for (IVirtuosoAdParserObserver observer : clientSideAdsParserProvider.getAdParserObservers()) {
                    // The inner catch means one failing observer does not stop the others. The
                    // outer catch covers a bad observer list from the provider.
                    try {
                        observer.onParserError(asset, errorCode, errorMsg);
                    } catch (Exception ex) {
                        Logger.w("Caught exception from AdParserObserver error", ex);
                    }
                }
            } catch (Exception ex) {
                Logger.e("IClientSideAdsParserProvider#getAdParserObservers() in the application returned an invalid observer list");
            }

        }
    }

    private URL resolveAdUrl(IEngVAsset asset) {
        AdResolution res = resolveAdUrlResolver((IAsset) asset);
        if (res == null) {
            return null;
        }
        return (res.url == null) ? null : res.url;
    }

    /**
     * Pairs the chosen resolver with the URL it returned, so both callers can share one resolution
     * pass.
     */
    private static class AdResolution{
        public IVirtuosoAdUrlResolver resolver = null;
        public URL url = null;
    }

    private AdResolution resolveAdUrlResolver(IAsset asset){
        // Always returns a non-null object; both fields stay null when no provider or resolver
        // yields a URL.
        AdResolution res = new AdResolution();
        if(clientSideAdsParserProvider == null){
            initParserProvider();
        }
        if(clientSideAdsParserProvider != null){
            try{
                for (IVirtuosoAdUrlResolver resolver : clientSideAdsParserProvider.getAdUrlResolvers()) {
                    URL url = null;
                    try {
                        // A MalformedURLException counts as no URL, and the loop moves on to the
                        // next resolver.
                        url = resolver.getUrlForAsset(asset);
                    } catch (MalformedURLException e) {
                        Logger.e("Malfomed URL exception from resolver " + resolver + " for asset: " + asset.getAssetId());
                        url = null;
                    }
                    if (url != null) {
                        res.resolver = resolver;
                        res.url = url;
                        break;
                    }
                }
            }catch (Exception ex){
                // Any other exception, from the list or from a resolver, ends the search with the
                // fields still null.
                Logger.e("IClientSideAdsParserProvider#getAdUrlResolvers() in the application returned an invalid list");
            }
        }
        return res;
    }

    private void initParserProvider(){
        // If no manager is available, the provider stays null and the next call tries again.
        IBackgroundProcessingManager procManager = CommonUtil.getBackgroundProcessingManager(context);
        if(procManager != null){
            clientSideAdsParserProvider = procManager.getClientSideAdsParserProvider();
        }
    }
}
