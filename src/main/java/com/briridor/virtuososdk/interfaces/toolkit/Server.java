package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.common.CommonFunctions;
import com.briridor.common.comms.ServerComms;
import com.briridor.common.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IDownloadDevice;
import com.briridor.virtuososdk.client.IServer;
import com.briridor.virtuososdk.client.IServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.service.VirtuosoService;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Implementation of the {@link IServer} interface
 */
public class Server implements IServer
{
	private final Context mContext;
	private final String mAuthority;
	private final IInternalServerSettings mServerSettings;

	// error message strings for exceptions
	private static final String EXCEPTION_MSG_INVALID_KEYS = "invalid application keys";
	private static final String EXCEPTION_MSG_NO_URL = "no backplane url";
	private static final String EXCEPTION_MSG_VALIDATION_NO_URL = EXCEPTION_MSG_NO_URL + " - called startup method?";
	private static final String EXCEPTION_MSG_VALIDATION_INVALID_KEYS = EXCEPTION_MSG_INVALID_KEYS + " - called startup method?";
	private static final String EXCEPTION_MSG_VALIDATION_NOT_REGISTERED = "Not registered" + " - called startup method?";

	/**
	 * Constructor
	 */
	@Inject
	public Server(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority, IInternalServerSettings settings)
	{
		mContext = context;
		mAuthority = authority;
		mServerSettings = settings;
	}

	/**
	 * Checks some settings to ensure client is correctly configured, otherwise an exception is thrown
	 */
	private void validate() throws BackplaneException
	{
		// Any status below 1 counts as not registered.
		if (mServerSettings.getAuthenticationStatus() < 1)
			throw new BackplaneException(EXCEPTION_MSG_VALIDATION_NOT_REGISTERED);
		
		// With a license key, the backplane URL and key-pair checks below are skipped.
		boolean licenseKey = CommonFunctions.usingLicenseKey();

		String backplane = CommonUtil.getBackplaneUrl();
		if ((backplane == null || backplane.isEmpty()) && !licenseKey)
			throw new BackplaneException(EXCEPTION_MSG_VALIDATION_NO_URL);
			
		if ((TextUtils.isEmpty(mServerSettings.getPrivateKey()) || TextUtils.isEmpty(mServerSettings.getPublicKey())) && !licenseKey)
			throw new BackplaneException(EXCEPTION_MSG_VALIDATION_INVALID_KEYS);
	}

	/**
	 * Requests the VirtuosoService to start up the backplane connection, optionally enabling VirtuosoSDK Download capabilities.
	 */
	public void startup(boolean enableDownload)
			throws BackplaneException
	{
		// Unlike validate(), this does not require a registered status. It reports the plain
		// messages without the startup hint.
		boolean licenseKey = CommonFunctions.usingLicenseKey();

		String backplane = CommonUtil.getBackplaneUrl();
		if ((backplane == null || backplane.isEmpty()) && !licenseKey)
			throw new BackplaneException(EXCEPTION_MSG_NO_URL);
			
		if ((TextUtils.isEmpty(mServerSettings.getPrivateKey()) || TextUtils.isEmpty(mServerSettings.getPublicKey())) && !licenseKey)
			throw new BackplaneException(EXCEPTION_MSG_INVALID_KEYS);
		Bundle b = new Bundle();
		b.putBoolean("download_enabled",enableDownload);
		b.putString("user", mServerSettings.getUserId());

		// The action is prefixed with the app authority. For example, authority "my.app" gives
		// "my.app.virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST".
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + ".virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST", b, VirtuosoService.ServiceMessageReceiver.class);
	}
	
	/** Deprecated: a forced sync is no longer performed; this only logs a warning. */
	@Override
	@Deprecated
	public void sync() throws BackplaneException
	{
		Logger.w("Forced Sync is deprecated and no longer operational.");
		
	}
	
	/**
	 * Changes the download enablement on a given {@link IDownloadDevice}.
	 * 
	 * @param enableDownload Boolean flag indicating whether the download capabilities is on or not.
	 * @param device The device to apply the download enablement change to, or null for the current device.
	 */
	@Override
	public void changeDownloadEnablement(boolean enableDownload, IDownloadDevice device) throws BackplaneException
	{
		// Throws before anything is broadcast if the client is unregistered or misconfigured.
		validate();
		Bundle b = new Bundle();
		// With no device parcel, the request applies to the current device.
		if (device != null)
			b.putParcelable("backplane_device", device);
		// This will be handled by the VirtuosoService.
		String action = enableDownload ? "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST" : "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST";
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + action, b, VirtuosoService.ServiceMessageReceiver.class);
	}
	
	/**
	 * Changes the download enablement on the current {@link IDownloadDevice}.
	 *
	 * @param enableDownload Boolean flag indicating whether the download capabilities is on or not.
	 */
	@Override
	public void changeDownloadEnablement(boolean enableDownload) throws BackplaneException
	{
		// A null device selects the current device.
		changeDownloadEnablement(enableDownload, null);		
	}
	
	/**
	 * Changes the nickname of the given {@link IDownloadDevice}.<BR/>
	 *
	 * @param nickname New nick name to assign to the {@link IDownloadDevice}.
	 * @param device The {@link IDownloadDevice} to change the name of, or null for the current device.
	 */
	@Override
	public void changeNickname(String nickname, IDownloadDevice device) throws BackplaneException
	{	
		validate();
		Bundle b = new Bundle();
		b.putString("nickname", nickname);
		if (device != null)
			b.putParcelable("backplane_device", device);
		// This will be handled by the VirtuosoService.
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + ".virtuoso.intent.action.NAME_CHANGE_REQUEST", b, VirtuosoService.ServiceMessageReceiver.class);
	}
	
	/**
	 * Changes the nickname of the current {@link IDownloadDevice}.<BR/>
	 *
	 * @param nickname New nick name to assign to the {@link IDownloadDevice}.
	 */
	@Override
	public void changeNickname(String nickname) throws BackplaneException
	{
		changeNickname(nickname, null);
	}
	
	/**
	 * Update an external device id.
	 * @param externalDeviceId  An externally allocated and tracked device id.
	 */
	@Override
	public void changeExternalDeviceId(String externalDeviceId) throws BackplaneException
	{
		validate();
		Bundle b = new Bundle();
		b.putString("external_device_id", externalDeviceId);
		// This will be handled by the VirtuosoService.
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + ".virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST", b, VirtuosoService.ServiceMessageReceiver.class);
	}
	
	/**
	 * Unregisters the current {@link IDownloadDevice}.
	 */
	@Override
	public void unregister() throws BackplaneException 
	{
		// Fire a request notification to the Virtuoso Service to unregister.
		validate();
		// This request carries no extras; the current device is implied.
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + ".virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST", VirtuosoService.ServiceMessageReceiver.class);
	}
	
	/**
	 * Unregisters a {@link IDownloadDevice} from the server.
	 */
	@Override
	public void unregisterDevice(IDownloadDevice device) throws BackplaneException 
	{
		// You can't deregister the current device.
		validate();
		// device must be non-null, since isCurrentDevice is called on it without a check. The
		// current device is rejected here.
		if (device.isCurrentDevice())
			throw new BackplaneException("To unregister current device use the unregister() api");
		
		Bundle b = new Bundle();
		b.putParcelable("backplane_device", device);
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + ".virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST", b, VirtuosoService.ServiceMessageReceiver.class);
	}	
	
	/**
	 * Return the authentication status of the device as held by the server settings.
	 */
	@Override
	public int getAuthenticationStatus() {
		return mServerSettings.getAuthenticationStatus();
	}
	
	/**
	* Get the last authentication event time stamp as held by the server settings.
	* 
	* @return Authentication date
	*/
	@Override
	public long getLastAuthentication() {
		return mServerSettings.getLastAuthentication();
	}

	/**
	 * Retrieve the associated <code>IServerSettings</code> object
	 * 
	 * @return The <code>IServerSettings</code> object.
	 */
	@Override
	public IServerSettings getSettings() {
		return mServerSettings;
	}

	/**
	 * Fetches the list of devices registered on the server on a background thread and
	 * returns it via the callback declared in IServerDevicesObserver. If the fetch fails
	 * an empty list is reported.
	 */
	@Override
	public void getDevices(final IServerDevicesObserver devicesObserver) throws BackplaneException
	{
		// Validation runs on the caller's thread, so a BackplaneException is thrown before any
		// worker thread starts.
		validate();
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				
				IDownloadDevice[] devices = null;
				
				try {
					// Any failure of the fetch is only logged; the observer then receives an empty
					// array instead.
					devices = ServerComms.devices(mContext);
				} catch (Exception ex) {
					Logger.e(Server.class.getName(), "caught exception retrieving device listing", ex);
				}

				try {
					// With a null observer the fetch still runs, but its result is discarded.
					if (devicesObserver != null) {
						if (devices == null)
							devices = new IDownloadDevice[0];
						devicesObserver.serverDevicesComplete(devices);
					}
				} catch(Throwable t1)   {
					Logger.e(Server.class.getName(), "caught exception reporting device listing", t1);
				}
			}
		};
		
		// Each call starts its own new thread; calls are not queued or pooled.
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * For internal use, get the private interface to the server settings object. 
	 */
	IInternalServerSettings serverSettings()
	{
		return mServerSettings;
	}
}
