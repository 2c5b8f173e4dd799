package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This is the schema for the table that stores the viewed assets.
 *
 */
final public class AssetViewed {

	/**
	 * Column names for the viewed-asset table. Each constant is the literal name used in queries.
	 */
	public final static class Columns implements BaseColumns {

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of viewed asset records.
		 */
		public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.aviewed";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single asset.
		 */
		public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.aviewed";

		/**
		 * The id of an asset which was viewed. It is an Integer.
		 */
		public final static String ASSET_ID = "assetId";
		
		/**
		 * The timestamp indicating when this information was inserted (this is not when the asset was viewed, the 
		 * first time/last time of the view are part of the asset record.  This is a long value representing the milliseconds
		 * as returned by {@link System#currentTimeMillis()}
		 */
		public final static String TIMESTAMP = "timestamp";
		
		/**
		 * The UUID of the asset marked as viewed.
		 */
		public final static String ASSET_UUID = "uuid";

		/**
		 * Same value as BaseColumns._ID, declared again here.
		 */
		public final static String _ID = "_id";
		
		/**
		 * The content for querying through a {@link android.content.ContentResolver}.
		 * @param authority The String value of the authority the provider is working on
		 */
		static public final Uri CONTENT_URI(final String authority) {
			return Uri.parse("content://" + authority + "/assetviewed");
		}

	}
}
