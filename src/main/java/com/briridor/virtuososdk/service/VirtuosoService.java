/*
 * Hosts the download engine as an Android service. It builds a downloader on demand and feeds it
 * broadcasts, content-provider changes and device monitor callbacks, and it decides when the
 * process holds the foreground with a notification. Start requests reach handleStartIntent, which
 * records the startup notification, enters the foreground, creates the downloader on a worker
 * thread and dispatches startup work. Foreground state lives in static atomics:
 * startForegroundService adds one entry, and leaveForeground or the item provider remove one, so
 * each entry needs a matching exit. A one-permit semaphore guards downloader creation and
 * teardown, and a background request tracked by serviceResultFuture releases the downloader when
 * it completes unless its result code is 8.
 */
package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.briridor.common.CommonFunctions;
import com.briridor.common.R;
import com.briridor.common.comms.ServerComms;
import com.briridor.common.comms.data.DownloadSettingsRequestInfo;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.internal.monitor.ExternalStorageInfo;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.ads.AdImpressionSender;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.ads.vast.AdVideoFetcher;
import com.briridor.virtuososdk.autodownload.PlaylistWorker;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IDownloadDevice;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.download.DownloadAssetProvider;
import com.briridor.virtuososdk.download.DownloadProgressManager;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.download.FastPlayDownloadManager;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.impl.AssetSettingsImpl;
import com.briridor.virtuososdk.internal.impl.BroadcastReceiverMessageHandler;
import com.briridor.virtuososdk.internal.impl.CommonSettingsImpl;
import com.briridor.virtuososdk.internal.impl.LicenseManagerFactoryImpl;
import com.briridor.virtuososdk.internal.impl.service.DownloaderServiceClient;
import com.briridor.virtuososdk.internal.impl.service.LatchedServiceResultFuture;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkManagerTaskScheduler;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloadProgressObserver;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloader;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloaderCleanupObserver;
import com.briridor.virtuososdk.internal.interfaces.downloader.IFastPlayDownloadManager;
import com.briridor.virtuososdk.internal.interfaces.downloader.INotificationUpdateObserver;
import com.briridor.virtuososdk.manager.AutoDeleteManager;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.manager.IntegrityManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.IBatteryMonitor;
import com.briridor.virtuososdk.monitor.IConnectivityMonitor;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.VirtuosoNetworkInfo;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoService extends Service implements IDownloadProgressObserver, INotificationUpdateObserver, IInternalServerSettings.UserIdObserver
{

    /**
     * Authority read from manifest metadata in onCreate. It prefixes every broadcast action and
     * content URI the service uses, and onCreate throws if it is empty.
     */
    String clientPackage;
	/**
	 * Set in onCreate from the manifest helper; gates ad fetcher creation, ad content observation
	 * and ad refresh scheduling.
	 */
	boolean adsEnabled = false;
	/**
	 * Set in onCreate from the manifest helper; gates playlist startup actions and the Wi-Fi
	 * playlist processing in ServiceObserver.
	 */
	private boolean playlistEnabled;
	
	/**
	 * Null until createDownloader runs and null again after releaseDownloader, so callers check it
	 * before each use; handleSettingChange can replace it with a fresh instance.
	 */
	IDownloader downloader;
	/**
	 * Created alongside each downloader and bound to it; null whenever the downloader is null.
	 */
	IFastPlayDownloadManager fastPlayManager;
	IInternalAssetManager assetManager;
	/**
	 * Content observer bound to the current downloader; it is unregistered and recreated whenever
	 * the downloader is rebuilt.
	 */
	ActionContentObserver contentObserver;
	AdVideoFetcher adVideoFetcher;
	IConnectivityMonitor connectivityMonitor;
	IBatteryMonitor batteryMonitor;
	DownloadProgressManager downloadProgressManager;
	IInternalPlaylistManager playlistManager;
	/**
	 * Created in onCreate after injection because its constructor reads assetManager, settings,
	 * registry and storageInfo; cleared in releaseResources.
	 */
	ItemBundleProvider itemBundleProvider;
	/**
	 * Nothing in the class assigns these before use, so they are filled in by
	 * diComponent.inject(this) in onCreate.
	 */
	IInternalSettings settings;
	IInternalServerSettings serverSettings;
	IRegistryInstance registry;
    IEventRepository eventRepository;
	ClientStorageInfo storageInfo;
	IParsingManager parsingManager;

    /**
     * Returned by onBind for RUN_DOWNLOADER and ordinary binds; it gets a back reference to the
     * service in onCreate and loses it in releaseResources.
     */
    private final VirtuosoServiceBinder downloadBinder = new VirtuosoServiceBinder();

    private LocalWifiMonitor wifiMonitor = null;

	/**
	 * Non-null while a registration or deregistration thread has been started but has not begun
	 * running; doStartup and doUnregister refuse new work while it is set, and each task clears it
	 * as its first step. It is volatile so the worker's write is seen by the main thread.
	 */
	private volatile Thread registrationThread;

	/**
	 * Notification built by the app's notification provider for progress updates; when non-null it
	 * wins over the startup notice in startForeground and notify.
	 */
	Notification foregroundNotification = null;
	/**
	 * Non-null only while a background download request is in flight: startDownloadRequest sets
	 * it, and its completion listener or releaseDownloader clears it.
	 */
	LatchedServiceResultFuture serviceResultFuture = null;

	/**
	 * True once a start intent has carried a notification, which means foreground mode may be
	 * used; reset in onDestroy and when startForeground is refused.
	 */
	static final AtomicBoolean foregroundAvailable = new AtomicBoolean(false);
	/**
	 * True while the service considers itself in the foreground for downloading; changes go
	 * through compareAndSet so only one caller owns each transition.
	 */
	static final AtomicBoolean foregroundActive = new AtomicBoolean(false);
	/**
	 * Count of outstanding foreground entries: startForegroundService increments it and
	 * leaveForeground or the item provider decrements it; startForeground is called on the 0 to 1
	 * step (or when forced) and stopForeground when it falls to 0 or below.
	 */
	static final AtomicInteger activeForegroundCount = new AtomicInteger(0);
	/**
	 * Guards serviceResultFuture creation and completion and the foreground decisions made in
	 * ItemBundleProvider.getItemBundle.
	 */
	private final Object foregroundLock = new Object();
	private IForegroundNotificationProvider foregroundProvider = null;

    /**
     * Single thread that runs the completion listener of each background request, so releases
     * triggered by it never overlap.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    ServiceObserver serviceObserver;
	/**
	 * Notification from the most recent start intent; it is static, so it survives across service
	 * instances until onDestroy clears it.
	 */
	private static Notification foregroundNotice = null;
	/**
	 * Id passed to NotificationManager.notify; -1 until updateForegroundNotificationProvider
	 * records an id for the current download.
	 */
	private static AtomicInteger foregroundNotificationId = new AtomicInteger(-1);

    private Messenger clientMessenger;
    private ApiReceiverHandler apiHandler;
    private ClientMessageHandler clientHandler;
    private QuotaResetTask quotaResetTask;

	/**
	 * Set by the first start intent; onBind uses it to decide whether to request a restart, and a
	 * failed startForeground clears it.
	 */
	private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Created in onCreate and set to null in releaseResources; storage recheck messages are queued
     * on it.
     */
    private static Handler messageHandler = null;
    /**
     * Shared dispatcher that ServiceMessageReceiver forwards every broadcast to; registerReceivers
     * clears it and fills it again.
     */
    private static final BroadcastReceiverMessageHandler broadcastHandler = new BroadcastReceiverMessageHandler();
	/**
	 * Time of the last startup-work dispatch; start intents within one hour of it skip that work.
	 */
	private Long lastSyncTime = 0L;

    IVirtuosoClock clock;

	private VirtuosoContextComponent diComponent;
	private Handler handler = null;
	/**
	 * One permit: createDownloader, releaseDownloader and the rebuild in handleSettingChange each
	 * try to take it for a bounded time rather than block forever.
	 */
	final Semaphore downloaderSemaphore = new Semaphore(1);
    /**
     * Static copy of doStartup's useDownloader flag, kept so userIdLoaded can authenticate with
     * the same value later.
     */
    private static boolean downloadEnabledOnStart = false;

	/**
	 * Refreshes storageInfo and reports true only when external storage is mounted and more than
	 * 0.008 of the unit returned by CommonUtil.toMbytes is free.
	 */
	private boolean isStorageAvailable(String clientPackage)
	{
		String diskStatus = Environment.getExternalStorageState();
		if (Logger.shouldLog(3))
		{
			Logger.d("diskStatus is " + diskStatus);
		}
		storageInfo.update();
		boolean storageAvailable = ( (diskStatus.equals(Environment.MEDIA_MOUNTED)) && ((CommonUtil.toMbytes(storageInfo.getAvailable()))>0.008));
		return storageAvailable;
	}

	/**
	 * Registers with the server while holding the "REGISTER" sync lock, so a scheduled sync cannot
	 * run at the same time. Success requires a response whose request is OK and whose server error
	 * code is 0. The finally block releases the lock even if the startup call throws.
	 */
	protected void authenticate(boolean useDownloader)
	{
		boolean success = false;
		try
		{
			if (Logger.shouldLog(3))
			{
				Logger.d("Lock held for registration " + System.currentTimeMillis());
			}
			ScheduledRequestWorker.getSyncLock(getApplicationContext(), "REGISTER");
			ServerResponse response = ServerComms.startup(getApplicationContext(), VirtuosoContentBox.ClientMessageReceiver.class);
	    	if (response != null
			    && response.getRequestOk()
			    && response.getServerError() != null
			    && response.getServerError().getResponseData().getCode() == 0) 
	    	{
				if (Logger.shouldLog(4))Logger.i("registration complete");
				success = true;
	    	}
		}
		finally 
		{
			if (Logger.shouldLog(3))
			{
				Logger.d("Lock released for registration " + System.currentTimeMillis());
			}
			ScheduledRequestWorker.releaseSyncLock(getApplicationContext(), "REGISTER");
		}
    	// Downloads are resumed only after the sync lock is released, and only when the caller
    	// asked to use the downloader.
    	if (success)
    	{
			// Make sure all downloads are restarted to fix any persisted inconsistencies in state
			if(useDownloader){
				try {
					if(Logger.shouldLog(Log.DEBUG)){
						Logger.d("Backplane startup success with clean start - resuming downloads to reset state");
					}
					downloadBinder.resumeDownloads();
				} catch (RemoteException e) {
					Logger.w("Resume downloads on clean restart threw exception.", e);
				}
			}
    	}
	}

	/**
	 * Observer callback: the service has no storage answer right now, so it polls again later.
	 */
	@Override
	public void checkStorageForRetry() 
	{
		scheduleStorageRetry();
	}
	
	private void scheduleStorageRetry() 
	{
		// Queues SCHEDULE_RECHECK five seconds out; handleStorageRetry keeps re-queueing it while
		// no space or no downloader exists, so storage is polled every 5000 ms.
		sendDelayedMessage(5000);
	}

	/**
	 * Restarts the weekly quota timer from now: the pending reset is removed, then the task is
	 * posted again 604,800,000 ms later (7 × 24 × 3600 × 1000). The downloader is then told of
	 * setting change 4, the same bit handleSettingChange uses for quota resets.
	 */
	public void clientResetCellQuotaStart(String clientPackage) 
	{
		handler.removeCallbacks(quotaResetTask);
		// one week
		handler.postDelayed(quotaResetTask, 604800000L);	
		if(null != downloader)
		{
			downloader.SettingChange(4);
		}
	}

	/**
	 * If the device is already registered (status above 0), downloads are resumed, a sync is
	 * forced and the app gets a successful DEVICE_REGISTRATION broadcast. Otherwise a reset event
	 * is recorded and registration waits for the stored user id to match the requested one, either
	 * on a new thread or later through userIdLoaded.
	 */
	protected void doStartup(final boolean useDownloader, final String userId) 
	{
		if (registrationThread != null)
		{
			Logger.w("registration requst outstanding");
		}
		else
		{
			int deviceAuthStatus = serverSettings.getBackplaneAuthenticationStatus();
			if (deviceAuthStatus > 0)
			{
				if (Logger.shouldLog(3)) Logger.d("client already registered");

				// Make sure all downloads are restarted to fix any persisted inconsistencies in state
				if(useDownloader){
					try {
						if(Logger.shouldLog(Log.DEBUG)){
							Logger.d("Backplane startup success with clean start - resuming downloads to reset state");
						}
						downloadBinder.resumeDownloads();
					} catch (RemoteException e) {
						Logger.w("Resume downloads on clean restart threw exception.", e);
					}
				}
				requestBackplaneSync(true, false);
                Bundle data = new Bundle();
                data.putString("com.briridor.virtuososdk.client.pckg", clientPackage);
                data.putInt("backplane_callback_type", 2);
                data.putInt("failure_reason_code", 0);
                data.putBoolean("did_fail", false);

                com.briridor.common.utility.CommonUtil.Broadcasts.sendBroadcast(clientPackage + ".virtuoso.intent.action.DEVICE_REGISTRATION", data, VirtuosoContentBox.ClientMessageReceiver.class);
			}
			else
			{
				if(deviceAuthStatus != -2) {
					// Status 0 records an INSTALL reset; any other value that is not above 0 and
					// not -2, for example -1, records REMOTE_WIPE; -2 records none.
					IEventRepository.ResetReason reason = (deviceAuthStatus == 0) ? IEventRepository.ResetReason.INSTALL : IEventRepository.ResetReason.REMOTE_WIPE;
					eventRepository.createResetEvent(reason);
				}
				downloadEnabledOnStart = useDownloader;
				// The observer is registered before the thread starts, so a user id that loads
				// while the thread runs still triggers authentication through userIdLoaded.
				serverSettings.setUserIdObserver(this);
				final Runnable registrationTask = new Runnable() 
				{
					@Override
					public void run()
					{
						registrationThread = null;
						String storeUserId = serverSettings.getUserId();
						// A null requested userId never matches, so registration then waits for
						// the observer callback.
						if (storeUserId != null && storeUserId.equals(userId))
						{
							// Clearing the observer first stops userIdLoaded from starting a
							// second authentication.
							serverSettings.setUserIdObserver(null);
							VirtuosoService.this.authenticate(useDownloader);
						}
						else
						{
							Logger.d("User not set upon first attempt, waiting on observer");
						}
					}
				};
				registrationThread = new Thread(registrationTask); 
				registrationThread.start();
			}
		}
	}

	/**
	 * Deregisters in the background; nothing happens if a registration thread is pending or the
	 * authentication status is 0 or below. The same registrationThread field is shared with
	 * doStartup, so only one of the two requests can be pending at once.
	 */
	protected void doUnregister() 
	{
		if (registrationThread != null)
		{
			Logger.w("registration requst outstanding");
		}
		else
		{
			if(serverSettings.getAuthenticationStatus() <= 0)
			{
				Logger.d("deregistering client not registered no point in going further");
			}
			else 
			{
				final Runnable registrationTask = new Runnable() 
				{
					@Override
					public void run() 
					{
						// Pending event logs are sent before unregistering; the "UNREGISTER" sync
						// lock is then held for the server call and released in finally.
						registrationThread = null;
						// Try and send any event log messages to the cloud
						ServerComms.sendLogEvents(getApplicationContext());
						try {
							ScheduledRequestWorker.getSyncLock(getApplicationContext(), "UNREGISTER");
							if(ServerComms.unregister(getApplicationContext(), false,
                                    VirtuosoContentBox.ClientMessageReceiver.class, ServiceMessageReceiver.class)) {
					    		if (Logger.shouldLog(4))Logger.i("unregistration complete");
							} else {
					    		Logger.w("unregistration failure ");
							}
						} finally {
							ScheduledRequestWorker.releaseSyncLock(getApplicationContext(), "UNREGISTER");
						}
					}
				};
				registrationThread = new Thread(registrationTask); 
				registrationThread.start();
			}
		}		
	}

	/**
	 * May return null when no downloader exists.
	 */
	IDownloader getDownloader()
	{
		return downloader;
	}

	
	/**
	 * Forwards to the fast-play manager, which exists only after createDownloader has run.
	 */
	@Override
	public void fastplayAssetBlocksDownload() {
		fastPlayManager.newItem();		
	}

	/**
	 * Acts only when the bundle carries "_id". When storage is unavailable, any pending recheck is
	 * replaced by one due in one second; the downloader is still told the deletion is complete.
	 */
	protected void handleFileDeletionComplete(Bundle options)
	{
		if(null!=options && options.containsKey("_id"))
		{
			int assetId = options.getInt("_id");
			if(!isStorageAvailable(clientPackage))
			{
				restartDelayedMessage(1000);
			}
			if(null != downloader)
			{
				downloader.DeletionComplete(assetId);
			}
		}
	}

    /**
     * Posted on the main handler; each run resets the quota and posts itself again a week later,
     * so it repeats weekly until removed.
     */
    private class QuotaResetTask implements Runnable
	{
		@Override
		public void run() 
		{
			resetCellQuota(this, true);
		}
		
	}
	
	/**
	 * Compares seconds elapsed since the stored quota start with one week (604,800 s). For
	 * example, a start 100,000 s ago gives a delta of 100,000, so the task is posted after
	 * (604,800 − 100,000) × 1000 = 504,800,000 ms; a delta of 604,800 or more resets at once.
	 */
	private void scheduleCellQuotaReset()
	{
		if(null == quotaResetTask)
		{
			quotaResetTask = new QuotaResetTask();
		}
		final long now = clock.timeInSeconds();
		final long quotaStart = settings.getCellularDataQuotaStart();	
		final long delta = now - quotaStart;
		// the quota period is one week (604800 seconds)
		if(delta - 604800L >= 0)
		{
			resetCellQuota(quotaResetTask, true);
		}
		else
		{
			handler.removeCallbacks(quotaResetTask);
			// The clock works in seconds but postDelayed takes milliseconds, hence the factor of
			// 1000.
			handler.postDelayed(quotaResetTask, 1000 * (604800L - delta));
		}
	}
	
	/**
	 * Wrap the active network info off the main thread.
	 */
	private void logNetworkInfo()
	{
		// Uses a throwaway thread; nothing is wrapped when the ConnectivityManager is unavailable.
		final Runnable networkCheckRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				final ConnectivityManager connManager = (ConnectivityManager) getApplicationContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				
				if (connManager != null)
				{
					VirtuosoNetworkInfo.wrapNetworkInfo(connManager.getActiveNetworkInfo());
				} 
			}
		};
		
		Thread thread = new Thread(networkCheckRunnable);
		thread.start();
	}

	/**
	 * Only logs; no caches are dropped here.
	 */
	@Override
	public void onLowMemory()
	{	
		Logger.w("Service: OnLowMemory()");
		super.onLowMemory();		
	}

	@Override
	public void onRebind(Intent intent)
	{
		if (Logger.shouldLog(2))
		{
			Logger.v("onRebind");
		}
		super.onRebind(intent);
	}

    /**
     * On a background thread, and only when the service is not exported, looks for services that
     * answer START_VIRTUOSO_SERVICE. If one belongs to this app, System.exit(0) ends the process,
     * so a private build must not declare that intent filter.
     */
    private void verifyNotExported()
	{
        // run this on a separate thread
        final Runnable checkRunnable = new Runnable()
        {
            @Override
            public void run() {
                // only a non-exported service is checked
                if(CommonUtil.isExported(getApplicationContext())){
                    return;
                }
                // verify there is no virtuoso intent filter for download service
                final Intent startIntent = new Intent();
                startIntent.setAction(Common.START_VIRTUOSO_SERVICE);
                List<ResolveInfo> start = getApplicationContext().getPackageManager().queryIntentServices(
                        startIntent, 0 );
                for(ResolveInfo rez : start)
                {
                    String pkg = rez.serviceInfo.packageName;
                    if(null != pkg)
                    {
                        if(pkg.equals(getApplicationContext().getPackageName())){
                            if (Logger.shouldLog(4))Logger.i("Illegal: private virtuoso must not declare intent filter action + : " + Common.START_VIRTUOSO_SERVICE);
                            System.exit(0);
                        }
                    }
                }
            }
		};
		new Thread(checkRunnable).start();
	}

	/**
	 * Order matters: the main-looper handler exists before anything posts to it, injection runs
	 * before settings are used, the common helpers are installed before startup components run,
	 * and clientPackage, apiHandler and clientHandler are set before registerReceivers builds the
	 * action strings.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		if (Logger.shouldLog(2))
		{
			Logger.v("In VirtuosoService onCreate");
		}
		Log.w("cncsdk.init", "VirtuosoSDK Service version: " 
				+ getString(R.string.release_full_version) + " build date: " 
				+ getString(R.string.release_build_date));

		handler = new Handler(getMainLooper());

		final Context context = getApplicationContext();

		// Dependency injection
		CommonUtil.initializeSDK(context);
		// Injection fills the package-private collaborator fields declared above.
		diComponent = CommonUtil.getDIContextComponent();
		diComponent.inject(this);

		com.briridor.common.utility.CommonUtil.setCommonSettings(new CommonSettingsImpl(settings));
		com.briridor.common.utility.CommonUtil.setLicenseManagerFactory(new LicenseManagerFactoryImpl());
		com.briridor.common.utility.CommonUtil.setAssetSettings(new AssetSettingsImpl(assetManager));

		ExternalStorageInfo.INSTANCE.resetWritableCheck();

		wifiMonitor = LocalWifiMonitor.instance();

		// Runs once common components start. The first ServiceObserver has no downloader, so until
		// createDownloader swaps in a bound one only connectivity, clock, sync and playlist
		// handling work. It also schedules the quota reset and creates the download root
		// directory; any exception is logged and dropped.
		CommonFunctions.startupCommonComponents(context, () -> {
			if(null != connectivityMonitor){
				try {
					serviceObserver = new ServiceObserver(context, null);
					connectivityMonitor.addObserver(serviceObserver);
					batteryMonitor.addObserver(serviceObserver);
					wifiMonitor.addObserver(serviceObserver);
					ExternalStorageInfo.INSTANCE.addObserver(serviceObserver);
					scheduleCellQuotaReset();
					CommonUtil.Directory.createRoot(CommonUtil.getApplicationContext(), settings.getDestinationPath(), settings.destinationPathIsAbsolute());
				} catch(Exception e) {
					Logger.d("Catching exception upon startup callback: " + e.getMessage());
				}
			}
		});

        // Paired with clock.onPause in releaseResources.
        clock.onResume();

		apiHandler = new ApiReceiverHandler();
		clientHandler = new ClientMessageHandler();
        downloadBinder.setService(this);

        final CommonUtil.ManifestSettingsHelper manifestSettingsHelper = CommonUtil.getSettingsHelper();
		clientPackage = manifestSettingsHelper.currentAuthority;
		adsEnabled = manifestSettingsHelper.adsFeatureEnabled;
		playlistEnabled = manifestSettingsHelper.playlistFeatureEnabled;

        // Fails fast, because every action and content URI depends on the authority.
        if(TextUtils.isEmpty(clientPackage)) {
            throw new RuntimeException("cannot retrieve client. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
        }

		logNetworkInfo();

		// Registers the service for progress and notification callbacks; releaseResources removes
		// both.
		downloadProgressManager.setDownloadProgressObserver(this);
		downloadProgressManager.setNotificationUpdateObserver(this);
		itemBundleProvider = new ItemBundleProvider();

		// Created on the main thread, so the no-argument Handler constructor binds it to the main
		// looper.
		messageHandler = new DelayedMessageHandler();

		registerReceivers();
		verifyNotExported();

        // Run the startup refreshes off the main thread
        Thread resetThread = new Thread(() -> {
            // Refreshes ads, playlists, DRM and expiry off the main thread; any exception is only
            // logged at debug level.
            try {
				Context appContext = getApplicationContext();
				CommonUtil.checkCookieHandler(appContext);
            	if(adsEnabled){
					AdRefreshWorker.reschedule(appContext);
					AdRefreshWorker.scheduleInactiveCleanup(appContext);
				}
            	if(playlistEnabled){
            		playlistManager.runStartupActions();
            	}
            	DrmRefreshWorker.reschedule(appContext);
            	ExpiryWorker.scheduleNextExpiryRemote(getApplicationContext());
			} catch(Exception e){
            	if(Logger.shouldLog(Log.DEBUG)){
					Logger.d("Exception caught and handled during service startup refresh of ads, drm, and fastplay."+ e.getMessage());
				}
			}
        });
        resetThread.start();

	}

	/**
	 * Clears the dispatcher and pending messages first, then releases resources, then resets the
	 * static foreground state, which would otherwise carry stale counts into the next service
	 * instance.
	 */
	@Override
	public void onDestroy()
	{
		if (Logger.shouldLog(2))
		{
			Logger.v("onDestroy(): Entering the onDestroy method");
		}
		clearPendingState();
		releaseResources();
		foregroundAvailable.set(false);
		foregroundActive.set(false);
		activeForegroundCount.set(0);
		foregroundNotice = null;
		foregroundNotificationId.set(-1);
		started.set(false);
		super.onDestroy();
	}


	/**
     * Message telling the service to recheck the storage after a delay.
     */
	private final static int SCHEDULE_RECHECK = 1;
	
	/**
	 * Static, so the handler keeps no implicit reference to a service; the target service travels
	 * in msg.obj and the retry work is posted away from the handler thread.
	 */
	private static class DelayedMessageHandler extends Handler
	{	
		@Override
		public void handleMessage(final Message msg)
		{
			switch(msg.what)
			{
			case SCHEDULE_RECHECK:
				CommonUtil.post(new Runnable()
				{
					@Override
					public void run() 
					{
						// The instanceof test also rejects a null obj.
						if((null != msg.obj)&&(msg.obj instanceof VirtuosoService))
						{
							((VirtuosoService) msg.obj).handleStorageRetry(msg);
						}
					}
				});
				break;
			default:
				Logger.e("c[] Wrong message " + msg.what);
				break;
			}
		}
	}
	
	private void sendDelayedMessage(long delay)
	{
		Message msg = new Message();
		msg.what = SCHEDULE_RECHECK;
		// The service rides in obj so the static handler can call back into this instance.
		msg.obj = this;
		messageHandler.sendMessageDelayed(msg, delay);
	}
    
    /**
     * Removes any pending reset, restarts the stored quota period, sets "cell_quota_used" to "0",
     * optionally interrupts the downloader with setting change 4 so it re-reads the quota, and
     * posts the next reset one week later. Both callers pass true.
     */
    private void resetCellQuota(QuotaResetTask task, boolean interruptDownloads) 
    {
    	handler.removeCallbacks(task);
    	settings.resetCellularDataQuotaStart();
    	registry.set("cell_quota_used", "0");
    	if(interruptDownloads)
    	{
			if(null != downloader)
			{
				downloader.SettingChange(4);				
			}
		}
    	// one week
    	handler.postDelayed(task, 604800000L);
	}


	/**
	 * Register all intent receivers
	 */
	private void registerReceivers()
	{	
		// Clears the shared dispatcher first, so registering again after a downloader rebuild does
		// not add duplicate handlers. The local handler variable hides the Handler field.
		if (Logger.shouldLog(3))Logger.d("Register Receivers");
        final BroadcastReceiverMessageHandler handler = broadcastHandler;
        handler.clear();

        // The client handler takes notification updates and manifest parse failures; the
        // parse-failure action carries the app prefix.
        clientHandler.registerIntent(new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE"),
                new Intent(clientPackage + Common.Notifications.INTENT_NOTIFICATION_MANIFEST_PARSE_FAILED));
        // Every API action is prefixed with clientPackage; ApiReceiverHandler strips that prefix
        // before dispatching.
        apiHandler.registerIntent( new Intent(clientPackage + ".virtuoso.intent.action.SETTING_CHANGED"),
                new Intent(clientPackage + ".virtuoso.intent.action.BACKPLANE_UPDATED"),
                new Intent(clientPackage + ".virtuoso.intent.action.ASSET_DELETED"),
                new Intent(clientPackage + ".virtuoso.intent.action.ASSET_EXPIRED"),
                new Intent(clientPackage + ".virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST"),
                new Intent(clientPackage + ".virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST"),
                new Intent(clientPackage + ".virtuoso.intent.action.NAME_CHANGE_REQUEST"),
                new Intent(clientPackage + ".virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST"),
                new Intent(clientPackage + ".virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST"),
                new Intent(clientPackage + ".virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST"),
                new Intent(clientPackage + ".virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE"),
                new Intent(clientPackage + ".virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST"),
                new Intent(clientPackage + ".virtuoso.intent.action.DEVICE_UNREGISTRATION")
        );

        // Both handlers are attached in one call, after their intents are registered.
        handler.registerMessageHandler(apiHandler, clientHandler);

		Logger.dev("Register Receivers complete");
	}

	/**
	 * Removing first keeps at most one storage recheck pending.
	 */
	private void restartDelayedMessage(long delay) 
	{
		removePendingMessages();
		sendDelayedMessage(delay);
	}
	
	/**
	 * Retries the downloader once any space is available and a downloader exists; otherwise polls
	 * again in five seconds, including while storageInfo is null.
	 */
	private void handleStorageRetry(Message msg) 
	{
		if(null == storageInfo)
		{
			scheduleStorageRetry();
		}
		else
		{
			storageInfo.update();		
			if((storageInfo.getAvailable()>0)&&
					(null!=downloader))
			{
				downloader.RetryOnStorageChange();
			}
			else
			{
				scheduleStorageRetry();
			}
		}
		
	}
	
	/**
	 * Releases the monitors, then the downloader and parser, then drops references.
	 * removePendingMessages must run before messageHandler is set to null because it dereferences
	 * it, and the binder loses its service reference so later binder calls no longer reach this
	 * instance.
	 */
	private void releaseResources()
	{
		wifiMonitor.release();
		connectivityMonitor.release();
		batteryMonitor.release();
		releaseDownloader();
		parsingManager.cleanup();
		connectivityMonitor = null;
		wifiMonitor = null;
		batteryMonitor = null;
		itemBundleProvider = null;
		serviceObserver = null;		
		handler.removeCallbacks(quotaResetTask);
		downloadProgressManager.setNotificationUpdateObserver(null);
		downloadProgressManager.setDownloadProgressObserver(null);
		removePendingMessages();
		messageHandler = null;	
		quotaResetTask = null;
        downloadBinder.setService(null);
		clock.onPause();
	}

	/**
	 * Removes only SCHEDULE_RECHECK messages, the only kind this handler queues.
	 */
	private void removePendingMessages() 
	{
		messageHandler.removeMessages(SCHEDULE_RECHECK);
	}

	/**
	 * Failures are swallowed, for example when releaseResources has already set messageHandler to
	 * null.
	 */
	private void clearPendingState()
	{	
        broadcastHandler.clear();
        try 
		{
        	removePendingMessages();
		}
        catch(Exception e){}
	}

    /**
     * Failures are swallowed, for example when no content observer was created.
     */
    private void unregisterContentObserver()
    {
        try
        {
            contentObserver.unregisterObservers();
        }
        catch(Exception e){}
    }
	
	/**
	 * Waits up to 250 ms for the permit. If it is not obtained, nothing happens and the downloader
	 * stays. Otherwise the background request reference, content observer, ad fetcher and
	 * downloader are torn down and the permit is returned.
	 */
	private void releaseDownloader() 
	{
		if(Logger.shouldLog(4))Logger.i("Releasing downloader");
		boolean acquired = false;
		try {
			acquired = downloaderSemaphore.tryAcquire(250, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			//do nothing
		}
		if(acquired)
		{
			if (downloader != null)
			{
				serviceResultFuture = null;

		        unregisterContentObserver();

				if (adVideoFetcher != null)
					adVideoFetcher.cleanup();
				downloader.cleanup(null);
				downloader = null;
				fastPlayManager = null;
				contentObserver = null;
			}
			downloaderSemaphore.release();
		}
		
	}

    /**
     * Removes one foreground entry and stops the foreground, removing the notification, once the
     * count reaches 0 or below. From 2 it goes to 1 and returns false; from 1 it goes to 0, stops
     * and returns true; from 0 it goes to -1, is set back to 0, stops and returns true.
     */
    boolean leaveForeground()
	{
		final boolean exit = activeForegroundCount.decrementAndGet() <= 0;
		if (exit) {
			activeForegroundCount.compareAndSet(-1, 0);
			if(Logger.shouldLog(Log.DEBUG)) {
				Logger.d("-leaveForeground: STOP FOREGROUND");
			}
			stopForeground(true);
		} else if (Logger.shouldLog(Log.DEBUG)) {
			Logger.d("-leaveForeground: not stopping foreground, activeForegroundCount: " + activeForegroundCount.get());
		}
		return exit;
	}

	/**
	 * Platform callback when a foreground service has used up its allowed time.
	 */
	@Override
	public void onTimeout(int startId, int fgsType) {
		Logger.i("onTimeout called on download service. Shutting down");
		// If other entries keep the count above zero, the foreground is still ended with
		// STOP_FOREGROUND_DETACH, which leaves the notification showing.
		if(!leaveForeground()){
			stopForeground(STOP_FOREGROUND_DETACH);
		}
		// Hands pending downloads to a WorkManager job so they can continue after the foreground
		// ends.
		new WorkManagerTaskScheduler(true).scheduleDownloadIfRequired();
	}

	/**
	 * Adds one foreground entry and calls startForeground with id 101 only on the 0 to 1 step or
	 * when forced. For example, a count of 3 without force becomes 4 and returns true with no
	 * call. It returns true when already in the foreground or when the start succeeds.
	 */
	boolean startForegroundService(boolean force, boolean requestAutoUnpause) {
		final int previousCount = activeForegroundCount.getAndIncrement();
		if(previousCount == 0 || force) {
			try {
				startForeground(101, (foregroundNotification != null) ?foregroundNotification : foregroundNotice);
				if (Logger.shouldLog(Log.DEBUG)) {
					Logger.d("-startForegroundService: success");
				}
			} catch (Exception e) {
				String cName = e.getClass().getName();
				String exceptionMessage = e.getMessage();
				// A refusal because the time limit is used up is tolerated for UI-driven starts:
				// true is returned and the count increment is kept.
				if(cName.equals("android.app.ForegroundServiceStartNotAllowedException") && exceptionMessage != null &&
						exceptionMessage.contains("Time limit already exhausted") && requestAutoUnpause) {
					Logger.w("Issue with timeout upon reopening UI");
					return true;
				}
				if (Logger.shouldLog(4)) Logger.i("-startForegroundService: exit foreground on not allowed exception: " + e.getMessage());
				// Any other refusal undoes this entry, marks foreground mode unavailable and the
				// service as not started, and releases the downloader unless a background request
				// still owns it.
				leaveForeground();
				foregroundNotification = null;
				foregroundAvailable.set(false);
				started.set(false);
				if(serviceResultFuture == null) {
					releaseDownloader();
				}

				return false;
			}
			return true;
		}
		return previousCount > 0;
	}

	/**
	 * On a new thread, and under the service's monitor, loads the app's notification provider
	 * once. When the requested id differs from the recorded one, the current startup notice is
	 * offered to the provider for reuse and the id is recorded for pushForegroundNotification.
	 */
	private void updateForegroundNotificationProvider(final int downloaderId) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronized (VirtuosoService.this) {
					if(foregroundProvider == null) {
						foregroundProvider = CommonUtil.getNotificationProvider(VirtuosoService.this);
					}
					if(foregroundProvider == null) {
						return;
					}
					if(foregroundNotificationId.get() != downloaderId) {
						if(foregroundNotice != null) {
							foregroundProvider.setExistingNotificationForReuse(foregroundNotice);
						}
						foregroundNotificationId.set(downloaderId);
					}
				}
			}
		};
		new Thread(r).start();
	}

    /**
     * Bridges the battery, connectivity, Wi-Fi and storage monitors to one downloader. The
     * downloader is fixed at construction, so a new observer is created and registered each time
     * the downloader changes; the onCreate instance holds null.
     */
    class ServiceObserver
            implements BatteryMonitor.IBatteryObserver,
                    IConnectivityMonitor.IOnConnectivityChangeObserver,
                    LocalWifiMonitor.IWifiCheckObserver,
                    ExternalStorageInfo.IExternalStorageObserver
    {
    	private final Context appContext;
    	private final IDownloader downloader;

        ServiceObserver(Context context, IDownloader downloader)
        {
            this.appContext = context.getApplicationContext();
            this.downloader = downloader;
        }


    	@Override
    	public void onBatteryLevelChanged(int level)
        {
        	if (Logger.shouldLog(Log.DEBUG)) Logger.d("sending onBatteryLevelChanged to downloader");
        	if (downloader != null)
        	{
        		downloader.onBatteryLevelChanged(level);
        	}
        }

        @Override
		public void onConnectivityChange(IConnectivityMonitor.INetworkInfo networkInfo, boolean noConnection)
        {
        	if (Logger.shouldLog(Log.VERBOSE)) Logger.v("sending onConnectivityChange to downloader");
        	if (downloader != null)
        	{
        		downloader.onConnectivityChange(networkInfo, noConnection);
        	}
        	// The clock counts as connected only when connectivity is reported and the network
        	// info says it is available.
        	clock.setConnected(!noConnection && networkInfo != null && networkInfo.isAvailable());
			// A sync is requested only when no "lsyncfail" value is recorded and the backplane
			// authentication status is exactly 3.
			if(!noConnection
					&& networkInfo != null
					&& networkInfo.isAvailable()
					&& TextUtils.isEmpty(registry.get("lsyncfail"))
					&& VirtuosoService.this.serverSettings.getBackplaneAuthenticationStatus() == 3){
				//network came back... and we are registered. sync again.
				VirtuosoService.this.requestBackplaneSync(true, true);
			}
			// Playlist processing runs only on a connected Wi-Fi network.
			if(playlistEnabled && networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				PlaylistWorker.processPlaylists(VirtuosoService.this.getApplicationContext(), false);
			}
        }


        /**
         * When a monitor reports OK, fresh network info is replayed as a connectivity change, and
         * a sync is retried if "lsyncfail" holds "Fail"; onConnectivityChange itself skips syncing
         * in that case.
         */
        @Override
        public void isOkay(boolean isOkay)
        {
        	if (Logger.shouldLog(Log.VERBOSE)) Logger.v("received is okay from monitor [" + (isOkay ? "true]" : "false]"));
        	if (isOkay)
        	{
        		if (connectivityMonitor != null)
        		{
        			final IConnectivityMonitor.INetworkInfo networkInfo = connectivityMonitor.getUpdatedNetworkInfo(appContext);
        			
        			if (networkInfo != null)
        			{
        				onConnectivityChange(networkInfo, !networkInfo.isAvailable());
        				if("Fail".equals(registry.get("lsyncfail")))
        				{
        					if (Logger.shouldLog(4))Logger.i("retrying sync due to previous failure");
        					requestBackplaneSync(true, true);
        				}
        			}
        		}
        	}
        }

		@Override
		public void onPowerConnected() 
		{
        	if (Logger.shouldLog(Log.DEBUG)) Logger.d("sending onPowerConnected to downloader");
        	if (downloader != null)
        	{
        		downloader.onPowerConnected();
        	}
		}


		@Override
		public void onPowerDisconnected()
		{
        	if (Logger.shouldLog(Log.DEBUG)) Logger.d("sending onPowerDisconnected to downloader");
        	if (downloader != null)
        	{
        		downloader.onPowerDisconnected();
        	}
		}

		/**
		 * Storage state changes are ignored by this observer.
		 */
		@Override
		public void onExternalStorageStateChange(String status) {

		}
    }
    
    /**
     * OBSERVE_PARSER gets a Messenger over the parser's client handler, created once and reused.
     * RUN_DOWNLOADER gets downloadBinder straight away. Any other action, including a missing one,
     * also gets downloadBinder, but first may request a service restart and reschedules expiry.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
		String action = intent.getAction();
		if (action == null) {
			Logger.w("Service binding without a specified intent");
			action = "";
		}

		if (action.equals("com.briridor.virtuososdk.intent.action.OBSERVE_PARSER")) {
			if (clientMessenger == null) {
				clientMessenger = new Messenger(parsingManager.getClientObserverHandler());
			}
			return clientMessenger.getBinder();
		}

		if (action.equals("com.briridor.virtuososdk.intent.action.RUN_DOWNLOADER")) {
			return downloadBinder;
		}

		// If the service was never started, ask for a restart shortly after the bind
		if(!started.get()){
			// If the service has still not been started five seconds after the bind, a
			// RESTART_SERVICE broadcast goes to the app's service starter receiver.
			final Context appContext = getApplicationContext();
			Runnable restartIntent = new Runnable() {
				@Override
				public void run() {
					if(!started.get()){
						if(Logger.shouldLog(Log.DEBUG)){
							Logger.d("Sending restart service intent from onBind");
						}
						com.briridor.common.utility.CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.RESTART_SERVICE",
								CommonUtil.appsServiceStarterClass(appContext));
					}
				}
			};
			handler.postDelayed(restartIntent, 5000);
		}

		Thread manifestParsingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ExpiryWorker.scheduleNextExpiryRemote(getApplicationContext());
			}
		});
		manifestParsingThread.start();

		return downloadBinder;
	}
    
    /**
     * Returning false means onRebind is not called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return false;
    }

    /**
     * Applies only when the notification is removed on pause and a startup notice exists. The
     * compareAndSet makes repeated calls enter the foreground once, and requestAutoUnpause is true
     * so a time-limit refusal still counts as entered.
     */
    void resumeForegroundOnResume() {
    	if(settings.getRemoveNotificationOnPause() && foregroundNotice != null) {
    		if(foregroundActive.compareAndSet(false, true)) {
    			if(startForegroundService(false, true) && Logger.shouldLog(Log.DEBUG)) {
        			Logger.d("-resumeForegroundOnResume: start foreground");    	    				
    			}
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flag, int startId){
    	handleStartIntent(intent);
    	// START_STICKY lets the system restart the service with a null intent, which
    	// handleStartIntent treats as a restart request.
    	return START_STICKY;

    }
    
    @Override
    public void onStart(Intent intent, int startId) 
    {
    	// Legacy start callback; it gets the same handling as onStartCommand.
    	handleStartIntent(intent);
	}

    /*
     * Handles every start request: enters the foreground when a startup notification is
     * supplied, creates the downloader, dispatches periodic startup work and then decides
     * from the downloader state whether to stay in the foreground.
     */
    private void handleStartIntent(Intent intent) {
    	
    	// Start requests fall into three groups: a null intent only triggers a restart broadcast,
    	// a manifest-parsing intent only starts parsing, and every other intent runs the full
    	// foreground and downloader logic below.
    	if(Logger.shouldLog(2)) 
		{
			Logger.v("onStart(): Entering the onStart method");
		}
		
		// Check for invalid startup
		if (null == intent)
		{
			// A null intent comes from a sticky restart; the app's starter receiver, if any, gets
			// RESTART_SERVICE with the authority, and foreground state is left untouched.
			if (Logger.shouldLog(4))Logger.i("c): Intent is null: not starting service");
			final Class<? extends BroadcastReceiver> cls = CommonUtil.appsServiceStarterClass(getApplicationContext());
			if (cls != null)
			{
				// Try with our packaged-in method
				if (Logger.shouldLog(Log.DEBUG))
					Logger.d("Trying to restart the service with boot intent after restart by OS");
				final Bundle data = new Bundle();
				data.putString("virtuoso.intent.extra.AUTHORITY", clientPackage);
				com.briridor.common.utility.CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.RESTART_SERVICE", data, cls);
			}

			return;
		}

		// Parsing requests skip all foreground and startup handling.
		if ( intent.getBooleanExtra("manifest_parsing", false)) {
			handleManifestParsing(intent);
			return;
		}
		// Overwritten on every start, with null when the intent carries no notification.
		foregroundNotice = VirtuosoForegroundServiceHandler.getNotificationExtra(intent);
		// False only on the first start, which always dispatches the startup work below.
		final boolean startedAlready = started.getAndSet(true);
		// Starts from the UI action tolerate a time-limit refusal in startForegroundService.
		final boolean requestAutoUnpause = Objects.equals(intent.getAction(), "virtuososdk.intent.action.START_VIRTUOSO_SERVICE_UI");


		// Ends up true only when this call moved foregroundActive from false to true; later
		// branches undo this start's extra entry when it is false.
		boolean setStopForeground = true;
		if (foregroundNotice != null)
		{
			if (Logger.shouldLog(2)) 
			{
				Logger.v("+ onStart(): starting the Foreground service with notifications");
			}
			if(foregroundAvailable.compareAndSet(false, true)) 
			{
				Logger.d("onStart(): service operating with foreground mode available");
			}


			setStopForeground = foregroundActive.compareAndSet(false, true);
			// Forced, so startForeground runs again with the current notice even when entries
			// already exist; the count still grows by one.
			startForegroundService(true, requestAutoUnpause);
			if (Logger.shouldLog(Log.DEBUG))
			{
				Logger.d("- onStart(): started the Foreground service with notifications");
			}			
		}		
		else
		{
			Logger.e("- onStart(): Called to start service, but mStartupForegroundNotice is null.  Can't call startForeground!");
		}

		// 101 matches the id passed to startForeground.
		updateForegroundNotificationProvider(101);
		// The downloader is created on a worker thread, so the state read further down can still
		// be -1 on a first start. The worker then completes any background request with code 8,
		// which keeps the downloader for foreground use, flushes fast-play items and broadcasts
		// status; any exception is swallowed.
		if(foregroundAvailable.get())
		{
			final Runnable askForItemBundle = new Runnable() {

				@Override
				public void run() {
					try
					{
						createDownloader();
						switchToForegroundDownloader();
						// flush fast play item during startup
						fastPlayManager.newItem();
						downloader.broadcastStatus();
					}
					catch(Exception e){}
				}
				
			};
			final Thread t = new Thread(askForItemBundle);
			t.start();
		}

		// Runs on the first start, or when more than 3,600,000 ms (one hour) have passed since the
		// last dispatch.
		if(!startedAlready || System.currentTimeMillis() - lastSyncTime > (1000 * 60 * 60))
        {
			lastSyncTime = System.currentTimeMillis();
			try
			{
				final Runnable expireThread = new Runnable()
				{
					@Override
					public void run()
					{
						ExpiryWorker.runExpiryNowRemote(getApplicationContext());
					}
				};
				new Thread(expireThread).start();
				final Runnable run = new Runnable()
				{
					@Override
					public void run()
					{
						settings.refresh();
						serverSettings.refresh();
					}	
				};
		        new Thread(run).start();
		        // The integrity and auto-delete passes are delayed five seconds on the main
		        // handler.
		        handler.postDelayed(new Runnable() 
		        {	
					@Override
					public void run() 
					{
						final IntegrityManager manager = new IntegrityManager(
								getApplicationContext(), clientPackage, settings, registry);
						manager.start();
					}
				}, 5000);
		        handler.postDelayed(new Runnable() 
		        {	
					@Override
					public void run() 
					{
						final AutoDeleteManager manager = new AutoDeleteManager(
								getApplicationContext(), clientPackage, serverSettings, settings);
						manager.start();
					}
				}, 5000);
		        // Passes false here, while handleManifestParsing passes true when no asset
		        // parameters are supplied.
		        parsingManager.checkOutstandingTasks(false);
		        // Ad impressions are sent only when ads are enabled.
		        if(adsEnabled){
		        	Runnable sendAdImpressions = new Runnable(){
						@Override
						public void run(){
							AdImpressionSender.batchCheckForUpdates(getApplicationContext(), true);
						}
					};
					(new Thread(sendAdImpressions)).start();
                }
			}		
			catch(IllegalThreadStateException e)
			{
				Logger.w("State exception caught while trying to dispatch startup actions",e);
			}
        }


		// Without an action, foreground ownership is dropped and this start's entry is undone.
		if(intent.getAction() == null)
		{
			foregroundActive.compareAndSet(true, false);
			leaveForeground();
			Logger.w("onStart(): No Action: not starting service");
			return;
        }
		else
		{        	
			// -1 means the downloader has not been created
			final int status = (null!=downloader)?downloader.state():-1;
			// The state is -1 when no downloader exists yet.
			if(Logger.shouldLog(3))
			{
				Logger.d("-onStart(): status is " + status);
			}
			// Foreground mode is unavailable, so the entry is only removed from the count and
			// stopForeground is not called.
			if (!foregroundAvailable.get())
			{
				if(Logger.shouldLog(Log.DEBUG))
				{
					Logger.d("-onStart(): foreground did not start");
				}
				foregroundActive.compareAndSet(true, false);

				if (activeForegroundCount.decrementAndGet() <= 0)
				{
					activeForegroundCount.compareAndSet(-1, 0);
					Logger.d("-onStart(): clearing active foreground count");
				} else if (Logger.shouldLog(Log.DEBUG)) {
					Logger.d("-onStart(): not stopping foreground, activeForegroundCount: " + activeForegroundCount.get());
				}
			}
			else
			{
				// 2 is paused, 0 and 4 are downloading or blocked
				if(status==2 ||
			       status==4 ||
				   status==0)
				{
					// In the paused state, shouldLeaveForegroundOnPause may already leave; if it
					// did not and this start did not own the flag, this start's entry is undone.
					if (status == 2)
					{
						if (Logger.shouldLog(Log.DEBUG))
						{
							Logger.d("-onStart(): run leaveForegroundOnPause");
						}
						if(!shouldLeaveForegroundOnPause() && !setStopForeground) {
							leaveForeground();
						}
					}
					else if(!setStopForeground)
					{
						if (Logger.shouldLog(Log.DEBUG))
						{
							Logger.d("-onStart(): didn't start foreground");
						}
						leaveForeground();
					}
					else if (Logger.shouldLog(Log.DEBUG))
					{
						Logger.d("-onStart(): no valid case, remaining in foreground");
					}
				}
				else
				{
					if (Logger.shouldLog(Log.DEBUG))
					{
						Logger.d("-onStart(): not downloading, blocked or paused");
					}

					// Downloads proceed only with authentication status 1 and downloads enabled;
					// otherwise the foreground is left.
					if(serverSettings.getAuthenticationStatus() == 1 &&
							serverSettings.getDownloadEnabled()) 
					{

						// 1 is the idle state
						if(status == 1) 
						{
							// An idle downloader triggers an item check, and the item provider
							// enters the foreground again if there is work.
							if (Logger.shouldLog(Log.DEBUG)) Logger.d("-onStart(): check getItemBundle on idle");
							checkIdleDownloader();
						} 
						else
						{
							// No downloader yet (-1): foreground is left, and the item provider
							// enters it again for the first item.
							foregroundActive.compareAndSet(true, false);
							// With no downloader yet, the foreground is left; the item provider
							// enters it again for the first item.
							if(leaveForeground()) {
								if (Logger.shouldLog(Log.DEBUG)) Logger.d("-onStart(): stop foreground");
							}
						}			

					} 
					else 
					{
						foregroundActive.compareAndSet(true, false);
						if(leaveForeground()) {
							if (Logger.shouldLog(Log.DEBUG)) Logger.d("-onStart(): download disabled stop foreground");			
						}
					}
				}
			}
		}

        // Reached only for intents with an action; tells the app the service has started.
        com.briridor.common.utility.CommonUtil.Broadcasts.sendBroadcast(clientPackage + "..action.VIRTUOSO_SERVICE_STARTED", VirtuosoContentBox.ClientMessageReceiver.class);
    }

	/**
	 * Posts a call to getItemBundle. The bundle is only logged, but
	 * ItemBundleProvider.getItemBundle also enters or leaves the foreground as a side effect.
	 */
	private void checkIdleDownloader()
	{
		CommonUtil.post(new Runnable() 
		{	
			@Override
			public void run() 
			{
				try
				{
					final Bundle itemBundle = itemBundleProvider.getItemBundle();
					if (Logger.shouldLog(Log.DEBUG))
					{
						if (itemBundle != null)
						{
							Logger.d("-onStart(): getItemBundle - not stop foreground");		        	
						}
						else
						{
							Logger.d("-onStart(): stop foreground on idle");		        									
						}	        	
					}
				}
				catch(Exception e)
				{
					if (Logger.shouldLog(Log.DEBUG))
					{
						Logger.d("Exception encountered while checking for next bundle", e);
					}
				}
			}
		});
	}
	
	/**
	 * With asset parameters a parsing task starts; without them, outstanding tasks are checked
	 * with true.
	 */
	private void handleManifestParsing(Intent intent) {
		final AssetParams params = (AssetParams) intent.getParcelableExtra("asset_params");
		if(params != null) {
			parsingManager.startParsingTask(params);
		} else {
			parsingManager.checkOutstandingTasks(true);
		}
	}
	
	/**
	 * Returns false only when a downloader already exists. It returns true when it creates one and
	 * also when the permit is not obtained within 250 ms, in which case nothing is created.
	 */
	boolean createDownloader() {
		boolean acquired = false;
		try {
			acquired = downloaderSemaphore.tryAcquire(250, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			
		}
		if(acquired) {
			
			if (downloader == null) 
	        {
				if(Logger.shouldLog(4))Logger.i("Creating downloader");
				final Context context = getApplicationContext();
	            downloader = new DownloaderImpl(context, clientPackage,
                        downloadProgressManager,
                        itemBundleProvider,
                        batteryMonitor,
                        settings,
                        serverSettings,
                        registry,
						eventRepository,
						assetManager);
	            // The fast-play manager, ad fetcher and content observer are all bound to the new
	            // downloader, and the item provider gets the new fast-play manager.
	            fastPlayManager = new FastPlayDownloadManager(downloader);
				itemBundleProvider.setFastPlayDownloadManager((FastPlayDownloadManager)fastPlayManager);
	            if(adsEnabled){
	            	adVideoFetcher = new AdVideoFetcher(downloader);
	            }
	            contentObserver = new ActionContentObserver(context, downloader, clientPackage, this);
	            // Initialization completes only after the registry has loaded. The callback then
	            // removes itself and swaps the unbound monitor observer for one bound to this
	            // downloader.
	            registry.addObserver(new IRegistryInstance.RegistryLoadedObserver()
	            {
					@Override
					public void registryLoaded() {
						try
						{
							downloader.InitializationComplete();
							registry.removeObserver(this);
				            if(null != serviceObserver)
				            {
				            	connectivityMonitor.removeObserver(serviceObserver);
				            	batteryMonitor.removeObserver(serviceObserver);
				            	wifiMonitor.removeObserver(serviceObserver);
								ExternalStorageInfo.INSTANCE.removeObserver(serviceObserver);
				            }
				            serviceObserver = new ServiceObserver(context, downloader);
							connectivityMonitor.addObserver(serviceObserver);
							batteryMonitor.addObserver(serviceObserver);
							wifiMonitor.addObserver(serviceObserver);
							ExternalStorageInfo.INSTANCE.addObserver(serviceObserver);
						}
						catch(Exception e){}
					}	            	
	            });
	            // The content observer is registered before the permit is released, so a
	            // concurrent release cannot interleave with setup.
	            contentObserver.registerObservers();
	            downloaderSemaphore.release();
	        }
			else
			{
				downloaderSemaphore.release();
				if(Logger.shouldLog(4))Logger.i("Not creating downloader - already exists");
				return false;
			}
		}
		else
		{
			if(Logger.shouldLog(Log.DEBUG))Logger.i("Not creating downloader, lock unavailable");
		}
		return true;
	}

	/**
	 * Reads a bitmask from the extras. Bit 4 restarts the quota timer. Bits 1, 2, 8, 0x10, 0x100,
	 * 0x200, 0x1000 and 0x8000 interrupt an existing downloader. Bits 0x400, 0x800 and 0x2000 push
	 * headers and timeouts. Bit 0x200000 rebuilds the downloader. Null options throw, and
	 * ApiReceiverHandler logs the exception.
	 */
	private void handleSettingChange(Bundle options)
	{
		String clientPackage = options.getString("com.briridor.virtuososdk.client.pckg");
		int flags = options.getInt("flags");
		if((flags & 4)>0)
		{
			clientResetCellQuotaStart(clientPackage);
		}
		// Every downloader action below requires an existing downloader; the quota reset above
		// does not.
		final boolean binterrupt = (null!=downloader);

		
		if(binterrupt && 
				(((flags & 2)>0)||
				((flags & 1)>0)||
				((flags & 8)>0)||
				((flags & 0x10)>0) ||
				((flags & 0x8000)>0) ||
				((flags & 0x1000)>0) ||
				((flags & 0x100)>0) ||
				((flags & 0x200)>0)))
		{
			if (Logger.shouldLog(Log.DEBUG)) Logger.d("doInterruptOnSettingChange");
	        // 0x10 goes only to BatterySettingChanged; for flags 0x12 SettingChange is therefore
	        // not called even though bit 2 is set.
	        if ((flags & 0x10)>0) 
	        {
	        	downloader.BatterySettingChanged();
	        }
			else 
			{
				downloader.SettingChange(flags);
			}
		}
		
		if(binterrupt)
		{
			if(((flags & 0x400)>0) 
					|| ((flags & 0x2000)>0)
					|| ((flags & 0x800)>0))
			{
				downloader.setClientConfiguration(settings.getGlobalRequestHeaders(), settings.getHTTPConnectionTimeout(), settings.getHTTPSocketTimeout());
			}
			// rebuild the downloader once the current one has been cleaned up
			if((flags & 0x200000)>0)
			{
				// Waits up to 500 ms for the permit but rebuilds whether or not it was obtained;
				// it is released only if it was acquired, once cleanup completes.
				boolean acquired = false;
				try {
					acquired = downloaderSemaphore.tryAcquire(500, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					
				}
				final boolean releaseSemaphore = acquired;
				downloader.cleanup(new IDownloaderCleanupObserver() {
					
					@Override
					public void cleanupComplete() {
						final Context context = getApplicationContext();
						try
						{
				            // The old observers are detached before the new downloader is built,
				            // and a new ServiceObserver bound to the new downloader is attached.
				            connectivityMonitor.removeObserver(serviceObserver);
			            	batteryMonitor.removeObserver(serviceObserver);
			            	wifiMonitor.removeObserver(serviceObserver);
							ExternalStorageInfo.INSTANCE.removeObserver(serviceObserver);
			            	if(null!=adVideoFetcher){
			            		adVideoFetcher.cleanup();
			            	}
                            downloader = new DownloaderImpl(context, clientPackage,
                                    downloadProgressManager,
                                    itemBundleProvider,
                                    batteryMonitor,
                                    settings,
                                    serverSettings,
                                    registry,
									eventRepository,
									assetManager);
                            fastPlayManager = new FastPlayDownloadManager(downloader);
			        		itemBundleProvider.setFastPlayDownloadManager((FastPlayDownloadManager)fastPlayManager);
				            serviceObserver = new ServiceObserver(context, downloader);
							connectivityMonitor.addObserver(serviceObserver);
							batteryMonitor.addObserver(serviceObserver);
							wifiMonitor.addObserver(serviceObserver);
							ExternalStorageInfo.INSTANCE.addObserver(serviceObserver);
				            downloader.InitializationComplete();
							// Clears the dispatcher and pending rechecks; registerReceivers fills
							// the dispatcher again right after the content observer is replaced.
							clearPendingState();
						    unregisterContentObserver();
						    contentObserver = new ActionContentObserver(
								context,
								downloader,
								clientPackage,
								VirtuosoService.this);
				            registerReceivers();
				            contentObserver.registerObservers();
				            if(adsEnabled){
					            adVideoFetcher = new AdVideoFetcher(downloader);
			            	}
						}
						catch(NullPointerException e)
						{
							/*
							 * could get here if the download is restarted during release
							 */
							if(Logger.shouldLog(Log.DEBUG))Logger.d("download restart occurred during service release, resulted in npe");
						}
						if(releaseSemaphore)
						{
							downloaderSemaphore.release();
						}
					}
				});
			}
		}
	}
	


	/**
	 * Builds an Intent from the action and extras and lets the provider decide whether to refresh.
	 * A new notification replaces the provider one, and a null result makes pushes fall back to
	 * the startup notice. Anything the provider throws is logged, and the notification is pushed
	 * either way.
	 */
	@Override	
	public void updateForegroundNotification(String action, Bundle bundle, IAsset item) {
		
		if(foregroundProvider != null) {
			try
			{
				Context context = CommonUtil.getApplicationContext();
				Intent intent = new Intent();
				intent.setAction(action);
				if(bundle != null) {
					intent.putExtras(bundle);
				}
				if(foregroundProvider.shouldUpdateForegroundServiceNotificationOnIntent(context, intent))
				{
					foregroundNotification = foregroundProvider.getForegroundServiceNotification(CommonUtil.getApplicationContext(), item, intent);
					if(foregroundNotification == null) {
						Logger.w("service foreground notice is null, falling back to startup notice");
					}
				}
			}
			catch(Throwable t)
			{
				Logger.w("Exception caught in generating service foreground notification " + t.getMessage());
			}
		}
        pushForegroundNotification();
	}
	private void pushForegroundNotification()
	{
		try
		{
			Notification notification = (null != foregroundNotification)?foregroundNotification:foregroundNotice;
			NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Posts only while a background request is in flight or a foreground entry exists, and
			// only when some notification is available.
			if(null != notifier && null != notification && (null != serviceResultFuture || activeForegroundCount.get() > 0))
	        {
	        	if (Logger.shouldLog(Log.DEBUG))Logger.d(("Updating notification in service"));
				// Until a provider is found the id is unset (-1); the notice is the foreground one, 101.
				int id = foregroundNotificationId.get();
				// Id 101 is used until a provider id is recorded.
				notifier.notify(id < 0 ? Common.FOREGROUND_SERVICE_NOTIFICATION_ID : id, notification);
	        }
		} 
		catch (Exception e)
		{
			Logger.e(("Failed to update the foreground notification in the Download service. " +
	                "Please check your notification is valid!"));
		}
	}

	/**
	 * Observer callback that refreshes the cached storage figures.
	 */
	@Override
	public void updateStorage() {
		storageInfo.update();
	}

	/**
	 * Bits 0x10, 0x20, 0x40, 0x80, 0x200 and 0x800000 forward the whole flag set to the
	 * downloader; a NullPointerException from a downloader released meanwhile is ignored.
	 */
	private void handleBackplaneUpdate(Bundle options) 
	{
		int flags = options.getInt("flags");
		if(null != downloader && (((flags & 0x20)>0)||
				((flags & 0x10)>0)||
                ((flags & 0x40)>0)||
                ((flags & 0x80)>0)||
                ((flags & 0x200)>0) ||
                ((flags & 0x800000)>0)))
		{
			try 
			{
				downloader.SettingChange(flags);
			} 
			catch(NullPointerException e)
			{
				
			}
		}
	}

	/**
	 * Called once the stored user id loads after doStartup registered this observer. It
	 * authenticates when an id exists, using the flag doStartup kept, and clears the observer
	 * first so it runs once.
	 */
	@Override
	public void userIdLoaded()
	{
		String id = serverSettings.getUserId();
		Logger.d("In user loaded observer");
		if(null != id)
		{
			Logger.d("User set, registering from observer");
			serverSettings.setUserIdObserver(null);
			authenticate(downloadEnabledOnStart);
		}
	}

	/**
	 * Turns content-provider notifications into downloader calls on the service's main-looper
	 * handler, keyed on the last path segment. The downloader is fixed at construction, so the
	 * service replaces the observer whenever the downloader changes.
	 */
	static class ActionContentObserver extends ContentObserver 
	{
		private final Context context;
		private final IDownloader downloader;
		private final String authority;
		private final VirtuosoService service;
		
		public ActionContentObserver(Context context, IDownloader downloader, String authority, VirtuosoService service) 
		{
			super(service.handler);
			this.context = context;
			this.downloader = downloader;
			this.authority = authority;
			this.service = service;
		}
		
		/**
		 * Register this observer against the downloader content provider for changes to the 
		 * downloader flush / delete / pause row ids.
		 */
		void registerObservers()
		{
			// notifyForDescendants is true, so row URIs beneath these paths, such as a pause row
			// with an id, are delivered too.
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/downloads/flush"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/downloads/flush_complete"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/dq/removal"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/dq/pause"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/dq/cancelparse"), true, this);			
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/dq/remoteremoval"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/dq/switch"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/queue/queuedAssets"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/assets/fastplay"), true, this);
			// The ad download queue is watched only when ads are enabled.
			if(service.adsEnabled){
				context.getContentResolver().registerContentObserver(AdVideoCache.Columns.MEDIA_DOWNLOAD_QUEUE_URI(authority), true, this);				
			}
		}
		
		/**
		 * One call removes every registration made in registerObservers.
		 */
		void unregisterObservers()
		{
			context.getContentResolver().unregisterContentObserver(this);
		}
		
		@Override
		public void onChange(boolean selfChange)
		{
			// The older callback carries no URI; forwarding null makes it a no-op.
			this.onChange(selfChange, null);			
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			if(null == uri)
			{
				// nothing to handle without a uri
			}
			else
			{
				// A URI with an empty path is ignored.
				String tail = uri.getPath();
				if(!TextUtils.isEmpty(tail))
				{
					try
					{
						tail = uri.getLastPathSegment();
						if(Logger.shouldLog(Log.DEBUG))Logger.d("Service Action Observer handling: " + tail);
						if(tail.equals("flush"))
						{
							downloader.FlushBegin();
						} 
						else if(tail.equals("flush_complete"))
						{
							// The end of a flush also removes one foreground entry.
							downloader.FlushEnd();
							service.leaveForeground();
						} 
						else if(tail.equals("removal"))
						{
							downloader.ItemRemoved(false);
						}
						else if(tail.equals("remoteremoval"))
						{
							downloader.ItemRemoved(true);
						}
						else if(tail.equals("cancelparse"))
						{
							downloader.NewItem();
						}
						else if(tail.equals("switch"))
						{
							downloader.NewItem();
						}
						else if(tail.equals("queuedAssets"))
						{
							// 2 is the paused state
							if(downloader.state() == 2) 
							{
								downloader.NewItem();
							}
						}
						else if(tail.equals("fastplay"))
						{
							// Uses the service's current fast-play manager rather than this
							// observer's downloader.
							service.fastPlayManager.newItem();
						}
						else if(tail.equals("next"))
						{
							service.adVideoFetcher.update();
						}
						else
						{
							// Fallback for row URIs: when the second-to-last segment is "pause",
							// the last segment is parsed as an item id, so a path ending in
							// pause/17 pauses item 17; a non-numeric id is logged.
							List<String> segments = uri.getPathSegments();
							if(segments.size() > 1)
							{
								String v = segments.get(segments.size()-2);
								if(v.equals("pause"))
								{
									try
									{
										int id = Integer.parseInt(tail);
										downloader.PauseItem(id);
									}
									catch(Exception e)
									{
										Logger.w("Exception handing pause item in content observer");
									}
								}
							}
						}
					} 
					catch (NullPointerException e)
					{
						// ignored
					}
				}
			}
		}
	}
	
	/**
	 * Schedules a backplane sync now, retrying after a second if it could not be scheduled.
	 */
	void requestBackplaneSync(final boolean forceSync, final boolean force)
	{
		// Scheduling runs on a new thread. On failure a retry is posted to the main handler after
		// 1000 ms, and it calls this method again, so attempts repeat every second until
		// scheduling succeeds.
		Logger.dev("backplaneSync force: " + forceSync + " reminder: " + force);
		final Runnable syncRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if(!ScheduledRequestWorker.scheduleSyncNow(VirtuosoService.this.getApplicationContext(), forceSync, force, false)){
					handler.postDelayed(() -> requestBackplaneSync(forceSync, force), 1000L);
				}
			}	
		};
		new Thread(syncRunnable).start();
	}


	/**
	 * Starts a background download under foregroundLock. A new downloader gets latches for the
	 * fast-play check and, with ads, the ad fetch, and is then kicked. An existing one completes
	 * the request at once with 4 when foreground mode is available, else 5.
	 */
	ListenableFuture startDownloadRequest(int type) {
		synchronized (foregroundLock) {
			serviceResultFuture = LatchedServiceResultFuture.create();
			if(createDownloader()) {
				// The request type becomes the id recorded for notification updates.
				updateForegroundNotificationProvider(type);

				// check fastplay queue
				SettableFuture<Boolean> fastplayLatch = serviceResultFuture.createLatch();
				fastPlayManager.newItem(fastplayLatch);
				// also latch on the ad fetch if ads enabled
				if(adsEnabled) {
					SettableFuture<Boolean> adLatch = serviceResultFuture.createLatch();
					adVideoFetcher.update(adLatch);
				}
				downloader.NewItem();
			} else {
				serviceResultFuture.set(new DownloaderServiceClient.ServiceResult(foregroundAvailable.get() ? 4 : 5, "Download already created"));
			}

			// Runs on the single-thread executor when the request completes. A cancelled request,
			// or any result code other than 8, releases the downloader; code 8 (switch to
			// foreground) keeps it. The field is then cleared.
			serviceResultFuture.addListener(new Runnable() {
				@Override
				public void run() {
					try {
						if(serviceResultFuture != null) {
							if(serviceResultFuture.isCancelled()) {
								if(Logger.shouldLog(3)) Logger.d("Stopping downloader on future cancel");
								releaseDownloader();
							} else if(!serviceResultFuture.isDone() || ((DownloaderServiceClient.ServiceResult) serviceResultFuture.get()).code != 8) {
								releaseDownloader();
							}
						} else {
							releaseDownloader();
						}
						serviceResultFuture = null;
					} catch (Exception e) {
                        e.getMessage();
					}
				}
			}, executor);
		}
		return serviceResultFuture;
	}
	
	/**
	 * Only with foreground mode available: cancels the latches of a pending background request and
	 * completes it with code 8, so its listener keeps the downloader for foreground use.
	 */
	void switchToForegroundDownloader() 
	{
		Logger.i("Switching to foreground downloader");
		if(foregroundAvailable.get())
		{
			synchronized (foregroundLock) {
				if(serviceResultFuture != null && !serviceResultFuture.isCancelled() && !serviceResultFuture.isDone()) {
					serviceResultFuture.cancelLatches();
					serviceResultFuture.set(new DownloaderServiceClient.ServiceResult(8, "Switch to foreground"));
				}
			}
		}
	}

	/**
	 * Acts only when the notification is removed on pause and foregroundActive was true. It clears
	 * the flag, removes one entry and returns true even if other entries keep the foreground.
	 */
	boolean shouldLeaveForegroundOnPause() {
		if (Logger.shouldLog(Log.DEBUG)) {
			Logger.d("-leaveForegroundOnPause");
		}
		if(settings.getRemoveNotificationOnPause() && foregroundActive.compareAndSet(true, false)) {
			if(leaveForeground() && Logger.shouldLog(Log.DEBUG)) {
    			Logger.d("-leaveForegroundOnPause: stop foreground");    	    									
			}
			return true;
		}
		return false;
	}


	/**
	 * Runs on a new thread and deregisters the device given in the options, or this device when
	 * none is given.
	 */
	protected void requestDeregisterDevice(Bundle options) 
	{
		Parcelable p = (null != options)?options.getParcelable("backplane_device"):null;
		final Parcelable device = p;
		final Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Without a device, the request is for this device.
				String id = serverSettings.getDeviceId();
				if(null != device)
				{
					id = ((IDownloadDevice)device).id();
				}
				ServerComms.deregisterDevice(getApplicationContext(), id, VirtuosoContentBox.ClientMessageReceiver.class);
			}
		};
		new Thread(runnable).start();		
	}

	/**
	 * Helper to initiate a request for a device settings change and send it
	 * to the cloud.
	 * @param enabled whether this device should be enabled or not.
	 * @param options additional info
	 */
	protected void requestDeviceEnablementChange(final boolean enabled, final Bundle options) {
		final Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					String deviceId = null;
					if (null != options
							&& options.containsKey("backplane_device")) {
						deviceId = ((IDownloadDevice) options.getParcelable("backplane_device")).id();
					}
					// A missing or empty device id falls back to this device's id.
					deviceId = TextUtils.isEmpty(deviceId) ? serverSettings.getDeviceId() : deviceId;

					ArrayList<String> enableIds = new ArrayList<String>();
					ArrayList<String> disableIds = new ArrayList<String>();
					if (enabled) {
						enableIds.add(deviceId);
					} else {
						disableIds.add(deviceId);
					}
					// Request type 1 with a one-element enable or disable list.
					ServerComms.device(getApplicationContext(), null,
							new DownloadSettingsRequestInfo(enableIds, disableIds),
							1, VirtuosoContentBox.ClientMessageReceiver.class);

				}
			};
			new Thread(runnable).start();

	}

	/**
	 * Acts only when the options contain "nickname"; the request runs on a new thread with type 0
	 * and empty enable and disable lists.
	 */
	protected void requestNameChange(Bundle options) 
	{	
		if(null != options)
		{
			if(options.containsKey("nickname"))
			{
				final String newName = options.getString("nickname");
				final Parcelable device = options.getParcelable("backplane_device");
				final Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						// The value sent is the nickname; only when it is empty does the given
						// device's id, or else this device's id, take its place.
						String deviceId = newName;
						if (device != null)
						{
							IDownloadDevice bd = (IDownloadDevice) device;
							deviceId = TextUtils.isEmpty(deviceId) ? bd.id() : deviceId;
						}
						else
						{
							deviceId = TextUtils.isEmpty(deviceId) ? serverSettings.getDeviceId() : deviceId;
						}
						
						ServerComms.device(getApplicationContext(), deviceId, new DownloadSettingsRequestInfo(null, null), 0, VirtuosoContentBox.ClientMessageReceiver.class);
							
					}
				};
				new Thread(runnable).start();		
			}
		}
	}

	protected void requestExternalDeviceIdChange(Bundle options)
	{
		// Options must not be null; the new external id is stored and then a forced sync is
		// requested.
		serverSettings.setExternalDeviceId(options.getString("external_device_id"));
		requestBackplaneSync(true, false);
	}

	/**
	 * Extends the asset provider so each item request also settles the foreground state under
	 * foregroundLock. With no items left, the foreground is left or a background request completes
	 * with code 0. When downloads are allowed, the foreground is entered if possible; otherwise
	 * only a background request may proceed. When they are not allowed, the same exits as the
	 * no-items case apply.
	 */
	final class ItemBundleProvider extends DownloadAssetProvider
    {

        public ItemBundleProvider() 
		{
        	super(getApplicationContext(), assetManager, settings, registry, storageInfo);
        }

		@Override
		public Bundle getItemBundle() 
		{
            final Bundle itemBundle = super.getItemBundle();

            synchronized (foregroundLock) 
			{
                // Flag kept by the superclass; true when the bundle just returned is the last one.
                if(noMoreItemsAfterItemBundle)
				{
                    if(foregroundActive.get())
					{
                        if(Logger.shouldLog(Log.DEBUG))Logger.d("-getItemBundle: in foreground check");
                        clearForegroundNotice();
                        // leave foreground service
                        if(foregroundActive.compareAndSet(true, false)) 
						{
                            if (activeForegroundCount.decrementAndGet() <= 0)
                            {
                                activeForegroundCount.compareAndSet(-1, 0);
                                stopForeground(true);
                                if(Logger.shouldLog(Log.DEBUG))Logger.d("-getItemBundle: stop foreground");
                            }
                            else if(Logger.shouldLog(Log.DEBUG))
                            {
                                Logger.d("-getItemBundle: not stopping foreground, activeForegroundCount: " + activeForegroundCount.get());
                            }
                        }
                    }
					else if(null != serviceResultFuture) {
						serviceResultFuture.set(new DownloaderServiceClient.ServiceResult(0, "Downloads complete"));
					} else if(!foregroundAvailable.get()) {
						Logger.w("No more items in item bundle was received when the service is not in foreground or background mode");
					}
				}
                else if(	serverSettings.getAuthenticationStatus() == 1 && 
						serverSettings.getDownloadEnabled()) 
				{

                    if(foregroundAvailable.get())
					{
                        // && binds tighter than ||: with remove-on-pause off the foreground is
                        // always entered, and with it on the downloader must exist and not be
                        // paused (state 2).
                        if (downloader != null && downloader.state() != 2 || !settings.getRemoveNotificationOnPause())
						{
                            if (foregroundActive.compareAndSet(false, true))
							{				    		
                                // requestAutoUnpause is false, so a time-limit refusal unwinds and
                                // the download is handed to WorkManager.
                                if (startForegroundService(false, false))
                                {
                                	if (Logger.shouldLog(Log.DEBUG)) Logger.d("-getItemBundle: start foreground");
                                }
								else
								{
									if (Logger.shouldLog(Log.DEBUG)) Logger.d("-getItemBundle: foreground unavailable, overriding to null bundle");
									foregroundActive.compareAndSet(true, false);
									(new WorkManagerTaskScheduler(true)).scheduleDownloadIfRequired();
									// A null bundle tells the downloader there is no item to take.
									return null;
								}

							}
						}
                    }
					else {
						if(serviceResultFuture != null) {
							if(Logger.shouldLog(3)) Logger.d("Background download starting downloader on item bundle");
						} else {
							Logger.w("Cancelling downloader being provided item bundle when the service is not in foreground or background mode");
							// Without foreground mode or a background request, the downloader is
							// denied the item.
							return null;
						}
					}
                }
				else
				{
                    // downloads are not available
                    if(foregroundActive.get())
					{
                        if(Logger.shouldLog(Log.DEBUG)) 
						{
                            Logger.d("-getItemBundle: download not available");
                        }
                        clearForegroundNotice();
                        // leave foreground service
                        if(foregroundActive.compareAndSet(true, false)) 
						{
                            if (activeForegroundCount.decrementAndGet() <= 0)
                            {
                                activeForegroundCount.compareAndSet(-1, 0);
                                stopForeground(true);
                                if(Logger.shouldLog(Log.DEBUG))Logger.d("-getItemBundle: stop foreground");
                            }
                            else if(Logger.shouldLog(Log.DEBUG))
                            {
                                Logger.d("-getItemBundle: not stopping foreground, activeForegroundCount: " + activeForegroundCount.get());
                            }
                        }
                    }
					else if(null != serviceResultFuture) {
						serviceResultFuture.set(new DownloaderServiceClient.ServiceResult(0, "Downloads disabled"));
					}
				}
            }
            return itemBundle;
        }
	}

    /**
     * Handles app-prefixed API broadcasts. The prefix and its dot are stripped, so with
     * clientPackage "com.app", "com.app.virtuoso.intent.action.SETTING_CHANGED" becomes
     * "virtuoso.intent.action.SETTING_CHANGED". Most actions add a temporary foreground entry that
     * finally removes again.
     */
    private final class ApiReceiverHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler
    {
        ApiReceiverHandler()
        {
            super(CommonUtil.getApplicationContext(), ServiceMessageReceiver.class);
        }

        @Override
        public void handleMessage(Context context, Intent intent) {
            VirtuosoService service = VirtuosoService.this;
            final String action = intent.getAction();
            // Actions without the package prefix end up in the else branch, which logs a null
            // action.
            if (action != null && action.startsWith(service.clientPackage))
            {
                final String localAction = action.substring(service.clientPackage.length() + 1);

                if (Logger.shouldLog(Log.DEBUG)) Logger.d("got action [" + localAction + "]");

                boolean didChangeForeground = false;

                // The five server-request actions run on their own threads or only store settings,
                // so they add no foreground entry.
                if (foregroundNotice != null
                        // should not force foreground on these
                        && !localAction.equals("virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST")
                        && !localAction.equals("virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST")
                        && !localAction.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST")
                        && !localAction.equals("virtuoso.intent.action.NAME_CHANGE_REQUEST")
                        && !localAction.equals("virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST"))
                {
                    if (startForegroundService(false, false) && Logger.shouldLog(Log.DEBUG))
                        Logger.d("+ApiReceiverHandler: start foreground");
                    // Marks that an entry was attempted, so the finally block pairs it with
                    // leaveForeground.
                    didChangeForeground = true;
                }

                try
                {
                    if (localAction.equals("virtuoso.intent.action.SETTING_CHANGED"))
                    {
                        final Bundle options = intent.getExtras();
                        handleSettingChange(options);
                    }
                    else if (localAction.equals("virtuoso.intent.action.BACKPLANE_UPDATED"))
                    {
                        final Bundle options = intent.getExtras();
                        handleBackplaneUpdate(options);
                    }
                    else if (localAction.equals("virtuoso.intent.action.ASSET_EXPIRED") ||
                            (localAction.equals("virtuoso.intent.action.ASSET_DELETED")))
                    {
                        final Bundle options = intent.getExtras();
                        handleFileDeletionComplete(options);
                    }
                    else if (localAction.equals("virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST"))
                    {
                        doUnregister();
                    }
                    else if (localAction.equals("virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST"))
                    {
                        final Bundle options = intent.getExtras();
                        // Without extras, startup runs without the downloader and with no user id.
                        boolean useDownloader = false;
                        String userId = null;
                        if(null != options)
                        {
                            useDownloader = options.getBoolean("download_enabled");
                            userId = options.getString("user");
                        }
                        doStartup(useDownloader, userId);
                    }
                    else if (localAction.equals("virtuoso.intent.action.NAME_CHANGE_REQUEST"))
                    {
                        final Bundle options = intent.getExtras();
                        requestNameChange(options);
                    }
                    else if (localAction.equals("virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST") ||
                            localAction.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST") )
                    {
						final Bundle options = intent.getExtras();
						requestDeviceEnablementChange(localAction.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST"), options);
					}
                    else if (localAction.equals("virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST"))
                    {
                        final Bundle options = intent.getExtras();
                        // device removal from account
                        requestDeregisterDevice(options);
                    }
                    else if(localAction.equals("virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE"))
                    {
                        IAsset group = (IAsset) intent.getParcelableExtra("virtuoso_file_group");
                        if(null != group && (null != downloader))
                        {
                            final Bundle options = intent.getExtras();
                            downloader.registerExternalSegmentDownload(group, options);
                        }
                    }
					else if(localAction.equals("virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST"))
					{
						requestExternalDeviceIdChange(intent.getExtras());
					}
					else if(localAction.equals("virtuoso.intent.action.DEVICE_UNREGISTRATION"))
					{
						// Clears all playlists, then deletes all assets.
						assetManager.getPlaylistManager().clearAll();
						assetManager.deleteAll(false, true);
					}
                    else
                    {
                        Logger.w("onReceive(): unknown action: " + localAction);
                    }
                }
                catch (Exception e)
                {
                    // A failure in any action is logged and does not stop the finally block.
                    Logger.w(("Exception caught in ApiReceiver: " + e.getMessage()));
                }
                finally
                {
                    if (didChangeForeground && leaveForeground() && Logger.shouldLog(Log.DEBUG))
                    {
                        Logger.d("-ApiReceiverHandler: stop foreground");
                    }
                }
            }
			else
			{
                Logger.e(("onReceive(): null action"));
            }
        }
    }

    /**
     * Handles unprefixed notification updates and prefixed manifest parse failures.
     */
    private final class ClientMessageHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler
    {

        public ClientMessageHandler()
        {
            super(CommonUtil.getApplicationContext(), ServiceMessageReceiver.class);
        }

        @Override
        public void handleMessage(Context context, Intent intent) {
            VirtuosoService service = VirtuosoService.this;
            final String action = intent.getAction();
            if (action == null) {
                Logger.e((" VirtuosoService-ClientMessageReceiver onReceive(): null action"));
                return;
            }

            if (Logger.shouldLog(Log.DEBUG)) Logger.d("VirtuosoService-ClientMessageReceiver got action [" + action + "]");

            if(action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE")) 
            {
                // replace the notification used by the foreground service
                Notification notice = VirtuosoForegroundServiceHandler.getNotificationExtra(intent);
                // A new notice goes to the provider for reuse. It replaces the startup notice only
                // if one already exists, and is pushed only while a foreground entry is active; a
                // changed channel id is only logged.
                if (notice != null) 
                {
                    if (foregroundProvider != null)
                    {
                        foregroundProvider.setExistingNotificationForReuse(notice);
                    }
                	if (foregroundNotice != null) 
                	{
                		if (notice.getChannelId() == null || foregroundNotice == null || !notice.getChannelId().equalsIgnoreCase(foregroundNotice.getChannelId())) 
                        {
                			if (Logger.shouldLog(Log.INFO)) Logger.i("ChannelId changed on notification from intent!");
                	    }
                		
						foregroundNotice = notice;
						if (Logger.shouldLog(2)) 
						{
							Logger.v("Copying new notification");
						}
						if (activeForegroundCount.get() > 0)
						{
							// only push the notice while a foreground service is active
							service.pushForegroundNotification();
						}
					}
                    
    	    	}
            }
            else if(action.endsWith(Common.Notifications.INTENT_NOTIFICATION_MANIFEST_PARSE_FAILED))
            {
                // an asset's manifest failed to parse: the app's notification tells of it
                service.updateForegroundNotification(action, intent.getExtras(), null);
            }
            else
            {
                Logger.w("onReceive(): unknown action: " + action);
            }
        }
    }

	/**
	 * Manifest-declared receiver that forwards every broadcast to the shared dispatcher together
	 * with goAsync's PendingResult, so handling can finish after onReceive returns.
	 */
	public static final class ServiceMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
            if(Logger.shouldLog(Log.VERBOSE)) {
				Logger.v("received message, handler is null = %s", broadcastHandler == null);
			}
            broadcastHandler.onReceive(context, intent, goAsync());
		}
	}

	/**
	 * Drops only the provider notification; later pushes fall back to the startup notice.
	 */
	void clearForegroundNotice() {
		foregroundNotification = null;
	}
}
