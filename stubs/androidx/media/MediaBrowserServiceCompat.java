// Stand-in for androidx.media: a media browser service, over the framework's MediaBrowserService.
package androidx.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.IBinder;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class MediaBrowserServiceCompat extends Service {
    private Browser browser;
    private MediaSessionCompat.Token sessionToken;

    /** The framework's service, on this service's context, that browsers connect to. */
    private final class Browser extends MediaBrowserService {
        Browser(Context base) {
            attachBaseContext(base);
        }

        @Override
        public MediaBrowserService.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
            MediaBrowserServiceCompat.BrowserRoot root = MediaBrowserServiceCompat.this.onGetRoot(clientPackageName, clientUid, rootHints);
            return root == null ? null : new MediaBrowserService.BrowserRoot(root.getRootId(), root.getExtras());
        }

        @Override
        public void onLoadChildren(String parentId, MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result) {
            MediaBrowserServiceCompat.this.onLoadChildren(parentId, new MediaBrowserServiceCompat.Result<>(items -> {
                List<MediaBrowser.MediaItem> list = null;
                if (items != null) {
                    list = new ArrayList<>();
                    for (MediaBrowserCompat.MediaItem item : items) {
                        list.add(new MediaBrowser.MediaItem(item.getDescription().getMediaDescription(), item.getFlags()));
                    }
                }
                result.sendResult(list);
            }, result::detach));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        browser = new Browser(this);
        browser.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return browser.onBind(intent);
    }

    public abstract BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints);

    public abstract void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result);

    public void onLoadItem(String itemId, Result<MediaBrowserCompat.MediaItem> result) {
        result.sendResult(null);
    }

    public void notifyChildrenChanged(String parentId) {
        browser.notifyChildrenChanged(parentId);
    }

    public MediaSessionCompat.Token getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(MediaSessionCompat.Token token) {
        browser.setSessionToken(token.getToken());
        sessionToken = token;
    }

    public static final class BrowserRoot {
        private final String rootId;
        private final Bundle extras;

        public BrowserRoot(String rootId, Bundle extras) {
            this.rootId = rootId;
            this.extras = extras;
        }

        public String getRootId() { return rootId; }
        public Bundle getExtras() { return extras; }
    }

    /** The answer to a load: sent now, or detached and sent later. */
    public static class Result<T> {
        private final Consumer<T> sender;
        private final Runnable detacher;

        Result(Consumer<T> sender, Runnable detacher) {
            this.sender = sender;
            this.detacher = detacher;
        }

        public void sendResult(T result) {
            sender.accept(result);
        }

        public void detach() {
            detacher.run();
        }
    }
}
