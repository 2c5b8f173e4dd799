/*
 * Keeps one shared, in-memory tree of browsable media items keyed by parent id, which React Native
 * code fills and a media browser reads page by page. Incoming ReadableArray and ReadableMap data
 * is turned into MediaDescriptionCompat and Bundle values and stored in dataMap. Stored items are
 * read back as MediaItem lists, paged by the count limits, with a trailing "More" item when the
 * parent's total says more exist. init builds the signed-in root "/" and loggedOutInit builds
 * "AA_LOGGED_OUT_ROOT". The loggedOut flag decides which of the two trees getChildrenById serves,
 * and being an object, every caller shares the same tree, flags and limits.
 */
package com.valsafen.evlato

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

import java.io.File
import java.util.ArrayList

object MediaTree {
  /**
   * This is the only store behind every tree operation here; this object converts values on the
   * way in and pages them on the way out.
   */
  private val dataMap = MediaDataMap()

  /**
   * Page size for getChildrenById on ordinary parents; zero is accepted and makes every page
   * empty.
   */
  var episodeCountLimit: Int = AAConstants.EPISODE_COUNT_FALLBACK
    set(value) {
      field = if(value < 0) AAConstants.EPISODE_COUNT_FALLBACK else value
    }
  /**
   * Page size used instead of episodeCountLimit when the parent's extras have type
   * "seriesWithSeasons".
   */
  var seasonCountLimit: Int = AAConstants.SEASON_COUNT_FALLBACK
    set(value) {
      field = if(value < 0) AAConstants.SEASON_COUNT_FALLBACK else value
    }

  val isInitialized: Boolean get() = initialized
  val isLoggedOut: Boolean get() = loggedOut
  private var initialized: Boolean = false
  private var loggedOut: Boolean = false

  fun putBooleanInParentExtras(targetId: String, key: String, value: Boolean) {
    dataMap.putBooleanInParentExtras(targetId, key, value)
  }

  fun loggedOutInit() {
    // Repeat calls do nothing until init clears the flag.
    if (loggedOut) return
    // This entry has no description, so getChildrenById skips it when it builds items.
    dataMap.addChildrenToId(
      "AA_LOGGED_OUT_ROOT",
      listOf(
        MediaData(null, "AA_LOGGED_OUT_ROOT", MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
      ),
      null
    )
    dataMap.addChildrenToId(
      "AA_LOGGED_OUT_ROOT",
      listOf(
        MediaData(
          MediaDescriptionCompat.Builder().setMediaId("AA_EVLATO")
            .setTitle("Login on the Evlato App").build(),
          "AA_EVLATO",
          MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        ),
        MediaData(
          MediaDescriptionCompat.Builder().setMediaId("AA_PLEASE_LOGIN")
            .setTitle(" ").build(),
          "AA_PLEASE_LOGIN",
          MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        )
      ),
      null
    )
    loggedOut = true
  }

  fun init(episodeCount: Int, seasonCount: Int) {
    // The flag is cleared before the initialized guard, so calling init after loggedOutInit
    // switches reads back to the signed-in tree without rebuilding it or changing the limits.
    loggedOut = false
    if (initialized) return

    // These go through the setters, so a negative argument becomes the fallback constant.
    episodeCountLimit = episodeCount
    seasonCountLimit = seasonCount

    dataMap.addChildrenToId(
      "/",
      listOf(
        MediaData(null, "/", MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
      ),
      null
    )

    dataMap.addChildrenToId(
      "/",
      listOf(
        MediaData(
          MediaDescriptionCompat.Builder().setMediaId("AA_HOME").setTitle("Home").build(),
          "AA_HOME",
          MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        ),
        MediaData(
          MediaDescriptionCompat.Builder().setMediaId("AA_LIBRARY")
            .setTitle("My Shows").build(),
          "AA_LIBRARY",
          MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        ),
        MediaData(
          MediaDescriptionCompat.Builder().setMediaId("AA_DOWNLOADS")
            .setTitle("Downloads").build(),
          "AA_DOWNLOADS",
          MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        )
      ),
      null
    )
    initialized = true
  }

  fun getParentExtras(targetId: String): WritableMap {
    return convertBundleToWritableMap(dataMap.getParentExtrasById(targetId))
  }

  fun getChildrenById(
    targetId: String,
    page: Int? = 0
  ): MutableList<MediaItem>? {
    // In logged-out mode, targetId and page are ignored and the logged-out root's children are
    // returned unpaged.
    if (loggedOut) {
      Log.d("EvlatoAndroidAuto", "getChildrenById AA_LOGGED_OUT_ROOT")
      val mediaDataList = dataMap.getChildrenById("AA_LOGGED_OUT_ROOT")
      val mediaItems = mutableListOf<MediaItem>()
      if (mediaDataList != null) {
        for (data in mediaDataList) {
          if (data.mediaDesc != null) {
            mediaItems.add(
              MediaItem(data.mediaDesc!!, data.flag)
            )
          }
        }
      }
      return mediaItems
    }

    val mediaDataList = dataMap.getChildrenById(targetId)
    val parentExtrasBundle = dataMap.getParentExtrasById(targetId)
    val parentExtras = convertBundleToWritableMap(parentExtrasBundle)
    val mediaItems = mutableListOf<MediaItem>()
    if (mediaDataList != null) {
      for (data in mediaDataList) {
        if (data.mediaDesc != null) {
          mediaItems.add(
            MediaItem(data.mediaDesc!!, data.flag)
          )
        }
      }
    } else {
      // A null return marks an id with no stored children, unlike an empty list, which means the
      // id is known but has nothing to show.
      return null
    }

    val countLimit =
      if (parentExtrasBundle?.getString("type") == "seriesWithSeasons") seasonCountLimit else episodeCountLimit

    Log.d("EvlatoAndroidAuto", "getChildrenById $targetId page $page")
    // The start is clamped to the list size and the end to [start, size], so a page past the end
    // gives an empty slice; e.g. page 2, limit 10, 25 items gives start 20 and end 25, and a null
    // page starts at 0.
    val startIndex = ((page?.times(countLimit)) ?: 0).coerceIn(0, mediaItems.size)
    val endIndex = (startIndex + countLimit).coerceIn(startIndex, mediaItems.size)
    var totalCount: Int? = null
    if (parentExtras.hasKey("total")) {
      totalCount = parentExtras.getInt("total")
    }
    val childrenCount = mediaDataList.size
    // The page token is zero-based, while the label is the one-based number of the next page: on
    // page 0 the token is 1 and the label reads "Page 2".
    var nextPageToAdd = if (page != null) page + 1 else null
    var displayPageToAdd = (nextPageToAdd?.plus(1))
    val seriesTitle = if (parentExtras.hasKey("seriesTitle")) {
      parentExtras.getString("seriesTitle")
    } else ""

    // Only show More and Page if there are loaded children or a known total beyond this page.
    if (totalCount == null || !(endIndex < childrenCount
      || endIndex != totalCount && endIndex <= totalCount)
    ) return mediaItems.subList(startIndex, endIndex)

    // Empty page
    if (endIndex == 0 && startIndex == 0) return mediaItems.subList(startIndex, endIndex)

    // Add "More" button
    val moreChild = makeNextChild(
      targetId,
      nextPageToAdd,
      displayPageToAdd,
      seriesTitle,
      parentExtrasBundle
    )
    // subList returns a view of mediaItems, so it is copied before the More item is appended.
    val result = mediaItems.subList(startIndex, endIndex).toMutableList()
    result.add(moreChild)
    return result
  }

  fun removeChildrenFromId(targetId: String) {
    dataMap.removeChildrenById(targetId)
  }

  private fun makeNextChild(
    targetId: String,
    nextPage: Int?,
    displayPage: Int?,
    seriesTitle: String?,
    parentExtrasBundle: Bundle?
  ): MediaItem {
    // The id has the form "<targetId> [PAGE] <n>", e.g. "AA_LIBRARY [PAGE] 1", and it carries the
    // parent's extras, so the item for the next page keeps the parent's type and total.
    val moreMediaDesc =
      MediaDescriptionCompat.Builder()
        .setMediaId(targetId + " [PAGE] $nextPage")
        .setDescription("View More")
        .setTitle("Page $displayPage | $seriesTitle")
        .setExtras(parentExtrasBundle)
        .build()

    return MediaItem(
      moreMediaDesc,
      MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
    )
  }

  /**
   * An entry is dropped when its map is null, when it lacks "id" or "flag", or when no description
   * can be built; null extras become an empty Bundle, and concat is passed on to dataMap
   * unchanged.
   */
  fun addChildrenToId(
    targetId: String,
    dataList: ReadableArray,
    extras: ReadableMap?,
    concat: Boolean? = false
  ) {
    val result = mutableListOf<MediaData>()
    for (i in 0 until dataList.size()) {
      val data = dataList.getMap(i)
      val mediaDesc = if (data != null) readableMapToMediaDescription(data) else null

      if (mediaDesc != null && data != null && data.hasKey("id") && data.hasKey("flag")) {
        val id = data.getString("id")
        val flag = data.getInt("flag")
        if (id != null) {
          result.add(MediaData(mediaDesc, id, flag))
        }
      }
    }
    val bundledExtras = convertReadableMapToBundle(extras)
    dataMap.addChildrenToId(
      targetId, result, bundledExtras, concat
    )
  }

  fun replaceChild(
    targetId: String,
    child: ReadableMap
  ) {
    val mediaDesc = readableMapToMediaDescription(child)

    // It has the same checks as one entry in addChildrenToId; when they fail, nothing is replaced.
    if (mediaDesc != null && child.hasKey("id") && child.hasKey("flag")) {
      val id = child.getString("id")
      val flag = child.getInt("flag")
      if (id != null) {
        dataMap.replaceChild(targetId, MediaData(mediaDesc, id, flag))
      }
    }
  }

  fun findAndUpdateChild(id: String, subtitle: String): MutableList<String> {
    return dataMap.findAndUpdateChild(id, subtitle)
  }

  fun getBundleFromChild(childId: String): Bundle? {
    // Returns null when the child is unknown or has no description.
    return dataMap.getChild(childId)?.mediaDesc?.extras
  }

  /**
   * A null map gives an empty Bundle. Numbers are always stored as Double, nested maps recurse,
   * and null and array values are dropped.
   */
  private fun convertReadableMapToBundle(readableMap: ReadableMap?): Bundle {
    val bundle = Bundle()
    if (readableMap == null) {
      return bundle
    }

    val iterator = readableMap.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      // GROUP_TITLE is stored under the platform's content-style group title hint key instead of
      // its own name.
      if (key == "GROUP_TITLE") {
        bundle.putString(
          "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
          readableMap.getString(key)
        )
        continue
      }

      when (readableMap.getType(key)) {
        ReadableType.Null -> continue
        ReadableType.Boolean -> bundle.putBoolean(key, readableMap.getBoolean(key))
        ReadableType.Number -> bundle.putDouble(key, readableMap.getDouble(key))
        ReadableType.String -> bundle.putString(key, readableMap.getString(key))
        ReadableType.Map -> bundle.putBundle(key, convertReadableMapToBundle(readableMap.getMap(key)))
        ReadableType.Array -> continue
      }
    }

    return bundle
  }

  /**
   * Only "id" is required. The icon is set only when an extras map is present, so a uri without
   * extras leaves the description with no icon.
   */
  fun readableMapToMediaDescription(data: ReadableMap): MediaDescriptionCompat? {
    val id = data.getString("id") ?: return null
    val title = data.getString("title")
    val subtitle = data.getString("subtitle")
    val uri = data.getString("uri")
    val extrasMap = data.getMap("extras")
    val extrasBundle = convertReadableMapToBundle(extrasMap)

    val mediaDescBuilder = MediaDescriptionCompat.Builder()
      .setMediaId(id)
      .setTitle(title)
      .setSubtitle(subtitle)
      .setExtras(extrasBundle)

    // Add icon: decoded from file for downloads, otherwise from the uri
    if (extrasMap != null) {
      if (extrasMap.hasKey("isDownload") && extrasMap.getBoolean("isDownload")) {
        // Map the user/0 path to data and check that the file exists
        if (uri != null) {
          // For example, "/data/user/0/pkg/a.jpg" becomes "/data/data/pkg/a.jpg"; the bitmap is
          // set only if that file exists and decodes.
          val file = File(uri.replace("user/0", "data"))
          if (file.exists()) {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            if (bitmap != null) {
              mediaDescBuilder.setIconBitmap(bitmap)
            }
          }
        }
      } else {
        mediaDescBuilder.setIconUri(if (uri != null) Uri.parse(uri) else null)
      }
    }
    return mediaDescBuilder.build()
  }

  /**
   * Copies only the id, title, extras and both icons, and sets the new subtitle; other fields of
   * the source, such as its description text, are not carried over.
   */
  fun mediaDescriptionCompatToMediaDescriptionCompat(
    data: MediaDescriptionCompat,
    subtitle: String
  ): MediaDescriptionCompat {
    val mediaId = data.mediaId
    val title = data.title
    val extras = data.extras
    val iconBitmap = data.iconBitmap
    val iconUri = data.iconUri

    val mediaDescBuilder = MediaDescriptionCompat.Builder().setSubtitle(subtitle)

    mediaId?.let { mediaDescBuilder.setMediaId(it) }
    title?.let { mediaDescBuilder.setTitle(it) }
    extras?.let { mediaDescBuilder.setExtras(it) }
    iconUri?.let { mediaDescBuilder.setIconUri(it) }
    iconBitmap?.let { mediaDescBuilder.setIconBitmap(it) }

    return mediaDescBuilder.build()
  }

  /**
   * Only String, Int, Boolean and Double values are copied, and other values are skipped,
   * including the nested Bundles that convertReadableMapToBundle creates; a null bundle gives an
   * empty map.
   */
  fun convertBundleToWritableMap(bundle: Bundle?): WritableMap {
    val writableMap = Arguments.createMap()

    if (bundle == null) return writableMap

    for (key in bundle.keySet()) {
      val value = bundle.get(key)

      when (value) {
        is String -> writableMap.putString(key, value)
        is Int -> writableMap.putInt(key, value)
        is Boolean -> writableMap.putBoolean(key, value)
        is Double -> writableMap.putDouble(key, value)
        is ArrayList<*> -> continue // Lists are not converted
      }
    }

    return writableMap
  }

  fun blankOutData(
    excludeKeys: List<String> = emptyList()
  ): Array<String> {
    // The keys are read before blanking, so the result lists the keys present beforehand,
    // including the excluded ones.
    val result = dataMap.getKeys()
    dataMap.blankOutData(excludeKeys)
    return result
  }

  fun removeIntentionallyBlankFlags() {
    dataMap.removeIntentionallyBlankFlags()
  }

}
