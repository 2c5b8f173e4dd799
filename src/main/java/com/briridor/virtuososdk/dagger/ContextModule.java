/*
 * Dagger module that holds the Context given to its constructor and provides both that Context and
 * an authority string derived from it.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.virtuososdk.utility.CommonUtil;

import dagger.Module;
import dagger.Provides;

@Module
public class ContextModule {

    private Context context;
    private String authority = null;

    public ContextModule(Context context) {
        this.context = context;
    }

    @Provides
    String getAppAuthority() {
        // The authority is computed on the first request and reused afterwards; a null result is
        // recomputed on the next call.
        if(authority == null) {
            authority = CommonUtil.getAuthority(getAppContext());
        }
        return authority;
    }

    @Provides
    Context getAppContext() {
        return context;
    }

}
