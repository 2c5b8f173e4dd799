package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.briridor.common.utility.Logger;

/**
 * This is the schema for a feed.
 *
 */
final public class Feed {

	/** negative int value representing unset state */
	final public static int UNSET = -1;

	/** Table fields for the feed. */
	public final static class FeedColumns implements BaseColumns {

		/**
		 * The bit rate for the feed.
		 * <P>Type: long</P>
		 */
		public final static String BIT_RATE = "bitRate";

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of collection objects.
		 */
		public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.feed";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single asset.
		 */
		public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.feed";

		/**
		 * The UUID of the feed.
		 */
		public final static String FEED_UUID = "feedUuid";
		
		/**
		 * The date the collection object is created.
		 * <P>Type: long</P>
		 */
		public final static String CREATION_TIME = "creationTime";

		/**
		 * The date the collection object is updated.
		 * <P>Type: long</P>
		 */
		public final static String UPDATE_TIME = "udpateTime";

		/**
		 * optional flag to tell whether downloaded content should be deleted after expiration
		 * <p>Type: int</p>
		 */
		public final static String DELETE_ITEMS = "deleteItems";

		/**
		 * optional flag indicating whether or not there are pending items in the feed.
		 * <p>Type: int</p>
		 */
		public final static String PENDING_ITEMS = "pendingItems";

		/**
		 * optional flag to tell whether downloaded content should be serially with respect to other
		 * downloads.
		 * <p>Type: int</p>
		 */
		public final static String FEED_DOWNLOAD_SEQUENTIALLY = "downloadSequentially";

		/**
		 * optional flag to tell whether downloaded content from this feed should be deleted after it has been downloaded.
		 * <p>Type: int</p>
		 */
		public final static String FEED_DELETE_AFTER_DOWNLOAD = "deleteItemsAfter";

		/**
		 * storing feed type as a string to be mapped to an enum
		 * <p>Type: string</p>
		 */
		public final static String FEED_TYPE = "feedType";

		/**
		 * optional max number of items to keep pending in a feed.
		 * <p>Type: int</p>
		 */
		public final static String MAX_ITEMS = "maxItems";

		/**
		 * Same value as BaseColumns._ID, declared again here.
		 */
		public final static String _ID = "_id";

		/**
		 * The content for querying through a {@link android.content.ContentResolver}.
		 * @param authority The String value of the authority this provider is working on
		 * @return The Uri for this content.
		 */
		static public final Uri CONTENT_URI(final String authority) {
			return Uri.parse("content://" + authority + "/feed");
		}
	}

	// -----------------------------------------------------------------------Public Queries-------------------------------------------
	/**
	 * Canned query strings for feeds.
	 *
	 */
	public static class Query {

		/**
		 * Query string specifying SQL where clause for finding a feed by its UUID.
		 */
		public final static String WHERE_FEED_UUID_IS = FeedColumns.FEED_UUID + "=?";

		/**
		 * returns all records with pending items
		 */
		public final static String WHERE_PENDING_ITEMS = FeedColumns.PENDING_ITEMS + "=1";
	}  	

	// -----------------------------------------------------------------------Public Sorting-------------------------------------------
	/**
	 * Canned sort strings for feeds.
	 *
	 */
	public static class Sort {

		/**
		 * Sort string to order records by creation time
		 */
		public final static String PENDING_ITEMS_SORT = FeedColumns.CREATION_TIME + " ASC";
	}

	// -----------------------------------------------------------------------Transactions---------------------------------------------
	/**
	 * Transaction helpers for feeds.
	 * 
	 */
	public static class Transaction {
		
		/**
		 * mark a feeds pending items flag
		 *
		 * @param context The context used to get the content resolver.
		 * @param authority The authority of the provider.
		 * @param feedUuid The UUID of the feed to mark.
		 * @param pendingItems Whether the feed has pending items.
		 */
		public static void markPendingItems(final Context context, final String authority, final String feedUuid, final boolean pendingItems) {
			if (Logger.shouldLog(4)) {
				Logger.i("marking collection: has pending items: " + feedUuid);
			}
			// The update goes through the content resolver, so it reaches whichever provider
			// serves the authority and runs on the calling thread.
			final ContentResolver provider = context.getContentResolver();
			ContentValues values = new ContentValues();
			// Stored as 1 or 0, so WHERE_PENDING_ITEMS, which tests for 1, matches only feeds
			// marked true.
			values.put(FeedColumns.PENDING_ITEMS, (pendingItems?1:0));
			// The UUID is bound to the ? in WHERE_FEED_UUID_IS. Every row with that feedUuid is
			// updated, and an unknown UUID updates no rows.
			provider.update(FeedColumns.CONTENT_URI(authority), values, Feed.Query.WHERE_FEED_UUID_IS, new String[]{feedUuid});
		} 
	}
}
