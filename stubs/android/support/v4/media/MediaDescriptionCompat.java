// Stand-in for androidx.media: a media item's description, over the framework's MediaDescription.
package android.support.v4.media;

import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Bundle;

public final class MediaDescriptionCompat {
    private final MediaDescription description;

    private MediaDescriptionCompat(MediaDescription description) {
        this.description = description;
    }

    public String getMediaId() { return description.getMediaId(); }
    public CharSequence getTitle() { return description.getTitle(); }
    public CharSequence getDescription() { return description.getDescription(); }
    public Bundle getExtras() { return description.getExtras(); }
    public Bitmap getIconBitmap() { return description.getIconBitmap(); }
    public Uri getIconUri() { return description.getIconUri(); }

    /** The framework's description that this one stands for. */
    public MediaDescription getMediaDescription() {
        return description;
    }

    public static final class Builder {
        private final MediaDescription.Builder builder = new MediaDescription.Builder();

        public Builder setMediaId(String mediaId) { builder.setMediaId(mediaId); return this; }
        public Builder setTitle(CharSequence title) { builder.setTitle(title); return this; }
        public Builder setSubtitle(CharSequence subtitle) { builder.setSubtitle(subtitle); return this; }
        public Builder setDescription(CharSequence description) { builder.setDescription(description); return this; }
        public Builder setExtras(Bundle extras) { builder.setExtras(extras); return this; }
        public Builder setIconUri(Uri iconUri) { builder.setIconUri(iconUri); return this; }
        public Builder setIconBitmap(Bitmap icon) { builder.setIconBitmap(icon); return this; }

        public MediaDescriptionCompat build() {
            return new MediaDescriptionCompat(builder.build());
        }
    }
}
