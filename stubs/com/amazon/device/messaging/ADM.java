// Stand-in for Amazon Device Messaging: this is no Amazon device, so it is not supported and has no registration id.
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
    public ADM(Context context) {}

    public boolean isSupported() { return false; }

    public String getRegistrationId() { return null; }

    public void startRegister() {}
}
