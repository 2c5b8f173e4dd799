package com.valsafen.evlato

import android.os.Bundle
import com.valsafen.evlato.AAConstants.INTENTIONALLY_BLANK

// Keys are parent IDs and values are their children.
class MediaDataMap {
    /**
     * LinkedHashMap keeps insertion order, so getKeys, getChild and findAndUpdateChild scan
     * parents in the order they were first added.
     */
    private val data = LinkedHashMap<String, MutableList<MediaData>>()
    // extra data kept for each parent ID
    private val parentExtraData = LinkedHashMap<String, Bundle>()

    // does nothing when the parent has no extras yet
    fun putBooleanInParentExtras(targetId: String, key: String, value: Boolean) {
        parentExtraData[targetId]?.putBoolean(key, value)
    }

    fun getChildrenById(targetId: String): MutableList<MediaData>? {
        return data[targetId]
    }

    fun removeChildrenById(targetId: String): Unit {
        data.remove(targetId)
        parentExtraData.remove(targetId)
    }

    fun getParentExtrasById(targetId: String): Bundle? {
        return parentExtraData[targetId]
    }

    // when concat is true, the children are appended to the existing ones
    fun addChildrenToId(targetId: String, childrenList: List<MediaData>, extras: Bundle?, concat: Boolean? = false) {
        if (concat == true) {
            // An unknown parent starts from an empty list, so concat still works on first use.
            val result = data[targetId] ?: listOf()
            val resultMutable = result.toMutableList()
            resultMutable.addAll(childrenList)
            data[targetId] = resultMutable
        } else {
            data[targetId] = childrenList.toMutableList()
        }
        if (extras != null) {
            // New extras replace the previous bundle entirely; null extras leave the old bundle in
            // place.
            parentExtraData[targetId] = extras
            // when a total is known, also supply the number of pages
            if(extras.getDouble("total", -1.0).toInt() != -1) {
                // Integer division truncates: 60 children with a limit of 25 give 2 pages.
                parentExtraData[targetId]?.putInt("pages", (data[targetId]?.size ?: MediaTree.episodeCountLimit) / MediaTree.episodeCountLimit)
            }
        }
    }

    fun getChild(childId: String): MediaData? {
        // If several parents hold the same ID, the first in insertion order wins.
        return data.values.flatten().firstOrNull { it.id == childId }
    }

    fun replaceChild(targetId: String, child: MediaData) {
        // This does nothing when the parent is unknown or no child has that ID. Only the first
        // match is replaced.
        if(data[targetId] == null) { return }
        // overwrite the child with the same ID, if present
        val targetIndex = data[targetId]!!.indexOfFirst { it.id == child.id }
        if(targetIndex != -1) { data[targetId]!![targetIndex] = child }
    }

    fun findAndUpdateChild(childId: String, subtitle: String): MutableList<String> {
        // technically more than one parent could have data with the same child ID
        var parentIds = mutableListOf<String>()
        for ((parentId, children) in data) {
            children.forEachIndexed { index, _ ->
                if (children[index].id == childId) {
                    children[index].mediaDesc?.let {
                        MediaTree.mediaDescriptionCompatToMediaDescriptionCompat(
                            it,
                            subtitle
                        )
                    }?.let { children[index].mediaDesc = it }
                    // Added once per matching child, so one parent can appear more than once.
                    // Entries with a null mediaDesc are still counted.
                    parentIds.add(parentId)
                }
            }
        }
        return parentIds
    }

    fun blankOutData(excludeKeys: List<String> = emptyList()) {
        // Only values of existing keys are reassigned, so iterating does not throw
        // ConcurrentModificationException.
        for ((key, _) in data) {
            if (key != "/" && !excludeKeys.contains(key)) {
                // erase without removing the keys themselves
                data[key] = arrayListOf()
                // additionally append an extra flag to these now-blank items
                parentExtraData[key]?.putBoolean(INTENTIONALLY_BLANK, true)
            }
        }
    }

    fun removeIntentionallyBlankFlags() {
        for ((key, _) in data) {
            if (key != "/") {
                parentExtraData[key]?.putBoolean(INTENTIONALLY_BLANK, false)
            }
        }
    }

    fun getKeys(): Array<String> {
        // The returned array is a copy and does not track later changes.
        return data.keys.toTypedArray()
    }

}
