// Stand-in for androidx.media: the media browser's item type that a media browser service sends.
package android.support.v4.media;

public final class MediaBrowserCompat {
    private MediaBrowserCompat() {
    }

    public static class MediaItem {
        public static final int FLAG_BROWSABLE = 1;

        private final MediaDescriptionCompat description;
        private final int flags;

        public MediaItem(MediaDescriptionCompat description, int flags) {
            this.description = description;
            this.flags = flags;
        }

        public MediaDescriptionCompat getDescription() { return description; }
        public String getMediaId() { return description.getMediaId(); }
        public int getFlags() { return flags; }
    }
}
