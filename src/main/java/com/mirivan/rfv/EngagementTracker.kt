/*
 * Tracks screen sessions, core content views, user actions and paywall views as impression rows
 * and start/end engage-time rows in the database, then reads them back grouped by metric and
 * labels to build RFV requests. A start (startScreenSession or ScreenTransition.Start) parks
 * entries in two in-memory maps keyed by label list, and the matching end (finishSession or
 * ScreenTransition.End) writes them and removes them. One-shot events are written at once on IO
 * coroutines. A main-thread Handler adds a timestamp every 20 minutes after startScreenSession
 * until finishSession, and those timestamps go to both request builders.
 */
package com.mirivan.rfv

import android.os.Handler
import android.os.Looper
import com.mirivan.api.request.ExternalIdentifier
import com.mirivan.internal.NamiContext
import com.mirivan.store.EngageEvent
import com.mirivan.store.EngageTimeEntity
import com.mirivan.store.StoreApi
import com.mirivan.store.insertEngageTime
import com.mirivan.store.insertImpression
import com.mirivan.store.ImpressionEntity
import com.mirivan.store.NamiDatabase
import com.mirivan.util.now
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.OffsetDateTime

/**
 * 20 × 60 × 1000 = 1,200,000 ms, i.e. 20 minutes, in the milliseconds that Handler.postDelayed
 * expects.
 */
private const val SESSION_TIME: Long = 20L * 60 * 1000

internal class EngagementTracker(private val namiRefs: NamiContext, internal val database: NamiDatabase) {

    /**
     * Turns label lists into the JSON strings stored as developerLabels; nullSafe writes a null
     * list as JSON null, and lenient relaxes parsing.
     */
    private val labelsAdapter: JsonAdapter<List<String>>
    /**
     * Session marks: each startScreenSession time plus one entry per flushTask run; the whole list
     * goes to both request builders.
     */
    private val timestamps = ArrayList<OffsetDateTime>()
    /**
     * Bound to the main looper, so flushTask runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * List keys compare by content, so a second Start with equal labels replaces the earlier
     * pending impression, which is then never written.
     */
    private val pendingContent = LinkedHashMap<List<String>, ImpressionEntity>()
    /**
     * Keyed like pendingContent; the SESSION category's tags key the session span opened by
     * startScreenSession and closed by finishSession.
     */
    private val pendingEngage = LinkedHashMap<List<String>, EngageTimeEntityBuilder>()

    // Records a timestamp every SESSION_TIME and schedules itself again
    private val flushTask = object : Runnable {
        override fun run() {

            timestamps.add(OffsetDateTime.now())

            // Reposting itself keeps the task repeating until removeCallbacks in finishSession or
            // startScreenSession.
            handler.postDelayed(this, SESSION_TIME)
        }
    }

    init {

        val type = Types.newParameterizedType(List::class.java, String::class.java)
        labelsAdapter = namiRefs.moshi.value.adapter<List<String>>(type).nullSafe().lenient()
    }

    /**
     * Start half of an engage-time row, held in memory until an end time is known and the full
     * EngageTimeEntity can be written.
     */
    internal data class EngageTimeEntityBuilder(

        val startTime: Long,
        val metricName: String,
        val developerLabels: String,
        val screenName: String
    )

    suspend fun engageTimeRfvRequest(
        store: StoreApi,
        appStoreToken: String,
        labels: ImmutableList<String>
    ) = run {

        val engageTimes = database.engageTimeDao().recordEvent()

        /**
         * Rows sharing metric name and label JSON form one group; e.g. two "CoreContent" rows with
         * equal labels and one "CoreUserAction" row give two groups, the first holding two
         * start/end pairs and two volumes in row order.
         */
        val items = engageTimes.groupBy { Pair(it.metricName, it.developerLabels) }.map { (key, entities) ->
            val values = entities.map { it.startTime to it.endTime }
            // LinkedHashSet drops repeated screen names while keeping first-seen order.
            val screenNames = entities.mapTo(LinkedHashSet()) { it.screenName }.toList()
            val ids = entities.map { it.id }
            EngageTimeGroup(key.first, key.second, screenNames, values, entities.map { it.volume })
        }

        val externalId = store.externalId?.ifEmpty { null }
        val identifiers = if (externalId != null) listOf(ExternalIdentifier(externalId, null, "external_id")) else null
        val deviceId = store.token ?: ""
        val type = Types.newParameterizedType(List::class.java, String::class.java)
        val adapter = namiRefs.moshi.value.adapter<List<String>>(type).nullSafe().lenient()

        /**
         * Copies the groups into an ArrayList for the builder extension, passing the session
         * timestamps and a new adapter of the same list-of-String type.
         */
        ArrayList(items).buildEngageTimeRfvs(labels, appStoreToken, deviceId, timestamps, adapter)
    }

    suspend fun impressionRfvRequest(
        store: StoreApi,
        appStoreToken: String,
        labels: ImmutableList<String>
    ) = run {

        // Same grouping as engageTimeRfvRequest, but each group collects single impression
        // timestamps rather than start/end pairs.
        val impressions = database.impressionDao().getAll()

        val items = impressions.groupBy { Pair(it.metricName, it.developerLabels) }.map { (key, entities) ->
            val values = entities.map { it.timestamp }
            val screenNames = entities.mapTo(LinkedHashSet()) { it.screenName }.toList()
            val ids = entities.map { it.id }
            ImpressionGroup(key.first, key.second, screenNames, values, entities.map { it.volume })
        }

        val externalId = store.externalId?.ifEmpty { null }
        val identifiers = if (externalId != null) listOf(ExternalIdentifier(externalId, null, "external_id")) else null
        val deviceId = store.token ?: ""
        val type = Types.newParameterizedType(List::class.java, String::class.java)
        val adapter = namiRefs.moshi.value.adapter<List<String>>(type).nullSafe().lenient()

        ArrayList(items).buildImpressionRfvs(labels, appStoreToken, deviceId, timestamps, adapter)
    }

    suspend fun finishSession(endTime: Long) {

        // Stopped first, so no periodic timestamp is added once the session ends.
        handler.removeCallbacks(flushTask)
        val session = EventCategory.SESSION.tags
        // Only the session span is closed here; pending CoreContent spans stay in the maps.
        val builder = pendingEngage[session]
        if (builder != null) {

            // Uses the caller's endTime, whereas InsertEngageTimeAction stamps the time at which
            // it runs.
            database.insertEngageTime(
                EngageTimeEntity(
                    EngageEvent.Start(builder.startTime), EngageEvent.End(endTime), builder.metricName,
                    builder.developerLabels, builder.screenName, 0
                )
            )

            // Removed only after the insert returns; if the insert throws, the builder stays
            // pending.
            pendingEngage.remove(session)
        }
    }

    fun handleCoreContent(coreContent: ScreenTransition) {

        when (coreContent) {

            is ScreenTransition.Start -> {
                val categoryLabel = coreContent.developerLabels
                val screenName = coreContent.screenName
                // One epoch-second value serves as the start of both the impression and the span.
                val now = now().toEpochSecond()
                val developerLabels = labelsAdapter.toJson(categoryLabel)
                // Start writes nothing yet; both the impression and the open span wait for the
                // matching End.
                pendingContent[categoryLabel] = ImpressionEntity(
                    timestamp = now,
                    metricName = "CoreContent",
                    developerLabels = developerLabels,
                    screenName = screenName,
                    id = 0
                )

                pendingEngage[categoryLabel] = EngageTimeEntityBuilder(
                    startTime = now,
                    metricName = "CoreContent",
                    developerLabels = developerLabels,
                    screenName = screenName
                )

            }
            is ScreenTransition.End -> {

                val categoryLabel = coreContent.developerLabels

                // An End with no matching Start, or a repeated End, finds nothing and writes
                // nothing.
                val impression = pendingContent[categoryLabel]
                if (impression != null) {
                    // The insert runs on its own unawaited IO coroutine, while the map entry is
                    // removed at once on the calling thread.
                    CoroutineScope(Dispatchers.IO).launch {

                        database.insertImpression(impression)
                    }

                    pendingContent.remove(categoryLabel)
                }

                val builder = pendingEngage.get(categoryLabel)
                if (builder != null) {
                    CoroutineScope(Dispatchers.IO).launch {

                        // The end time is read when this coroutine runs, not when End arrived.
                        InsertEngageTimeAction(builder, this@EngagementTracker)()
                    }

                    pendingEngage.remove(categoryLabel)
                }
            }
        }
    }

    /**
     * Paywall views become impressions right away, with no engage span.
     */
    fun recordPaywallView(screenName: String, transactionId: String?) {

        val category = EventCategory.PAYWALL
        val labels = category.tags.toMutableList()
        // A non-null transaction id goes after the category tags, so each id yields its own label
        // JSON and thus its own group in impressionRfvRequest.
        transactionId?.let { labels.add(it) }
        val now = now().toEpochSecond()
        val labelsJson = labelsAdapter.toJson(labels.toList())
        val impression = ImpressionEntity(now, category.categoryName, labelsJson, screenName, 0)

        CoroutineScope(Dispatchers.IO).launch {

            database.insertImpression(impression)
        }
    }

    /**
     * Writes one impression stamped now under "CoreUserAction" with the caller's labels; nothing
     * is held pending.
     */
    fun recordUserAction(screenName: String, developerLabels: List<String>) {

        val now = now().toEpochSecond()
        val labelsJson = labelsAdapter.toJson(developerLabels)
        val impression = ImpressionEntity(now, "CoreUserAction", labelsJson, screenName, 0)

        CoroutineScope(Dispatchers.IO).launch {

            database.insertImpression(impression)
        }
    }

    fun startScreenSession(time: OffsetDateTime, screenName: String) {

        timestamps.add(time)

        val category = EventCategory.SESSION
        val labels = category.tags
        val startTime = time.toEpochSecond()
        val developerLabelsString = labelsAdapter.toJson(labels)

        val builder = EngageTimeEntityBuilder(
            startTime,
            category.categoryName,
            developerLabelsString,
            screenName
        )
        // A second call before finishSession overwrites the pending session span, dropping the
        // earlier start.
        pendingEngage[labels] = builder

        val impression = ImpressionEntity(
            startTime,
            category.categoryName,
            developerLabelsString,
            screenName,
            0
        )

        // The session impression is written at start, while the span waits for finishSession.
        CoroutineScope(Dispatchers.IO).launch {

            database.insertImpression(impression)
        }

        // Removing before posting keeps a single flushTask scheduled, so each start restarts the
        // 20-minute countdown.
        handler.removeCallbacks(flushTask)
        handler.postDelayed(flushTask, SESSION_TIME)

    }
}
