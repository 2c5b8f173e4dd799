/*
 * The @Singleton Dagger component built from the context, clock and events modules. Each inject
 * method fills the @Inject fields of one kind of object that is created outside Dagger.
 * VirtuosoDIClockHelper, for example, calls inject on itself from its own constructor.
 */
package com.briridor.virtuososdk.dagger;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.impl.workmanager.VirtuosoBaseWorker;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoService;

import javax.inject.Singleton;

import dagger.Component;

/**
 * The SDK's DI component: the objects of one process, from the application context.
 */
@Singleton
@Component(modules = {ContextModule.class, ClockModule.class, EventsModule.class})
public interface VirtuosoContextComponent {
    void inject(VirtuosoContentBox contentBox);

    void inject(VirtuosoService service);

    void inject(VirtuosoClientHTTPService service);

    void inject(VirtuosoBaseWorker worker);

    void inject(VirtuosoDIAssetHelper helper);

    // The clock helper calls this from its constructor, so its clock field is set as soon as new
    // returns.
    void inject(VirtuosoDIClockHelper helper);
}
