package com.valsafen.evlato

/**
 * Keys shared across bundles and media IDs are matched by string value, so renaming a value breaks
 * anything stored under the old one.
 */
object AAConstants {
    const val TAG = "EvlatoAndroidAuto"

    const val EPISODE_COUNT_FALLBACK = 25
    const val SEASON_COUNT_FALLBACK = 150
    const val PAGE = "[PAGE]"

    /**
     * MediaDataMap's blanking skips the literal "/", so entries under this root are never emptied
     * by it.
     */
    const val AA_ROOT = "/"
    const val AA_NULl_ROOT = "/NULL/"

    // for mediaDescriptionCompat.extras Bundle() objects:
    // when true, keep item marked as selected in the menu
    const val SELECTED = "SELECTED"
    // when true, indicates actual content, as opposed to a menu navigation element
    const val PLAYABLE = "PLAYABLE"

    // Keys for various asynchronous callbacks and tasks
    // The callback is for selecting something from the tree
    const val TREE_ITEM_SELECTED = "TREE_ITEM_SELECTED"
    const val PLAYBACK_EVENT = "PLAYBACK_EVENT"
    // marks when some roots need more data
    const val NEEDS_DATA = "NEEDS_DATA"
    // marks entries that were blanked out on purpose
    const val INTENTIONALLY_BLANK = "INTENTIONALLY_BLANK"

    // AA_ROOT items
    const val AA_LOGGED_OUT_ROOT = "AA_LOGGED_OUT_ROOT"
    const val AA_HOME = "AA_HOME"
    const val AA_LIBRARY = "AA_LIBRARY"
    const val AA_DOWNLOADS = "AA_DOWNLOADS"
    const val AA_EVLATO = "AA_EVLATO"
    // you must log in to access this item
    const val AA_PLEASE_LOGIN = "AA_PLEASE_LOGIN"

    // store of whether an item in the tree 'CAN_BROWSE'
    const val BROWSABLE = "BROWSABLE"
    // store a group's title for passing down
    const val GROUP_TITLE = "GROUP_TITLE"
    // for displaying groups of group selectors, season 1, episodes 26-50
    const val INDEX = "INDEX"
    // indicates a season or episode has been selected
    const val EPISODE_SELECTED = "EPISODE_SELECTED"

    // for interpreting the result of a MediaSessionCompat.Callback
    const val PLAY = "PLAY"
    const val PAUSE = "PAUSE"
    const val SKIP_TO_NEXT = "SKIP_TO_NEXT"
    const val SKIP_TO_PREV = "SKIP_TO_PREV"
    const val SKIP_TO_QUEUE = "SKIP_TO_QUEUE"
    const val SEEK_TO = "SEEK_TO"
    const val SEEK_POS = "SEEK_POS"

    const val VIEW_MORE = "View More"

}
