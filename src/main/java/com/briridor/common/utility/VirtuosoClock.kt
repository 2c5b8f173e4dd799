package com.briridor.common.utility

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import com.briridor.common.comms.ServerComms
import com.briridor.common.internal.interfaces.IVirtuosoClock
import com.briridor.common.repository.interfaces.ISettingsRepository
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Virtuoso clock representing both network time and server time for use by the SDK
 *
 * @param mContext the android context
 */
class VirtuosoClock(private val mContext: Context) : IVirtuosoClock {

    /**
     * Indicates the clock was started by onStartup and should pause once it is trusted
     */
    private var startupFlag: Boolean = false

    /**
     * The network time value stored in the cache
     */
    private var mLastNetworkTime:Long = 0

    /**
     * The sytem time value stored in the cache
     */
    private var mLastSystemTime:Long = 0

    /**
     * The elapsed realtime reference at which the network time was obtained
     */
    private var mElapsedReference:Long = 0

    /**
     * The server time value stored in the cache
     */
    private var mLastServerTime:Long = 0

    /**
     * The sytem time value at which the server time was obtained
     */
    private var mLastSystemServerTime:Long = 0

    /**
     * The elapsed realtime reference at which the server time was obtained
     */
    private var mServerReference:Long = 0

    /**
     * Settings registry.
     */
    private val mRegistry: ISettingsRepository by lazy {
        ISettingsRepository.getInstance(mContext)
    }

    /**
     * indicates if the device is connected to the internet and thus network time is currently retrievable
     */
    private val mConnected: AtomicBoolean = AtomicBoolean(true)

    /**
     * the lock object
     */
    private val mLocker: Any = Any()

    /**
     * whether a reload of the time is forced
     */
    private var force: Boolean = false

    /**
     * retry count for the connectivity check
     */
    private val mConnectivityRetryCount: AtomicInteger = AtomicInteger(0)


    /**
     * Time sync task
     */
    private val mTimeTask: AtomicReference<TimeSync> = AtomicReference()

    /**
     * Last time task start time
     */
    private var mStartLastSyncTime: Long = 0L

    /**
     * last time task
     */
    private var mLastTimeTask: TimeSync? = null

    /**
     * tracks references
     */
    private var referenceCounter: AtomicInteger = AtomicInteger(0)

    private var mHandler:Handler? = null

    var mHandlerThread: HandlerThread? = null

    private val mSntpClient:SntpClient

    /**
     * lamda to update settings request times from outside repository.
     */
    private var lastRegistrySetting = ""
    private val updateLambda = { currentVal: String ->
        if (lastRegistrySetting.isBlank() ) {
            init()
        }
        if ( currentVal.isNotBlank() && currentVal != lastRegistrySetting ) {
            val old = lastRegistrySetting.split(":".toRegex()).toTypedArray()
            val new = currentVal.split(":".toRegex()).toTypedArray()
            // Only the 7-field layout can be compared field by field; any other shape forces a
            // full reload below.
            if (old.size == 7 && new.size == 7) {
                // Fields are
                // system:network:reference:server:serverReference:serverSystem:signature. When the
                // new value has a network time, the change in network time is compared with the
                // change in its elapsed reference. If both moved together it is the same clock and
                // nothing happens: network +10,000 with reference +10,000 gives a gap of 0. A gap
                // above MAXIMUM_PROCESS_DIFFERENCE (3000 ms) forces a reload. Without a network
                // time, fields 4 and 5 are compared the same way.
                if((new[1].toLong() > 0 && abs((abs(old[1].toLong() - new[1].toLong())-abs(old[2].toLong() - new[2].toLong()))) > MAXIMUM_PROCESS_DIFFERENCE) ||
                    (new[1].toLong() <= 0 && new[3].toLong() > 0 && abs((abs(old[3].toLong() - new[3].toLong())-abs(old[4].toLong() - new[4].toLong()))) > MAXIMUM_PROCESS_DIFFERENCE)) {
                    Logger.Forest.d("Force reload. Comparison: $currentVal  last: $lastRegistrySetting")
                    CoroutineScope(Dispatchers.IO).launch {
                        // reload the clock values from the registry
                        lastRegistrySetting = ""
                        init()
                    }
                }
            } else {
                Logger.Forest.d("cannot compare values on registry update")
                //force update.
                Logger.Forest.d("Force reload. Comparison: $currentVal  last: $lastRegistrySetting")
                CoroutineScope(Dispatchers.IO).launch {
                    // reload the clock values from the registry
                    lastRegistrySetting = ""
                    init()
                }
            }

        }
    }

    /**
     * mSntpClient is assigned before init() and the first connectivity check run.
     */
    init {
        mSntpClient = SntpClient()
        init()
        performConnectivityCheck()
    }

    /**
     * Called as the VirtuosoClock service is started
     */
    @Synchronized
    override fun onStartup() {
       Logger.Forest.d("Trusted Clock Startup")
        // If the clock is not yet trusted, this reference is held until TimeSync sees a trusted
        // time and calls onPause().
        startupFlag = true
        // start it in foreground
        onResume()
        // now if it is trusted shut down
        if (trusted()) {
            startupFlag = false
            // shut it down
            onPause()
        }
    }

    /**
     * used to indicate that the clock should be kept active. When it is no longer useful it should be paused.
     */
    @Synchronized
    override fun onResume() {
        Logger.Forest.d("Resuming clock")
        // start polling if the count is 1
        if (referenceCounter.incrementAndGet() == 1) {
            mHandlerThread = HandlerThread("VirtuosoClockUpdates")
            try {
                mHandlerThread!!.start()
            } catch (e: IllegalStateException) {
                Logger.Forest.w("Failed to start message handler in clock. Background retries will not occur")
            }
            val looper = mHandlerThread!!.looper
            mHandler = Handler(looper)
            // check if the connection is available - marks us as connected if it is but sync is not needed
            performConnectivityCheck()
            // register us so we know if settings change
            mRegistry.observeRegistryValues(updateLambda)
        }
    }

    /**
     * Suspends the clock logic to prevent wasted CPU or power. Whilst it is not guaranteed as it will be only called from within the SDK,
     * it is preferable that this is called once the clock is no longer in use to prevent any wasted resources.
     */
    @Synchronized
    override fun onPause() {
        Logger.Forest.d("Pausing clock")
        val newRef = referenceCounter.decrementAndGet()
        if (newRef < 0) {
            Logger.Forest.e("Clock reference count out of sync at value $newRef")
            // An unmatched onPause() is clamped back to 0; as newRef is negative, the teardown
            // below is skipped.
            referenceCounter.compareAndSet(newRef, 0)
        }
        if (newRef == 0) {
            mHandler!!.removeCallbacksAndMessages(null)
            mHandler = null
            mHandlerThread!!.quit()
            mRegistry.cancelObserveRegistryValues(updateLambda)
        }
    }


    /**
     * checks the connection state of the device
     */
    private fun performConnectivityCheck() {
        performConnectivityCheck(MIN_SCHEDULE)
    }

    /**
     * checks the connection state of the device and schedules in the future
     *
     * @param delay the delay in seconds to schedule the task
     */
    @Synchronized
    private fun performConnectivityCheck(delay:Long) {
        ClockWorker.scheduleClockSync(delay)
    }

    /**
     * starts a task to obtain the time from the sntp server
     */
    private fun performTimeSync() {
        // MIN_SCHEDULE - 1 gives a 1 second delay.
        performTimeSync(MIN_SCHEDULE - 1)
    }

    /**
     * starts a task to obtain the time from the sntp server
     *
     * @param delay a delay in seconds to reschedule the task
     */
    @Synchronized
    private fun performTimeSync(delay:Long) {
        // A task older than STALE_TASK_INTERVAL (2 minutes) is dropped so that one which never ran
        // or never finished cannot block syncs indefinitely.
        if(mTimeTask.get() != null && syncTaskStale()) { // reset it
            Logger.Forest.d("time sync stale - reseting")
            mTimeTask.set(null)
        }
        // Nothing is scheduled while the clock is paused, since the handler only exists between
        // the first onResume() and the onPause() that brings the count to 0.
        if (mTimeTask.get() == null && mHandler != null) {
            // create a new one
            val toStart = TimeSync()
            // compareAndSet keeps at most one pending task when two callers reach this point
            // together.
            if (mTimeTask.compareAndSet(null, toStart)) {
                mLastTimeTask = toStart
                // delay is in seconds.
                mHandler!!.postDelayed(toStart, 1000 * delay)
                mStartLastSyncTime = SystemClock.elapsedRealtime()
            }
        }
    }

    /**
     * sets the connection state of the device
     * @param connected if true then it is assumed that it was connected at the point the method was called
     */
    override fun setConnected(connected: Boolean) {
        mConnected.set(connected)
        // The else branch also covers a connected device that needs no sync; both cases schedule a
        // check 5 seconds out.
        if (connected && shouldSync()) {
            performTimeSync()
        } else {
            performConnectivityCheck(5)
        }
    }

    /**
     * used to obtain the current time in  seconds for the clock
     *
     * @return the UTC time in seconds
     */
    override fun timeInSeconds(): Long {
        return timeInSeconds(time())
    }


    /**
     * notify the clock that time has changed ie a timezone update. In this case store the system time so that we use this immediately.
     */
    override fun timeChanged() {
        Logger.Forest.d("timeChanged")
        synchronized(mLocker) {
            if (mLastNetworkTime > 0 || mLastServerTime > 0) {
                Logger.Forest.d("timeChanged - storing new system time")
                force = true
                // System times are reset to now while the elapsed references and source times
                // stay, so time() is unchanged. store is false, so force stays true until a later
                // stored update clears it.
                updateValues(System.currentTimeMillis() ,mLastNetworkTime, mElapsedReference,
                    System.currentTimeMillis(), mLastServerTime, mServerReference, false)
            }
        }
    }

    /**
     * called to reload the time from the system cache and optionally schedule a sntp lookup
     */
    override fun reloadIfNeeded(): VirtuosoClock {
        if (mTimeTask.get() != null && syncTaskStale()) { // reset it
            Logger.Forest.d("time sync stale - reseting in reload")
            mTimeTask.set(null)
            performTimeSync()
        }
        if (mLastNetworkTime <= 0 && mLastServerTime <= 0) {
            init()
            // Still nothing after loading, so sync immediately, which only happens while the clock
            // is resumed.
            if (mLastNetworkTime <= 0 && mLastServerTime <= 0) {
                Logger.Forest.d("reloadIfNeeded untrusted after init. Try to force immediate sync.")
                // complete the check now
                performTimeSync(0)
            } else if (mLastNetworkTime <= 0) {
                // request a connectivity check to update when it gets reconnected
                mConnectivityRetryCount.set(0)
                // Only a server time is available, so schedule a connectivity check 4 seconds out
                // so that a network time can be fetched once connected.
                performConnectivityCheck(4)
            }
        }

        return this
    }

    /**
     * force this clock to obtain the network time as soon as possible
     */
    override fun forceReload(): VirtuosoClock {
        // force reload of the time
        force = true
        Logger.Forest.i("Forcing clock reload")
        performTimeSync(0)
        return this
    }

    /**
     * gets the current time in ms UTC
     *
     * @return the UTC time
     */
    override fun time(): Long{
        synchronized(mLocker) {
            if (mLastNetworkTime > 0) {
                // Network time takes precedence over server time. Either one is advanced by the
                // elapsed realtime since its reference, so wall-clock changes do not affect it.
                // Example: network 1,000,000 at reference 50,000 with elapsed now 53,000 gives
                // 1,003,000.
                return mLastNetworkTime + SystemClock.elapsedRealtime() - mElapsedReference
            } else if (mLastServerTime > 0) {
                Logger.Forest.d("Using server time")
                return mLastServerTime + SystemClock.elapsedRealtime() - mServerReference
            }
        }

        // return current time as we don't have anything stored
        Logger.Forest.d("Using System time")
        return System.currentTimeMillis()
    }

    /**
     * indicates whether or not the cache values have been loaded and thus if the time can be considered trusted
     *
     * @return true if time values are trusted otherwise false
     */
    override fun trusted() : Boolean{
        // trusted only with a stored network or server time and no forced reload
        val valid = (mLastNetworkTime > 0 || mLastServerTime > 0) && !force
        if (!valid) {
            Logger.Forest.w("Untrusted: network: " + mLastNetworkTime + " server: " + mLastServerTime + " force: " + force)
        }
        // schedule a connectivity check if there is no network time
        if (mLastNetworkTime <= 0) {
            // Every call without a network time schedules a connectivity check 5 seconds out, even
            // when a server time makes the clock trusted.
            performConnectivityCheck(5)
        }
        return valid
    }

    override fun server(request_time: Long, response_time: Long, response_ticks: Long, server: Long) {
        // take into account the request time and already take into account ticks
        val ping = server - request_time
        // ping is the server time minus the request time, and assume_time_diff is the server time
        // minus the response time. Their average is the server's offset from the midpoint of the
        // request. Example: request 1000, response 1200 and server 5100 give 4100 and 3900, an
        // average of 4000, so response_time + average_diff is 5200.
        val assume_time_diff = server - response_time
        // average these
        val average_diff = (ping + assume_time_diff) / 2
        val sresponse_time = response_time + average_diff + SystemClock.elapsedRealtime() - response_ticks
        updateServerValues(System.currentTimeMillis(), sresponse_time, response_ticks)
    }

    fun setSecondarySourceTime(request_time: Long, response_time: Long, response_ticks: Long, server: Long) {
        // take into account the request time and already take into account ticks
        val ping = server - request_time
        // Same averaging as server(), but the result is stored as the network time rather than the
        // server time.
        val assume_time_diff = server - response_time
        // average these
        val average_diff = (ping + assume_time_diff) / 2
        val sresponse_time = response_time + average_diff + SystemClock.elapsedRealtime() - response_ticks
        updateNetworkValues(System.currentTimeMillis(), sresponse_time, response_ticks)
    }

    /**
     * gets the time in seconds given an input in ms UTC
     *
     * @param ms the time to convert
     * @return the equivalent time in seconds
     */
    private fun timeInSeconds(ms:Long) : Long {
        return ms / 1000
    }

    /**
     * updates the internal consistent cache values of the clock
     *
     * @param system  the system time derived from the source
     * @param network the network time obtained from the source
     * @param reference the elapsed time value at which network was last obtained
     */
    fun updateNetworkValues(system:Long, network:Long, reference:Long) {
        updateValues(system, network, reference, mLastSystemServerTime, mLastServerTime, mServerReference)
    }

    /**
     * updates the internal consistent cache values of the clock
     *
     * @param systemServer the system time at which the server time was obtained
     * @param server the server time obtained from the source
     * @param server_ref the elapsed time value at which the server time was last obtained
     */
    fun updateServerValues(systemServer: Long, server: Long, server_ref: Long) {
        updateValues(mLastSystemTime, mLastNetworkTime, mElapsedReference, systemServer, server, server_ref)
    }

    /**
     * updates the internal consistent cache values of the clock
     *
     * @param system  the system time derived from the source
     * @param network the network time obtained from the source
     * @param reference the elapsed time value at which network was last obtained
     */
    fun updateValues(system:Long, network:Long, reference:Long, systemServer: Long, server: Long, server_ref: Long) {
        updateValues(system, network, reference, systemServer, server, server_ref, true)
    }

    /**
     * updates the local cache values of the clock
     *
     * @param system  the system time derived from the source
     * @param network the network time obtained from the source
     * @param reference the elapsed time value at which network was last obtained
     * @param store whether or not the value should be force immediately to the persistent store
     */
    private fun updateValues(system: Long, network: Long, reference: Long, serverSystem: Long, server: Long, serverReference: Long, store: Boolean) {
        synchronized(mLocker) {
            // Only values that will be persisted clear force; loads and time-change updates leave
            // it set.
            if (store) {
                force = false
            }

            mElapsedReference = reference
            mLastNetworkTime = network
            mLastSystemTime = system
            mLastServerTime = server
            mServerReference = serverReference
            mLastSystemServerTime = serverSystem
        }
        //force a store
        if (store) {
            CoroutineScope(Dispatchers.IO).launch {
                store(
                    system,
                    network,
                    reference,
                    serverSystem,
                    server,
                    serverReference
                )
            }
        }
    }

    /**
     * stores the values in the persistent store
     *
     * @param system  the system time derived from the source
     * @param network the network time obtained from the source
     * @param reference the elapsed time value at which network was last obtained
     * @param serverSystem the system time at which the server time was obtained
     * @param serverReference the elapsed time value at which the server time was obtained
     */
    private fun store(system: Long, network: Long, reference: Long, serverSystem: Long, server: Long, serverReference: Long) {
        Logger.Forest.d("Storing s:" + system + " n:" + network + " r:" + reference + " svrs:" + serverSystem + " svr:"
                + server + " sref::" +  serverReference + " ")
        // Field order here (server, serverReference, serverSystem) differs from the parameter
        // order and must match the indices 3, 4 and 5 that init() and updateLambda read.
        val builder = """${system}:${network}:${reference}:${server}:${serverReference}:${serverSystem}"""
        // lastRegistrySetting is set before the registry write, so if updateLambda is later handed
        // this same value the equality check ignores it.
        lastRegistrySetting = builder + ":" +  genSignature(builder)
        mRegistry.updateRegistryValue(NAME,lastRegistrySetting)
    }

    /**
     * Returns the SHA-256 of the Base64 form of the data as lowercase hex without leading zeros,
     * or "0" if SHA-256 is unavailable. init() checks with this same function, so both sides
     * format alike.
     */
    private fun genSignature(data: String): String {
        return try {
            // Encode the bytes as base64
            val allBytes = Base64.encode(data.toByteArray(), Base64.NO_WRAP)
            // Create an instance of the MessageDigest class
            val digest = MessageDigest.getInstance("SHA-256")
            // Reset it – this is unnecessary if you haven’t used it yet, but just in case
            digest.reset()

            // take the input bytes and generate a SHA256 hash
            val resultBytes: ByteArray = digest.digest(allBytes)
            // Convert that to a (very large) number
            val resultSig = BigInteger(1, resultBytes)
            // Output that number as a string
            // of characters using the hexadecimal number system
            (resultSig.toString(16))
        } catch (e: NoSuchAlgorithmException) {
            Logger.Forest.e("Caught NoSuchAlgorithmException during ids validation")
            "0"
        }
    }

    /**
     * initializes the cached values of the clock
     */
    private fun init() {
        // The registry read is moved off the main thread, and in that case this call returns
        // before any values are loaded.
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            // do this on the IO thread.
            CoroutineScope(Dispatchers.IO).launch {
                init()
            }
            return
        }
        if ( lastRegistrySetting.isNotBlank()) {
            Logger.Forest.d("Already initialized")
            return
        }
        val time = mRegistry.getRegistryValue(NAME)
        if(time.isNullOrBlank()) {
            Logger.Forest.d("registry not available in clock init")
            return
        }
        // Uses the same monitor as the @Synchronized methods.
        synchronized(this) {
            lastRegistrySetting = time ?: ""
            if (!TextUtils.isEmpty(lastRegistrySetting)) {
                // we assume no ':' in the time value
                val values = lastRegistrySetting.split(":".toRegex()).toTypedArray()
                // Three stored layouts are accepted, and the last field is always the signature. 4
                // fields hold system, network and reference only. 6 fields add the server time and
                // its reference, with the server system time taken from the system time. 7 fields
                // is the layout written by store().
                if (values.size == 4 || values.size == 6 || values.size == 7) {
                    var init = false
                    try {
                        // validate the signature at the end
                        val sig = lastRegistrySetting.substring(0,lastRegistrySetting.lastIndexOf(":"))
                        if (genSignature(sig) != values[values.size -1]) {
                            Logger.Forest.e("Invalid Signature - cannot trust")
                            return
                        }
                        var systemTime = values[0].toLong()
                        var networkTime = values[1].toLong()
                        var elapsedTime = values[2].toLong()
                        var systemServerTime:Long = 0L
                        var serverTimeRet:Long = 0L
                        var serverTimeElapsed:Long = 0L
                        if (values.size == 7) {
                            // new format
                            serverTimeRet = values[3].toLong()
                            serverTimeElapsed = values[4].toLong()
                            systemServerTime = values[5].toLong()
                        } else if (values.size == 6) {
                            // new format
                            serverTimeRet = values[3].toLong()
                            serverTimeElapsed = values[4].toLong()
                            systemServerTime = systemTime
                        }
                        val currentElapsed = SystemClock.elapsedRealtime()
                        val now = System.currentTimeMillis()

                        // validate values
                        if (now < systemTime) {
                            Logger.Forest.e("Invalid system time {system:$systemTime,now:$now}")
                            if (now < networkTime) {
                                Logger.Forest.e(
                                    "Invalid now time {network:$networkTime,now:$now}"
                                )
                            }
                            if (now < serverTimeRet) {
                                Logger.Forest.e(
                                    "Invalid now time {server:$serverTimeRet,now:$now}"
                                )
                            }
                            // always force it to be returned
                            force = true
                            return
                            // if the current elapsed time is before this we have definitely rebooted
                        } else if (currentElapsed < elapsedTime) {
                            Logger.Forest.d("Adjusting Time on Reboot.")
                            // adjust the time to make it more accurate by adjusting it by the difference in system time
                            networkTime += (now - systemTime)
                            systemTime = now
                            elapsedTime = currentElapsed
                            force = true
                        }
                        // Same reboot adjustment for the server time, using its own system time.
                        if (serverTimeRet > 0 && currentElapsed < serverTimeElapsed ) {
                            Logger.Forest.d("Adjusting Server Time on Reboot.")
                            serverTimeRet += (now - systemServerTime)
                            systemServerTime = now
                            serverTimeElapsed = currentElapsed
                            force = true
                        }
                        try {
                            // store is false, so any force set above survives and nothing is
                            // written back until a sync stores values.
                            updateValues(systemTime, networkTime, elapsedTime, systemServerTime,
                                serverTimeRet, serverTimeElapsed, false)
                            init = true
                        } catch (e: NumberFormatException) { // do nothing
                        }
                    } catch (e: NumberFormatException) { // do nothing
                    }
                    if (!init) {
                        Logger.Forest.e("cannot init time NumberFormatException:  $lastRegistrySetting")
                    }
                } else {
                    Logger.Forest.w("cannot set time insufficient values " + values.size)
                }
            }
        }
    }

    /**
     * determines whether or not the clock should perform a sync.
     *
     * @return the required sync state
     */
    fun shouldSync() : Boolean {
        synchronized(mLocker) {
            val now = System.currentTimeMillis()
            val loadedNetwork = mLastSystemTime
            val elapsedReference = SystemClock.elapsedRealtime()
            val lastReference = mElapsedReference

            // Sync when forced, when any value is missing, or when either clock is behind its
            // stored value (the wall clock moved back, or a reboot). Also sync when more than
            // MIN_INTERVAL (24 h) has passed on either clock.
            return (force
                    || mLastNetworkTime == 0L
                    || loadedNetwork == 0L
                    || lastReference == 0L
                    || now < loadedNetwork
                    || now - loadedNetwork > MIN_INTERVAL
                    || elapsedReference < lastReference
                    || elapsedReference - lastReference > MIN_INTERVAL)
        }
    }

    private fun syncTaskStale(): Boolean {
        return SystemClock.elapsedRealtime() - mStartLastSyncTime > STALE_TASK_INTERVAL
    }

    /*
            CONTAINED CLASSES
     */


    /**
     * runnable for performing time synchronisation with an sntp server
     */
    private inner class TimeSync:Runnable {
        override
        fun run() {
            if (mConnected.get() && shouldSync()) {
                if (mSntpClient.requestTime("pool.ntp.org", 30000)) {
                    val now = System.currentTimeMillis()
                    val elapsed = SystemClock.elapsedRealtime()
                    val ref = mSntpClient.ntpTimeReference
                    val nnow = mSntpClient.ntpTime + elapsed - ref
                    val dif = now - nnow
                    // if we are more than 10 min out over the system time log in the main log file
                    if (dif > 10 * 60 * 1000) {
                        Logger.Forest.w("system time is out by more than 10 min: ${dif/60000}, system: ${Date(now)}, internal: ${Date(nnow)}")
                    }
                    Logger.Forest.v("requestComplete s: " + (now) + " n: " + (nnow) + " r: " + (ref) + " e: " +
                            elapsed + " diff sn: " + (dif) + " diff er: " + (elapsed - ref) +
                            " adjusted s: " + (now - elapsed + ref))
                    updateNetworkValues(
                            System.currentTimeMillis(),
                            mSntpClient.ntpTime + SystemClock.elapsedRealtime() - mSntpClient.ntpTimeReference,
                            mSntpClient.ntpTimeReference
                    )
                } else {
                    // retrieve it from the external source
                    val update = getExternalServerTime(ALTERNATIVE_TIME_SERVER)
                    if (update) {
                        Logger.Forest.i("Fetched clock time successfully from alternate time server")
                    } else {
                        // fall back to the heartbeat to increase the chance that we have updated
                        val updated = ServerComms.heartbeat(mContext, this@VirtuosoClock)
                        if (updated) {
                            Logger.Forest.w("Could not update Network time reschedule to try in 4 seconds")
                            mTimeTask.compareAndSet(this, null)
                            performTimeSync(4)
                        }
                    }
                }
                // close down if we successfully obtained time and we started in dumb mode
                if (startupFlag && trusted()) {
                    startupFlag = false
                    onPause()
                }
            } else {
                Logger.Forest.w("Not connected or sync not needed")
                if (!mConnected.get()) {
                    Logger.Forest.d("Not connected scheduling connection check")
                    mConnectivityRetryCount.set(0)
                    performConnectivityCheck(5)
                }
            }
            // Frees the slot so performTimeSync() can schedule another task; while it is set, new
            // requests are ignored unless the task is stale.
            mTimeTask.compareAndSet(this, null)
        }
    }

    fun getExternalServerTime(alternativeServer: String?): Boolean {
        var requestedTime = 0L
        var responseTime = 0L
        var elapsedTimeBeforeRequest = 0L
        var elapsedTimeAfterRequest = 0L

        var response: Response? = null
        try {
            val builder = OkHttpClient.Builder()
                .connectTimeout(HTTP_CONNECTION_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(HTTP_SOCKET_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
                .sslSocketFactory(CommonUtil.sharedSSLSocketFactory!!, CommonUtil.getSharedX509TrustManager()!!)
            CommonUtil.setProxyOnOkHttpBuilder(builder)
            val client = CommonUtil.enableTls12OnPreLollipop(builder).build()
            // HEAD is enough because only the Date header is read.
            val request = Request.Builder()
                .url(alternativeServer.toString())
                .head()
                .build()
            requestedTime = System.currentTimeMillis()
            elapsedTimeBeforeRequest = SystemClock.elapsedRealtime()
            response = client.newCall(request).execute()
            elapsedTimeAfterRequest = SystemClock.elapsedRealtime()
            // wall clock time at which the response arrived
            responseTime = elapsedTimeAfterRequest - elapsedTimeBeforeRequest + requestedTime

            val responseCode = response.code
            // As this is currently only for fetching the time - not considering the acceptable statuses
            if (responseCode != 200) {
                Logger.Forest.w("Alternative time FAILURE: $responseCode")
            }
        } catch (ex: Exception) {
            Logger.Forest.d("Could not complete external server time request: ${ex.message}")
        }

        // Any response, including a non-200 one, is used if its Date header parses to a positive
        // time.
        if (response != null) {
            // Check headers
            response.header("date")?.let { dateHeader ->
                val serverTimestamp = parseServerTimestamp(dateHeader)
                if (serverTimestamp > 0L) {
                    Logger.Forest.d("Updating virtuoso clock from external server time")
                    setSecondarySourceTime(requestedTime, responseTime, elapsedTimeAfterRequest, serverTimestamp)
                    response.close()
                    return true
                }
            }
            if (response.body != null) {
                response.body?.close()
                response.close()
            }
        }
        return false
    }

    /**
     * SimpleDateFormat is not thread-safe, and the shared instance is only used here.
     */
    @Synchronized
    private fun parseServerTimestamp(timestamp: String): Long {
        try {
            val parsedDate = dateFormat.parse(timestamp)
            return if (parsedDate != null) parsedDate.time else 0L
        } catch (pe: ParseException) {
            Logger.Forest.d("Invalid date parsed in heartbeat header: $timestamp : ${pe.message}")
        }

        return 0L
    }

    companion object {

        /**
         * Identifies the settings registry entry where clock values will be stored
         */
        const val NAME: String = "stime"

        /**
         * number of milliseconds for which a cached time value is valid
         */
        private const val MIN_INTERVAL: Long = 60 * 60 * 24 * 1000

        /**
         * number of milliseconds after which a running sync task is considered stale
         */
        private const val STALE_TASK_INTERVAL: Long = 60 * 2 * 1000

        /**
         * default delay in seconds before a connectivity check
         */
        private const val MIN_SCHEDULE: Long = 2L

        /**
         * alternative server used to obtain the time from its date header
         */
        private const val ALTERNATIVE_TIME_SERVER = "https://www.google.com"

        private const val HTTP_CONNECTION_TIMEOUT = 20000

        private const val HTTP_SOCKET_TIMEOUT = 20000

        /**
         * Tolerance in ms used when updateLambda compares stored values.
         */
        private const val MAXIMUM_PROCESS_DIFFERENCE = 3000L

        /**
         * This is the pattern of the HTTP Date header. Locale.US makes English day and month names
         * parse on any device locale.
         */
        private val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)

    }
}
