package com.briridor.virtuososdk.client.ads;

import com.briridor.virtuososdk.client.IAsset;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The app's resolver of an asset's VAST ad address.
 */
public interface IVirtuosoAdUrlResolver {
    URL getUrlForAsset(IAsset asset) throws MalformedURLException;
}
