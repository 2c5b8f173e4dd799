/*
 * Dagger module that supplies the clock by asking IVirtuosoClock's companion for the instance tied
 * to the given context.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.common.internal.interfaces.IVirtuosoClock;

import dagger.Module;
import dagger.Provides;

@Module
public class ClockModule {
    @Provides
    IVirtuosoClock providesVirtuosoClock(Context appContext) {
        return IVirtuosoClock.Companion.getInstance(appContext);
    }
}
