/*
 * Dagger module that supplies the event repository by asking IEventRepository's companion for the
 * instance for the given context.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import com.briridor.common.repository.interfaces.IEventRepository;

import dagger.Module;
import dagger.Provides;

@Module
public class EventsModule {
    @Provides
    IEventRepository providesIEventRepository(Context context) {
        return IEventRepository.Companion.getInstance(context);
    }
}
