package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.common.internal.interfaces.SegmentPlaybackInfo;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import java.net.URI;

/**
 * A segmented asset's files (the asset itself comes with the segmented downloads).
 */
public class VirtuosoSegmentedFile {
    private VirtuosoSegmentedFile() {
    }

    /** The local file of a segment: its remote file name under the asset's folder. */
    public static String generateSegmentFilePath(SegmentPlaybackInfo info, IEngVSegmentedFile file) {
        String path = URI.create(info.remotePath).getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String base = file.getLocalBaseDir();
        return base.endsWith("/") ? base + name : base + "/" + name;
    }
}
