package com.briridor.common.utility

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.core.content.ContextCompat
import com.briridor.common.Common
import com.briridor.common.R
import com.briridor.common.internal.interfaces.LicenseManagerFactory
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.ISettingsRepository
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import org.apache.commons.codec.binary.Hex

/**
 * General utility class. Lots of helpers here.
 */
class CommonUtil {

    /**
     * This class contains general network helper functions
     */
    object NetworkHelpers {

        /**
         * Check whether current network status is OK
         * Connection OK for TYPE_WIFI or TYPE_ETHERNET
         * For cellular networks check the quota settings
         * @param aContext The application context
         * @param cellularDataQuotaOK whether cellular data quota is OK
         * @return true if NetworkInfo query says isAvailable
         */
        fun networkStatusOK(aContext: Context, cellularDataQuotaOK : Boolean): Boolean {
            Logger.Forest.v("checking networkStatusOK")
            val connectivityManager =
                aContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, the status is never OK, whatever the quota.
            val networkInfo = connectivityManager.activeNetworkInfo ?: run {
                //No network information
                Logger.Forest.d(" no network info")
                return false
            }
            //If we have a network check if cellular
            if(networkInfo.type == ConnectivityManager.TYPE_MOBILE && !cellularDataQuotaOK) {
                Logger.Forest.d(" network not okay type is mobile but no cell quota ")
                return false
            }

            return networkInfo.isAvailable
        }

        /**
         * @param context Application context
         * @return true if there is current network connectivity
         */
        fun isConnected(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo ?: return false
            // A network still connecting counts as connected here.
            return networkInfo.isConnectedOrConnecting
        }

        /**
         * @param context Application context
         * @return true if cellular network interface
         */
        fun isCell(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // check for network
            val netInfo = connectivityManager.activeNetworkInfo ?: return false
            return (netInfo.type == ConnectivityManager.TYPE_MOBILE)
        }

        /**
         * @param context Application context
         * @return Wifi ip address if it can be resolved, else "localhost"
         */
        fun wifiIpAddress(context: Context): String {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            var ipAddress = wifiManager.connectionInfo.ipAddress

            // Convert little-endian to big-endian if needed
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                ipAddress = Integer.reverseBytes(ipAddress)
            }
            val ipByteArray = BigInteger.valueOf(ipAddress.toLong()).toByteArray()
            // If InetAddress cannot build an address from the bytes, the caller gets the literal
            // "localhost" instead of an exception.
            return try {
                InetAddress.getByAddress(ipByteArray).hostAddress
            } catch (ex: UnknownHostException) {
                Logger.Forest.e("WIFIIP Unable to get host address.")
                "localhost"
            }
        }

        fun isStreamable(netInfo: NetworkInfo?): Boolean {
            // && binds tighter than ||, so any Wi-Fi network passes, and a mobile network passes
            // only when its subtype is one of those listed in is3g. A null info is never
            // streamable.
            return netInfo != null && (netInfo.type == ConnectivityManager.TYPE_WIFI || netInfo.type == ConnectivityManager.TYPE_MOBILE &&
                    is3g(netInfo.subtype))
        }

        fun dump(theMan: WifiManager?) {
            try {
                if (theMan == null) {
                    Logger.Forest.w("WifiManager is null: There is no WIFI")
                    return
                }
                Logger.Forest.d("isWifiEnabled: " + theMan.isWifiEnabled)
                Logger.Forest.d("getWifiState: " + wifiStateToString(theMan.wifiState))
                Logger.Forest.d("getConnectionInfo: " + theMan.connectionInfo)
            } catch (e: Exception) {
                Logger.Forest.e("Caught exception having a dump: $e")
            }
        }

        fun wifiStateToString(state: Int): String {
            when (state) {
                WifiManager.WIFI_STATE_DISABLING -> {
                    return "WIFI_STATE_DISABLING"
                }
                WifiManager.WIFI_STATE_DISABLED -> {
                    return "WIFI_STATE_DISABLED"
                }
                WifiManager.WIFI_STATE_ENABLING -> {
                    return "WIFI_STATE_ENABLING"
                }
                WifiManager.WIFI_STATE_ENABLED -> {
                    return "WIFI_STATE_ENABLED"
                }
            }
            return "WIFI_STATE_UNKNOWN"
        }

        fun is3g(netSubType: Int): Boolean {
            // Only these eight subtypes count. Any subtype not listed here makes is3g false, and
            // so also makes isStreamable false for mobile.
            return (netSubType == TelephonyManager.NETWORK_TYPE_UMTS || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || netSubType == TelephonyManager.NETWORK_TYPE_HSDPA || netSubType == TelephonyManager.NETWORK_TYPE_HSPA || netSubType == TelephonyManager.NETWORK_TYPE_HSUPA
                    || netSubType == TelephonyManager.NETWORK_TYPE_1xRTT || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_B)
        }
    }

    /**
     * Helper enum to know what kind of license api is in use
     */
    enum class LicenseType {
        UNCHECKED,
        BACKPLANE,
        LICENSE_KEY
    }

    /**
     * Backplane request types
     */
    object RequestType {
        const val NICKNAME = 0
        const val ENABLEMENT = 1
        const val LISTING = 2
    }

    object Identifier {
        const val IDENTIFIER = 0
        const val FILE_IDENTIFIER = 1
        const val RESERVED_FOLDER_IDENTIFIER = 2
        const val RESERVED_CONTAINER_IDENTIFIER = 3
        const val SEGMENTED_ASSET_IDENTIFIER = 4
        const val FEED_IDENTIFIER = 5
        const val SEGMENTED_ASSET_IDENTIFIER_HLS = 6
        const val SEGMENTED_ASSET_IDENTIFIER_HSS = 7
        const val SEGMENTED_ASSET_IDENTIFIER_MPD = 8
        const val ADVERT_ASSET_IDENTIFIER = 9
        const val FASTPLAY_ASSET_IDENTIFIER = 10
    }

    /**
     * Helper object to get responses from the backplane
     */
    object BackplaneResponseCode {

        const val SUCCESS = 0
        // API Failure
        // safe to remove segments if this is an asset identifier
        const val API_FAILURE = 1

        const val INVALID_REQUEST = -2
        const val DEVICE_EXISTS = -4
        const val INVALID_CREDENTIALS = -3
        const val UNREGISTERED_DEVICE = -5
        const val DEVICE_DOWNLOAD_LIMIT_REACHED = -6
        const val INVALID_DEVICE_SETTINGS = -7 //The Server responds this code if any changes on automatic download enablement for device.
        const val NOSUCH_EVENT = -8
        const val INVALID_EVENT_SYNTAX = -9
        const val MAXIMUM_LIMIT_REACHED = -11

        const val UNAUTHORIZED = -12

        const val UNTRUSTED_CLOCK_CODE = -10001
        // A 2xx or 3xx response code was sent by the server but the client couldn't interpret its content
        const val INVALID_RESPONSE_CODE = -10000

        const val DOWNLOAD_DENIED_ACCOUNT = -61
        const val DOWNLOAD_DENIED_ASSET = -62
        const val DOWNLOAD_DENIED_EXTERNAL_POLICY_FAIL = -63 //If the external policy cannot be contacted and the failOnError policy
        // parameter is set to true in the configuration
        const val DOWNLOAD_DENIED_COPIES_PER_ASSET = -64
        const val DOWNLOAD_DENIED_EXTERNAL_POLICY = -300 //The external policy request has been denied
        const val DOWNLOAD_DENIED_MAX_PER_DEVICE = -301 //Max downloads per device have reached.

        const val INTERNAL_ERROR = -1
        const val INVALID_LICENSE = 5

    }

    object BackplaneAuthStatus {
        const val REGISTERED = 1 // The device has been validated and communication with the backplane has been established.
        const val UNREGISTERED_REMOTELY = -1 // The device has received a remote signal to remove all current registration info. This can happen when
        // a device has been explicitly unregistered remotely or if the accounts auto deregistration feature has been enabled for
        // 'x' days after which the device will be deleted from the system should there be no communication from it.
        const val UNREGISTERED = -2 // The device is UnRegistered it will no longer be able to communicate with the backplane.


        const val NOT_REGISTERED = 0 // Register has not yet been called on this device

        const val AUTHENTICATION_EXPIRED = 2 // The device is registered and trying to communcate with the backplane but communication was
        // unsuccessful. Usually this means that the session has expired and token needs to be reset by calling auth

        const val INVALID_LICENSE = 3 // The client does not support the said action

        const val SHUTDOWN = 4 // This can be because crash shutdownnotification was received or the service has just started
    }

    /**
     * Callback identifiers for use internally
     */
    object BackplaneCallbackType {
        const val REMOTE_WIPE = 0
        const val SYNC = 1
        const val REGISTER = 2
        const val VALIDATE = 3
        const val UNREGISTER = 4
        const val NAME_CHANGE = 5
        const val DOWNLOAD_ENABLEMENT_CHANGE = 6
        const val DEVICE_UNREGISTERED = 7
        const val EXTERNAL_ID_CHANGE = 8
    }

    /**
     * Broadcast intents and extras
     */
    object Broadcasts {
        const val ACTION_BACKPLANE_REQUEST_FAILURE = "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE"
        const val ACTION_REGISTERED_DEVICE = "virtuoso.intent.action.DEVICE_REGISTRATION"
        const val ACTION_DEREGISTERED_DEVICE = "virtuoso.intent.action.DEVICE_UNREGISTRATION"
        const val ACTION_BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE = "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE"
        const val ACTION_BACKPLANE_DEVICE_NICKNAME_COMPLETE = "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE"
        const val ACTION_BACKPLANE_VALIDATION_COMPLETE = "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE"
        const val ACTION_BACKPLANE_SYNC_COMPLETE = "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"
        const val ACTION_REMOTE_KILL = "virtuoso.intent.action.REMOTE_KILL"
        const val ACTION_BACKPLANE_DEVICE_UNREGISTERED = "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED"
        const val ACTION_BACKPLANE_UPDATED = "virtuoso.intent.action.BACKPLANE_UPDATED"
        const val INTENT_EXTRA_AUTHORITY = "virtuoso.intent.extra.AUTHORITY"
        const val CONFIGURE_VIRTUOSO_SERVICE_LOGGING_INTERNAL = "virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING"

        private val IntentReceiverCache = ConcurrentHashMap<Int, Set<ComponentName>>()
        private val cachelock = Any()

        @JvmStatic
        @JvmOverloads
        fun sendBroadcast(action: String, aExtras: Bundle? = null, vararg receiverClass: Class<out BroadcastReceiver>) {
            sendBroadcast(action, aExtras, null, *receiverClass)
        }

        fun sendBroadcast(action: String, aExtras: Bundle? = null, aDataType: String? = null, vararg receiverClass: Class<out BroadcastReceiver>) {
            sendBroadcast(action, aExtras, aDataType, null, *receiverClass)
        }

        @JvmStatic
        fun sendBroadcastWithContext(action: String, aExtras: Bundle? = null, context: Context?, vararg receiverClass: Class<out BroadcastReceiver>) {
            sendBroadcast(action, aExtras, null, context, *receiverClass)
        }

        fun sendBroadcast(action: String, aExtras: Bundle? = null, aDataType: String? = null, ctx: Context? = null, vararg receiverClass: Class<out BroadcastReceiver>) {
            // With no context given, the global application context is used.
            val context = ctx ?: GlobalAppContext.getInstance().get()
            val intent = Intent()
            intent.action = action
            aExtras?.let { extras -> intent.putExtras(extras)  }
            aDataType?.let { dataType -> intent.type = dataType}
            //get all possible broadcast entities for this action from the cache
            val hashCode = intent.filterHashCode()
            var components: Set<ComponentName> = IntentReceiverCache[hashCode] ?:
            // otherwise use the application availability API to find the possible receivers for the action, and store them in the cache.
            run {
                val ourPackageName = context.packageName // This is a bit more performant to call here, than once in every iteration of the following loop.
                // The lookup is checked twice: once without the lock, and again under it. Two
                // threads that miss together then query the package manager only once, and both
                // use the same stored set.
                synchronized(cachelock) {
                    // Check if we have waited for another thread to make this update while getting the cachelock
                    if (IntentReceiverCache.containsKey(hashCode)) {
                        IntentReceiverCache[hashCode]!!
                    } else {
                        val newComponents: MutableSet<ComponentName> = HashSet()
                        val infos = context.packageManager.queryBroadcastReceivers(intent, 0)
                        for (resolveInfo in infos) {
                            // Only receivers declared in this app's own package are kept. Matching
                            // receivers in other apps are never targeted.
                            if (resolveInfo.activityInfo.applicationInfo.packageName == ourPackageName) {
                                newComponents.add(ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name))
                            }
                        }
                        IntentReceiverCache.putIfAbsent(hashCode, newComponents)
                        newComponents
                    }
                }
            }
            // Add the components that are specific to this action on this system.
            if (receiverClass.isNotEmpty()) components = HashSet(components)
            for (classy in receiverClass) {
                //If we have extra private receivers that are not exported, we will manually add them here.
                (components as MutableSet).add(ComponentName(context, classy))
            }
            if (components.isEmpty()) {
                Logger.Forest.d("Could not send broadcast for action: $action - no receivers found")
                return  // Quick out if no receivers are found.
            }
            // The authority extra is added after the receiver lookup. This keeps it out of the
            // cache key, because extras are not part of the filter hash.
            intent.putExtra(INTENT_EXTRA_AUTHORITY,ISettingsRepository.getInstance(context).getAppAuthority())
            for (component in components) {
                // Every receiver gets its own copy of the intent with an explicit component set. A
                // target therefore depends only on the set built above, never on implicit
                // resolution.
                context.sendBroadcast(Intent(intent).setComponent(component))
            }
        }

        /**
         * Shortcut method for sending completion intent component
         * @param ctx The context
         * @param aAction The action to send - it is prefixed with the authority if not already
         * @param aExtras The bundle to send in the extras
         * @param receivers The target receivers for the intent - each will automatically be set as the component
         */
        fun sendCompleteIntent(ctx: Context, aAction: String, aExtras: Bundle?, vararg receivers: Class<out BroadcastReceiver> ) {
            var action = aAction
            var extras = aExtras
            val appAuthority = ISettingsRepository.getInstance(ctx).getAppAuthority()
            val authority = "$appAuthority."
            // The action gets the app authority and a dot as a prefix unless it already starts
            // with them. For example, "DONE" becomes "<authority>.DONE". An empty action is sent
            // as it is.
            if (!TextUtils.isEmpty (action) && !action.startsWith(authority)) action = authority + action
            receivers.forEach {
                val intent = Intent(action)
                intent.component = ComponentName(ctx, it)
                // One extras bundle is created once, if needed, and reused for every receiver.
                // Each intent carries the same extras plus the authority under the package key.
                if (extras == null) extras = Bundle()
                extras!!.putString("com.briridor.virtuososdk.client.pckg", appAuthority)
                intent.putExtras(extras!!)
                ctx.sendBroadcast(intent)
            }
        }

        /**
         * Shortcut method for unregistering a receiver
         * @param aReceiver the receiver to unregister
         */
        @JvmStatic
        fun unregisterReceiver(aReceiver: BroadcastReceiver?) {
            try {
                // Unregistering a receiver that was never registered, or is already unregistered,
                // is ignored, so this call is safe to repeat.
                GlobalAppContext.getInstance().get().unregisterReceiver(aReceiver)
            } catch (e: IllegalArgumentException) {
                // throws IllegalArgumentException if already unregistered
            }
        }

        /**
         * Shortcut method for registering a receiver
         * @param aReceiver the receiver to register
         * @param aFilter the intent filter, or an empty filter if not specified
         */
        @JvmStatic
        fun registerReceiver(aReceiver: BroadcastReceiver?, aFilter: IntentFilter?) {
            val ctx = GlobalAppContext.getInstance().get()
            val intentFilter = aFilter ?: IntentFilter()
            // The receiver is registered as not exported, so other apps cannot deliver broadcasts
            // to it. A null filter registers with an empty filter.
            ContextCompat.registerReceiver(ctx, aReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    object LoggerHelper {
        @JvmStatic
        fun enableLogger(enable: Boolean, context: Context) {
            if (Logger.Forest.shouldLog(Log.INFO)) {
                Logger.Forest.i("ServiceStarter(): ACTION_CONFIGURE_VIRTUOSO_LOGGER_ENABLE_INTERNAL")
            }

            val bundle = Bundle()
            bundle.putBoolean("loggerEnable", enable)
            val intent = Intent("virtuoso.internal.intent.action.ENABLE_VIRTUOSO_SERVICE_LOGGER")
            intent.putExtras(bundle)
            // These are implicit broadcasts sent through the application context. Any receiver
            // with a matching action filter can get them.
            context.applicationContext.sendBroadcast(intent)
        }

        @JvmStatic
        fun updateLoggerPriority(priority: Int, context: Context) {
            if (Logger.Forest.shouldLog(Log.INFO)) {
                Logger.Forest.i("ServiceStarter(): ACTION_CONFIGURE_VIRTUOSO_LOGGER_PRIORITY_INTERNAL")
            }

            val bundle = Bundle()
            bundle.putInt("loggerPriority", priority)
            val intent = Intent("virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGER_PRIORITY")
            intent.putExtras(bundle)
            context.applicationContext.sendBroadcast(intent)
        }
    }

    /**
     * RegistryKeys
     * Static keys to use for registery access
     *
     */
    object RegistryKeys {
        /**
         * Persistent length of global cell quota used in bytes
         */
        const val CELL_QUOTA_USED = "cell_quota_used"
    }

    /**
     * Helpers for opening connections with the shared SSL setup and default headers, and following redirects
     */
    object Parser {

        /**
         * @param url the url to use
         * @return a connection using the shared socket factory and the default request headers
         *
         * @throws IOException exception from connection
         */
        @Throws(IOException::class)
        @JvmStatic
        fun getConnection(url: URL): HttpURLConnection {
            val connection = CommonUtil.getConnection(url)
            if (connection is HttpsURLConnection) {
                // HTTPS connections always use the shared socket factory rather than any
                // per-connection default.
                connection.sslSocketFactory = CommonUtil.sharedSSLSocketFactory
            }
            // Automatic following only covers redirects within the same protocol. Location headers
            // that cross between http and https are left for followHttpsRedirects.
            connection.instanceFollowRedirects = true
            val commonSettings = CommonUtil.getCommonSettings()
            commonSettings?.let {
                val headers = it.getDefaultRequestHeaders()
                if (headers != null) {
                    // Default headers are set with setRequestProperty, which replaces any earlier
                    // value for the same key.
                    for (key in headers.keySet()) {
                        connection.setRequestProperty(key, headers.getString(key))
                    }
                }
            }
            return connection
        }

        /**
         * Follows 301/302 redirects given in the Location header, giving up once a target has been visited more than 3 times.
         * @param connection the connection to start from
         * @param additionalHeaders headers to add to each redirected request
         * @return the last connection reached
         */
        @JvmStatic
        fun followHttpsRedirects(connection: HttpURLConnection, additionalHeaders: Map<String, String>?): HttpURLConnection {
            // The start URL already counts as one visit. A target is followed at most three times
            // in total, and the loop stops before a fourth visit.
            var current = connection
            val visits = HashMap<String, Int>()
            visits[current.url.toString()] = 1
            var responseCode: Int
            do {
                // Reading this header sends the request if it has not been sent yet. A response
                // with no Location header ends the chain at that connection.
                val location = current.getHeaderField("Location") ?: return current
                responseCode = try {
                    // The Location value is resolved against the
                    // current URL, so relative paths such as "/next" work.
                    val url = URL(current.url, location)
                    val target = url.toExternalForm()
                    val count = (visits[target] ?: 0) + 1
                    if (count > 3) {
                        Logger.Forest.w("Stuck in redirect loop on manifest")
                        return current
                    }
                    visits[target] = count
                    // The new connection gets the shared socket factory and default headers. The
                    // extra headers are added only to redirected requests, not to the connection
                    // passed in.
                    val previous = current
                    current = getConnection(url)
                    previous.disconnect()
                    if (additionalHeaders != null) {
                        for ((key, value) in additionalHeaders) {
                            current.addRequestProperty(key, value)
                        }
                    }
                    // A redirect connection is opened even if reading its status then fails, in
                    // which case that new connection is what gets returned.
                    current.responseCode
                } catch (e: Exception) {
                    Logger.Forest.w("Follow redirect failed with unexpected issue: " + e.message)
                    return current
                }
            } while (responseCode == 301 || responseCode == 302)
            return current
        }
    }

    /**
     * This class contains process utility functions
     */
    object ProcessUtilities {
        enum class AppProcessResult {
            UNKNOWN,
            MAIN_PROCESS,
            REMOTE_PROCESS
        }

        private const val EMPTY_STRING = ""

        private val iMainProcessName = AtomicReference<String>(EMPTY_STRING)


        /**
         * This method determines if the current process is the main process or remote, by comparing the current
         * process name with the application's process name. This method will return UNKNOWN if an exception occurs.
         * Note that under most circumstances, this method should behave as expected, however there may be edge cases
         * where this result is false and is therefore less reliable than hard-coding the client processes as defined
         * at build time. It is thus designed to try to not throw exceptions and to return UNKNOWN in likely failure
         * modes, so that clients can make their own decision about how to handle these cases.
         *
         * @return AppProcessResult - The current process as determined by the application's process name
         */
        @JvmStatic
        fun inMainAppProcess(context: Context): AppProcessResult {
            // Any failure, including from reading the process name, is reported as UNKNOWN rather
            // than thrown.
            return try {
                val currentProcessName = getCurrentProcessName()
                val mainAppProcessName = getAppProcessName(context)
                if (currentProcessName == mainAppProcessName) {
                    AppProcessResult.MAIN_PROCESS
                } else {
                    AppProcessResult.REMOTE_PROCESS
                }
            } catch (ex: Exception) {
                AppProcessResult.UNKNOWN
            }
        }

        /**
         * @param context Application context
         * @return main process name
         */
        @JvmStatic
        fun getAppProcessName(context: Context): String {
            var appProcessName: String = iMainProcessName.get()
            if (TextUtils.isEmpty(appProcessName)) {
                try {
                    val packageName = context.packageName
                    val appInfo = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

                    //Just get the Application process name.
                    appProcessName = appInfo.processName
                    // The name is cached only if none is stored yet, so a race between threads
                    // keeps the first value. A lookup failure returns an empty string and is
                    // retried on the next call.
                    iMainProcessName.compareAndSet(EMPTY_STRING, appProcessName)
                } catch (e: PackageManager.NameNotFoundException) {
                    if (Logger.Forest.shouldLog(Log.VERBOSE)) {
                        Logger.Forest.v("This exception was handled gracefully.  It is logged here for tracking purposes.\n " + e.message)
                    }
                }

            }
            return appProcessName
        }

        @Throws(Exception::class)
        fun getCurrentProcessName(): String {
            return Application.getProcessName()
        }
    }

    companion object {
        private const val UNCHECKED = 0
        private const val CHECKED = 1
        const val EXTRA_FEED = "virtuoso_feed"
        const val EXTRA_EVENT = "virtuoso_event"

        // Extras for backplane send broadcasts
        const val EXTRA_GCM_REGISTRATION_ID = "gcm_registration_id"
        const val EXTRA_FAILURE_REASON = "failure_reason"
        const val EXTRA_FAILURE_REASON_CODE = "failure_reason_code"
        const val LICENSE_FAILURE_REASON = "license_failure_reason"
        const val EXTRA_API_FAILURE = "did_fail"
        const val EXTRA_REMOTE = "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote"
        const val REGISTRY_DOWNLOAD_STATE = "downloader_init_state"
        const val EXTRA_BACKPLANE_DEVICE = "backplane_device"
        const val EXTRA_BACKPLANE_DEVICE_ARRAY = "backplane_device_array"
        const val EXTRA_BACKPLANE_CB_TYPE = "backplane_callback_type"
        const val EXTRA_BACKPLANE_DEVICE_DATA = "backplane_device_data"
        const val EXTRA_BACKPLANE_DEVICE_DATA_ARRAY = "backplane_device_data_array"
        const val EXTRA_DOWNLOAD_UPDATE_DATA = "download_update_data"
        const val EXTRA_DOWNLOAD_UPDATE_TYPE = "download_update_type"
        const val EXTRA_DOWNLOAD_FILE_DATA = "download_file_data"
        const val EXTRA_UUID = "uuid"
        const val EXTRA_SUCCESS = "download_success"

        private lateinit var iManifestHelper: ManifestHelper
        private var DEBUG_PROXY = UNCHECKED
        private var STARTUP_PROXY: Proxy? = null
        private var sharedSSSLSocketFactory : SSLSocketFactory? = null
        private var sharedX509TrustManager: X509TrustManager? = null
        private var iProxyService: String? = null
        private var commonSettings: CommonSettings? = null
        private var licenseManagerFactory : LicenseManagerFactory? = null
        private var assetSettings: AssetSettings?=null

        /**
         * @param ctx Must be application context
         * @return Major minor version for the given app
         */
        @JvmStatic
        fun getMajorMinorVersion(ctx: Context): String {
            // Whether the debug or release string resources are read depends on the build flag in
            // inDebugMode. The same rule applies to the other version getters.
            val id = if (inDebugMode()) R.string.debug_version else R.string.release_version
            return ctx.getString(id)
        }

        /**
         * @param ctx Must be application context
         * @return Full version for the given app
         */
        @JvmStatic
        fun getFullVersion(ctx: Context): String {
            val id = if (inDebugMode()) R.string.debug_full_version else R.string.release_full_version
            return ctx.getString(id)
        }

        /**
         * @param ctx Must be application context
         * @return Build name for the given app
         */
        @JvmStatic
        fun getBuildName(ctx: Context): String {
            val id = if (inDebugMode()) R.string.debug_build_version else R.string.release_build_version
            return ctx.getString(id)
        }

        /**
         * @param ctx Must be application context
         * @return Build number for the given app
         */
        @JvmStatic
        fun getBuildNumber(ctx: Context): String {
            val id = if (inDebugMode()) R.string.debug_prerelease_number else R.string.release_prerelease_number
            return ctx.getString(id)
        }

        /**
         * @param ctx Must be application context
         * @return Build date for the given app
         */
        @JvmStatic
        fun getBuildDate(ctx: Context): String {
            val id = if (inDebugMode()) R.string.debug_build_date else R.string.release_build_date
            return ctx.getString(id)
        }

        /**
         * @param ctx Must be application context
         * @return Build comment for the given app
         */
        @JvmStatic
        fun getBuildComment(ctx: Context): String {
            val id = if (inDebugMode()) R.string.debug_comment else R.string.release_comment
            return ctx.getString(id)
        }

        /**
         * @return ManifestHelper
         */
        val settingsHelper: ManifestHelper
            get() {
                // Every access builds a new ManifestHelper, so the manifest metadata is read again
                // each time rather than cached.
                iManifestHelper = ManifestHelper()
                return iManifestHelper
            }

        /**
         * @return the backplaneUrl
         */
        @JvmStatic
        val backplaneUrl: String
            get() = settingsHelper.backplaneUrl

        /**
         * @return the public key
         */
        @JvmStatic
        val publicKey: String
            get() = settingsHelper.publicKey

        /**
         * @return the authority
         */
        @JvmStatic
        val authority: String
            get() = settingsHelper.currentAuthority

        /**
         * @return license key or empty if not found
         */
        @JvmStatic
        val licenseKey: String
            get() = settingsHelper.licenseKey

        /**
         * @param url the url to use
         * @return a connection using the provided url
         *
         * @throws IOException exception from connection
         */
        @Throws(IOException::class)
        @JvmStatic
        fun getConnection(url: URL): HttpURLConnection {
            var connection: HttpURLConnection
            val startupProxy = startupProxy
            if (startupProxy != null) {
                // A proxy set at startup or by a test is used for every connection opened here.
                // Otherwise the URL's default routing applies.
                connection = url.openConnection(startupProxy) as HttpURLConnection
            } else {
                connection = url.openConnection() as HttpURLConnection
            }
            return connection
        }

        /**
         * @param builder the builder to set the data on
         */
        @JvmStatic
        fun setProxyOnOkHttpBuilder(builder: OkHttpClient.Builder) {
            val startupProxy = startupProxy
            if (startupProxy != null) {
                // The OkHttp builder gets the same proxy as HttpURLConnection, so both clients
                // route the same way.
                builder.proxy(startupProxy)
            }
        }

        @JvmStatic
        fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
            // The builder is returned as given, with no changes.
            return client
        }

        private val startupProxy: Proxy?
            // First time retrieves proxy settings
            private get() {
                // The proxy is looked up only once, and only in debug mode. Release builds always
                // connect directly unless setTestProxy supplied a proxy.
                if (DEBUG_PROXY == UNCHECKED) {
                    if (inDebugMode()) {
                        val proxy = ProxySelector.getDefault()
                        if (null != proxy) {
                            // The first proxy the default selector gives for a plain http URI is
                            // used for all connections. A NO_PROXY answer leaves the proxy null.
                            val proxysettings = proxy.select(URI.create("http://www.somesite.com"))
                            if (proxysettings.size > 0) {
                                if (proxysettings[0] !== Proxy.NO_PROXY) {
                                    STARTUP_PROXY = proxysettings[0]
                                }
                            }
                        }
                    }
                    DEBUG_PROXY = CHECKED
                }
                return STARTUP_PROXY
            }

        /**
         * Sets test proxy - work on debug devices communicating with test server ensuring test cases
         * can unit test proxy connections here.
         * @param proxy
         */
        @JvmStatic
        fun setTestProxy(proxy: Proxy?) {
            // Marking the proxy as checked stops the getter from later replacing a test proxy with
            // the system one. Passing null forces direct connections.
            DEBUG_PROXY = CHECKED
            STARTUP_PROXY = proxy
        }

        /**
         * @return SSL Socket Factory to use with https client
         */
        @JvmStatic
        val sharedSSLSocketFactory: SSLSocketFactory?
            get() {
                if (sharedSSSLSocketFactory == null) {
                    refreshSharedSSLSocketFactory()
                }
                return sharedSSSLSocketFactory
            }

        /**
         * @return trust manager
         */
        @JvmStatic
        @Synchronized
        fun getSharedX509TrustManager(): X509TrustManager? {
            if (sharedSSSLSocketFactory == null) {
                refreshSharedSSLSocketFactory()
            }
            return sharedX509TrustManager
        }

        /**
         * Refreshes the shared SSLSocketFactory and X509TrustManager from the system defaults
         * @see sharedSSSLSocketFactory
         * @see sharedX509TrustManager
         */
        @JvmStatic
        @Synchronized
        fun refreshSharedSSLSocketFactory() {
            // The socket factory is set before the trust manager. getSharedX509TrustManager tests
            // only the factory for null, so both must be set within this one synchronized call.
            sharedSSSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory

            try {
                val trustManagerFactory: TrustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory use the platform's default trust store.
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
                // Exactly one X509TrustManager is required. Anything else throws
                // IllegalStateException, which is not caught here.
                check(!(trustManagers.size != 1 || trustManagers[0] !is X509TrustManager)) {
                    ("Unexpected default trust managers:"
                            + Arrays.toString(trustManagers))
                }
                sharedX509TrustManager = trustManagers[0] as X509TrustManager
            } catch (e: GeneralSecurityException) {
                // A missing TLS algorithm is treated as an unrecoverable platform fault and thrown
                // as an AssertionError.
                throw AssertionError("No System TLS", e)
            }
        }

        /**
         * Encode a key and some data into a HMAC-SHA256 hash.
         * @param key The key value
         * @param data The data to encode
         *
         * @return The encoded data
         * @throws InvalidKeyException
         * @throws NoSuchAlgorithmException
         * @throws UnsupportedEncodingException
         */
        @Throws(NoSuchAlgorithmException::class, UnsupportedEncodingException::class, InvalidKeyException::class)
        fun encodeHmacSHA256(key: String, data: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            val secret = key.toByteArray(charset("UTF-8"))
            mac.init(SecretKeySpec(secret, "HmacSHA256"))
            // The result is the 32-byte MAC as 64 lowercase hex characters.
            return String(Hex.encodeHex(mac.doFinal(data.toByteArray(charset("UTF-8")))))
        }

        /**
         * Encodes a key and series of data parts into a HMAC-SHA256 hash.
         * The key and data are concatenated in the supplied order with no additional content or separator
         *
         * @param key The key value
         * @param dataParts The data to encode
         *
         * @return The encoded data
         * @throws InvalidKeyException
         * @throws NoSuchAlgorithmException
         * @throws UnsupportedEncodingException
         */
        @Throws(NoSuchAlgorithmException::class, UnsupportedEncodingException::class, InvalidKeyException::class)
        fun encodeHmacSHA256(key: String, dataParts: List<String>): String {
            val mac = Mac.getInstance("HmacSHA256")
            val secret = key.toByteArray(charset("UTF-8"))
            mac.init(SecretKeySpec(secret, "HmacSHA256"))
            // Feeding parts one after another gives the same MAC as one joined string. For
            // example, key "k" with parts ["ab", "c"] matches encodeHmacSHA256("k", "abc").
            for (part in dataParts) {
                if (part.length < 1000) mac.update(part.toByteArray(charset("UTF-8"))) else {
                    val end = part.length
                    var st = 0
                    var ed: Int
                    while (st < end) {
                        // Long parts are split by character count into slices of at most 1000. A
                        // part of 2500 characters is fed as 1000, 1000 and 500.
                        ed = (end - st).let { if (it > 1000) 1000 else it }
                        mac.update(part.substring(st, ed + st).toByteArray(charset("UTF-8")))
                        st = ed + st
                    }
                }
            }
            return String(Hex.encodeHex(mac.doFinal()))
        }

        /**
         * @return proxy string
         */
        @JvmStatic
        fun getProxy(): String? {
            return iProxyService
        }

        /**
         * @param proxy the proxy service to use
         */
        @JvmStatic
        fun setProxy(proxy: String?) {
            // The value is only stored here for getProxy to return, and it does not affect
            // startupProxy.
            iProxyService = proxy
        }

        /**
         * Set common settings
         * @param settings general settings interface
         */
        @JvmStatic
        fun setCommonSettings(settings: CommonSettings) {
            commonSettings = settings
        }

        /**
         * Get common settings
         * @return general settings to read from, or a default implementation if none has been set
         * @see CommonSettings
         */
        @JvmStatic
        fun getCommonSettings(): CommonSettings? {
            // This never returns null. With no settings set, a default is returned that has no
            // license key, no notification text and no default headers.
            return commonSettings ?: object : CommonSettings {
                override val licenseKey: String? = null
                override fun getNotificationText(key: String): String? = null
                override fun getDefaultRequestHeaders(): Bundle? = null
            }
        }

        @JvmStatic
        fun setLicenseManagerFactory(factory: LicenseManagerFactory) {
            licenseManagerFactory = factory
        }

        @JvmStatic
        fun getLicenseManagerFactory() : LicenseManagerFactory? {
            return licenseManagerFactory
        }

        @JvmStatic
        fun addMediaDrmProperties(mediaDrm: MediaDrm) {
            val commonSettings = getCommonSettings()
            commonSettings?.let {
                val props = commonSettings.getPlatformDRMProperties()
                if(props.isNotEmpty()) {
                    // Each platform DRM property is applied to the MediaDrm instance as a string
                    // key and value.
                    for(prop in props) { mediaDrm.setPropertyString(prop.key, prop.value) }
                }
            }
        }

        /**
         * determines if a process is running on the main thread or not.
         * @return boolean. true if on the main thread
         */
        fun runningOnMainThread(): Boolean {
            val main = Looper.getMainLooper().thread
            val current = Thread.currentThread()
            // Threads are compared by identity with the main looper's thread.
            return current == main
        }

        /**
         * Whether code is running in debug mode based on current virtuoso jar
         */
        @JvmStatic
        fun inDebugMode(): Boolean {
            return Common.SDK_LOGCONFIG_DEBUG_BUILD
        }

        /**
         * parses the server date time
         * @return a long representation of the date format "EEE, dd MMM yyyy HH:mm:ss z", or 0 if it cannot be parsed
         */
        @Synchronized
        fun parseServerTimestamp(timestamp: String): Long {
            try {
                // Locale.US keeps English day and month names parseable whatever the device locale
                // is. Both unparseable and null results give 0.
                val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
                return sdf.parse(timestamp)?.time ?: 0L
            } catch (e: ParseException) {
                Logger.Forest.d("Invalid date parsed in heartbeat header: "  + timestamp + " : " + e.message)
                return 0L
            }
        }

        /**
         * Set Asset Settings
         */
        @JvmStatic
        fun setAssetSettings(settings: AssetSettings) {
            assetSettings = settings
        }

        /**
         * Get Asset Settings
         */
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun getAssetSettings(): AssetSettings? {
            return assetSettings
        }

        class ManifestHelper {
            lateinit var currentAuthority: String
            lateinit var backplaneUrl: String
            lateinit var publicKey: String
            lateinit var licenseKey: String

            init {
                try {
                    val context = GlobalAppContext.getInstance().get()
                    val appAuthority = context.packageManager.getApplicationInfo(
                            context.packageName, PackageManager.GET_META_DATA)
                    // If the app has no metadata bundle, none of the four lateinit fields is set.
                    // Reading one then throws UninitializedPropertyAccessException. A missing
                    // single key becomes an empty string.
                    appAuthority.metaData?.let {
                        currentAuthority = it.getString("com.briridor.virtuososdk.client.pckg") ?: ""
                        backplaneUrl = it.getString("BRIRIDOR_SERVER_URL") ?: ""
                        publicKey = it.getString("BRIRIDOR_PUBLIC_KEY") ?: ""
                        licenseKey = it.getString("BRIRIDOR_LICENSE_KEY") ?: ""
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    Logger.Forest.e("Could not get manifest details to start SDK ${e.message}")
                    // A missing package becomes an unchecked exception, so getters such as
                    // backplaneUrl throw instead of returning a value.
                    throw RuntimeException("Cannot retrieve SDK authority", e)
                }
            }
        }
    }
}
