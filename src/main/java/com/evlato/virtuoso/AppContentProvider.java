/*
 * Registers the Virtuoso SDK content provider under one fixed authority, set statically when the
 * class loads and also returned by getAuthority.
 */
package com.evlato.virtuoso;

import com.briridor.virtuososdk.database.impl.provider.VirtuosoSDKContentProvider;

public class AppContentProvider extends VirtuosoSDKContentProvider {
    static {
        setAuthority("com.evlato.virtuoso.provider");
    }

    @Override
    protected String getAuthority()  {
        // Same string as the static setAuthority call, so both report one authority.
        return "com.evlato.virtuoso.provider";
    }
}
