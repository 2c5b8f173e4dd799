package com.briridor.virtuososdk.client.drm;

import java.util.UUID;

/**
 * The system ids of the DRM schemes (as DASH and HLS key formats name them).
 */
public final class UUIDS {
    private UUIDS() {
    }

    public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
}
