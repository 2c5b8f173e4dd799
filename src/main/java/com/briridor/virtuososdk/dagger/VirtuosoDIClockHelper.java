package com.briridor.virtuososdk.dagger;

import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.CommonUtil;

import javax.inject.Inject;

/**
 * Hands the component's clock to code that is not injected.
 */
public class VirtuosoDIClockHelper {
    @Inject IVirtuosoClock clock;

    public VirtuosoDIClockHelper() {
        CommonUtil.getDIContextComponent().inject(this);
    }

    public IVirtuosoClock getClock() {
        return clock;
    }
}
