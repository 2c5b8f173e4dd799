// Stand-in for androidx.media: a media session, over the framework's MediaSession.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;

import java.util.ArrayList;
import java.util.List;

public class MediaSessionCompat {
    private final MediaSession session;
    private final Token token;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
        token = new Token(session.getSessionToken());
    }

    /** The framework's session that this one stands for. */
    public Object getMediaSession() {
        return session;
    }

    public Token getSessionToken() {
        return token;
    }

    public void setCallback(Callback callback) {
        session.setCallback(callback == null ? null : callback.callback);
    }

    public void setQueue(List<QueueItem> queue) {
        List<MediaSession.QueueItem> items = new ArrayList<>();
        for (QueueItem item : queue) items.add(item.item);
        session.setQueue(items);
    }

    public void setQueueTitle(CharSequence title) {
        session.setQueueTitle(title);
    }

    public static final class Token {
        private final MediaSession.Token token;

        Token(MediaSession.Token token) {
            this.token = token;
        }

        public MediaSession.Token getToken() {
            return token;
        }
    }

    public static final class QueueItem {
        private final MediaDescriptionCompat description;
        final MediaSession.QueueItem item;

        public QueueItem(MediaDescriptionCompat description, long id) {
            this.item = new MediaSession.QueueItem(description == null ? null : description.getMediaDescription(), id);
            this.description = description;
        }

        public MediaDescriptionCompat getDescription() { return description; }
        public long getQueueId() { return item.getQueueId(); }
    }

    /** Receives the transport controls that reach the framework's session. */
    public abstract static class Callback {
        final MediaSession.Callback callback = new MediaSession.Callback() {
            @Override public void onPlayFromMediaId(String mediaId, Bundle extras) { Callback.this.onPlayFromMediaId(mediaId, extras); }
            @Override public void onPlay() { Callback.this.onPlay(); }
            @Override public void onPause() { Callback.this.onPause(); }
            @Override public void onSkipToQueueItem(long id) { Callback.this.onSkipToQueueItem(id); }
            @Override public void onSkipToNext() { Callback.this.onSkipToNext(); }
            @Override public void onSkipToPrevious() { Callback.this.onSkipToPrevious(); }
            @Override public void onSeekTo(long pos) { Callback.this.onSeekTo(pos); }
        };

        public void onPlayFromMediaId(String mediaId, Bundle extras) {}
        public void onPlay() {}
        public void onPause() {}
        public void onSkipToQueueItem(long id) {}
        public void onSkipToNext() {}
        public void onSkipToPrevious() {}
        public void onSeekTo(long pos) {}
    }
}
