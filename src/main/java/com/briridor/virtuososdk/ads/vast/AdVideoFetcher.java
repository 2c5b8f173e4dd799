package com.briridor.virtuososdk.ads.vast;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.google.common.util.concurrent.SettableFuture;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.ads.AdVideoCleaner;
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader;
import com.briridor.virtuososdk.internal.interfaces.downloader.ISecondaryDownloaderObserver;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens for secondary downloader callbacks for ad media, and runs cache refreshes and cleanups
 * one at a time on its own handler thread.
 */
public class AdVideoFetcher implements ISecondaryDownloaderObserver {

	final HandlerThread handlerThread;
	private Context context;
	private ContentResolver contentResolver;

	private IDownloader downloader;

	private String authority;
	private final FetcherHandler messageHandler;
	private AtomicBoolean running;

	public AdVideoFetcher(IDownloader downloader) {

		this.downloader = downloader;

		handlerThread = new HandlerThread("AdFetchMessages");
		try {
			handlerThread.start();
		} catch (IllegalStateException e) {
			Logger.a("Failed to start message handler thread on downloader. Nothing will download");
		}
		// Every message is handled in order on this one looper, so a cleanup never overlaps a
		// refresh.
		messageHandler = new FetcherHandler(handlerThread.getLooper());


		context = CommonUtil.getApplicationContext();
		contentResolver = context.getContentResolver();
		authority = CommonUtil.getAuthority(context);
		// Set by update() and cleared by the handler once a refresh finishes, so only one refresh
		// is queued or running at a time.
		running = new AtomicBoolean(false);
	}

	/**
	 * Queues pending ad media downloads until none remain, then expires old cache items.
	 */
	private void refreshAdMediaCache(SettableFuture future) {
		// Each pass queries the queue again and hands only its first row to the downloader. The
		// loop ends when no rows remain, the downloader refuses an item, the future is cancelled,
		// or any exception occurs.
		boolean hasMore = true;
		while (hasMore) {
			Cursor cursor = null;
			try {
				if ((future == null)||(!future.isCancelled())) {
					cursor = contentResolver.query(
						AdVideoCache.Columns.MEDIA_DOWNLOAD_QUEUE_URI(authority),
						AdVideoCache.DEFAULT_PROJECTION,
						null,
						null, null);
					if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
						//queue this item for the downloader
						if (!queueDownload(cursor)) {
							hasMore = false;
							if (Logger.shouldLog(3)) {
								Logger.d("Fetch video content failed on cancellation or missing data. Cancelling loop.");
							}
						}
					} else {
						hasMore = false;
						if (Logger.shouldLog(3)) {
							Logger.d("No ad media downloads outstanding");
						}
					}
				} else {
					hasMore = false;
				}
			} catch (Exception e) {
				hasMore = false;
				Logger.w("Completing refreshAdMediaCache with exception: " + e.getMessage());
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		//now the queue is flushed, clean up the cache of old items that might cause problems later
		AdVideoCleaner cache = new AdVideoCleaner(contentResolver, authority);
		// Expiry runs however the loop ended, including after cancellation or an exception.
		cache.expireOldCacheItems();

		// if the loop has exited then we know we are complete so we'll set.
		if (future != null && !future.isCancelled()) {
			// The future gets true even when the loop stopped early on a refusal or an exception.
			// Only a cancelled future is left alone.
			future.set(true);
		}
	}


	/**
	 * Cleanup any expired entries
	 */
	public void cleanUpExpiredMedia() {
		// Cleanup does not touch the running flag, so it can be queued while a refresh is pending
		// and will run after it.
		Message m = messageHandler.obtainMessage(FetcherHandler.MESSAGE_CLEANUP);
		FetcherMessage msg = new FetcherMessage();
		msg.fetcher = this;
		msg.future = null;
		m.obj = msg;
		messageHandler.sendMessage(m);
	}

	/**
	 * Cleanup downloader
	 */
	public void cleanup() {
		// A refresh already queued still runs before the thread stops, and fails inside
		// queueDownload. The refresh loop catches that, stops, and still expires old items.
		downloader = null;
		handlerThread.quitSafely();
	}

	/* (non-Javadoc)
	 * @see com.briridor.virtuososdk.internal.interfaces.downloader.ISecondaryDownloaderObserver#downloadUpdate(com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader, int, android.os.Parcelable)
	 */
	@Override
	public void downloadUpdate(IDownloader downloader, int type, Parcelable data) {
		
		switch (type) {
		case 37:
		case 2:
			VirtuosoAdMediaFile mediaToUpdate = (VirtuosoAdMediaFile) ( (Bundle) data).getParcelable("download_update_data");
			try{
				// Progress is saved without clearing pending. Failures are only logged, so nothing
				// is thrown back into the downloader.
				updateMediaFile(mediaToUpdate, false);
			}
			catch(Exception e){
				Logger.w("Handled exception in saving ad progress update, " + e.getMessage());
			}
			break;
		case 0:
			VirtuosoEngineStatus status = ((Bundle) data).getParcelable("download_update_data");
			// Other engine statuses are ignored.
			if(status.status() != 5){
				break;
			}
			VirtuosoAdMediaFile file = status.extras().getParcelable("virtuoso_file");
			if(file != null){
				long failures = file.getErrorCount();
				failures += 1;
				// increment error count and check failure limits
				file.setErrorCount(failures);
				// With a limit of 3, a file that already had 2 errors reaches 3 here and stops
				// being pending.
				if(failures >= DownloaderImpl.MAX_DOWNLOAD_ERRORS){
					file.setPending(false);
				}
				updateMediaFile(file, false);
			}
			break;
		case 3:
			VirtuosoAdMediaFile deletedItem = (VirtuosoAdMediaFile) ( (Bundle) data).getParcelable("download_update_data");

			Cursor cursor = null;
			try {
				Uri uri = ContentUris.withAppendedId(AdVideoCache.Columns.CONTENT_URI(authority), deletedItem.getId());
				cursor = contentResolver.query(uri, AdVideoCache.DEFAULT_PROJECTION, null, null, null);
				// The deleted item is written back only if its row still exists. Writing clears
				// pending and stamps the completion time.
				if (cursor != null && cursor.moveToFirst()) {
					new VirtuosoAdMediaFile(cursor);
					updateMediaFile(deletedItem, true);   // even though its been deleted we need to force isPending and update the completion time
				}
			}
			catch (Exception e)
			{
				Logger.e("");
				// do nothing, the item is deleted so we wont be able to load it
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
			break;
		// we don't listen to these
		case 1:
			break;
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			break;
		default:
			Logger.e("unhandled download callback type " + type);
		}
	}

	/**
	 * Initiate a refresh of the media cache.  Can only run one at a time.
	 */
	public synchronized boolean update() {
		// If a refresh is already queued or running, nothing is sent and false is returned.
		boolean canRun = (running.compareAndSet(false, true));
		if (canRun) {
			Message m = messageHandler.obtainMessage(FetcherHandler.MESSAGE_UPDATE);
			FetcherMessage msg = new FetcherMessage();
			msg.fetcher = this;
			msg.future = null;
			m.obj = msg;
			messageHandler.sendMessage(m);
		}
		return canRun;
	}

	/**
	 * Initiate a refresh or the media cache.  Can only run one at a time.
	 *
	 * @param future can be monitored in order to wait for completion.
	 */
	public synchronized boolean update(SettableFuture<Boolean> future) {
		boolean canRun = (running.compareAndSet(false, true));
		if (canRun) {
			Message m = messageHandler.obtainMessage(FetcherHandler.MESSAGE_UPDATE);
			FetcherMessage msg = new FetcherMessage();
			msg.fetcher = this;
			msg.future = future;
			m.obj = msg;
			if (!messageHandler.sendMessage(m)) {
				// The thread quit in cleanup, so no refresh runs: the caller's future completes now.
				running.set(false);
				future.set(true);
			}
		}
		else {
			// The caller's future completes at once. It does not wait for the refresh already in
			// progress.
			future.set(true);
		}
		return canRun;
	}

	/**
	 * Queue a file for download.
	 *
	 * @param cursor the ad file in the database
	 */
	private boolean queueDownload(Cursor cursor) {
		VirtuosoAdMediaFile mediaItem = new VirtuosoAdMediaFile(cursor);
		Bundle b = new Bundle();
		b.putParcelable("download_file_data", mediaItem);
		// A false result ends the refresh loop.
		return downloader.NewSecondaryItem(b, this);
	}


	/**
	 * Update the file with status information from downloader object
	 *
	 * @param mediaItem the object to update the database with
	 */
	private void updateMediaFile(VirtuosoAdMediaFile mediaItem, boolean forceNotPending) {
		// calculate the completion date if the thing completed successfully, otherwise leave it as it was
		if (forceNotPending) {
			mediaItem.setPending(false);
			// The completion time is recorded in seconds.
			mediaItem.setCompletionTime(new VirtuosoDIClockHelper().getClock().timeInSeconds());
		}

		Uri uri = ContentUris.withAppendedId(AdVideoCache.Columns.CONTENT_URI(authority), mediaItem.getId());
		contentResolver.update(uri, mediaItem.getDownloadUpdateContentValues(), null, null);
	}


	/**
	 * The handler is static, and it reaches the fetcher only through the message object.
	 */
	private static class FetcherHandler extends Handler {

		static final int MESSAGE_UPDATE = 1;
		static final int MESSAGE_CLEANUP = 2;

		public FetcherHandler(Looper l) {
			super(l);
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MESSAGE_UPDATE: {
					if (msg.obj == null) {
						Logger.e("Fetcher message missing obj");
						break;
					}
					FetcherMessage m = (FetcherMessage)msg.obj;
					final AdVideoFetcher f = m.fetcher;
					try {
						f.refreshAdMediaCache(m.future);
					} catch (Exception e) {
						if (Logger.shouldLog(3)) { Logger.d("Caught exception in refresh Ad media", e); }
					}
					// The flag is cleared whether or not the refresh threw, so the next update()
					// can run.
					if (!f.running.getAndSet(false)) {
						Logger.e("Stopping ad fetcher which is already marked not running");
					}
					break;
				}
				case MESSAGE_CLEANUP: {
					if (msg.obj == null) {
						Logger.e("Fetcher message missing obj");
						break;
					}
					FetcherMessage m = (FetcherMessage)msg.obj;
					final AdVideoFetcher f = m.fetcher;
					try {
						AdVideoCleaner cache = new AdVideoCleaner(f.contentResolver, f.authority);
						cache.expireOldCacheItems();
					}
					catch (Exception e) {
						if (Logger.shouldLog(3)) { Logger.d("Caught exception in ad cleanup check", e); }
					}
					break;
				}
				default: {
					Logger.e("Unrecognised message");
				}
			}
		}
	}


	/**
	 * Object to pass via messagehandler queue
	 */
	@SuppressWarnings("rawtypes")
	class FetcherMessage {
		public AdVideoFetcher fetcher;
		/**
		 * This is null for update() without a future and for cleanup.
		 */
		public SettableFuture future;
	}


}
