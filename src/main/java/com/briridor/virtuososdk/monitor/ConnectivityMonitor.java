package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import com.briridor.common.utility.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Connectivity Monitor is used to maintain the current network connectivity information and
 * handle network connectivity change events.
 * <p>
 * If you register an observer it will be notified of changes to the connectivity state.
 */

@Singleton
public final class ConnectivityMonitor extends BroadcastReceiver implements IConnectivityMonitor {

	/**
	 * Raw list of IOnConnectivityChangeObserver; every access is synchronized on this monitor
	 * except in finalize.
	 */
	private List observers = null;
	private Context appContext;
	/**
	 * Constructor - creates an empty list of observers to be notified
	 */
	@Inject
	public ConnectivityMonitor(@Named("ApplicationContext") Context context)
	{
		observers = new ArrayList();
		appContext = context;
	}

	@SuppressWarnings("unchecked")
	private synchronized void notifyConnectivityChange(INetworkInfo connectivityInfo, boolean noConnectivity)
	{
		// Runs while holding the monitor lock, so add and remove wait until every observer has
		// been called.
		Iterator iter = observers.iterator();
		while (iter.hasNext())
		{
			IOnConnectivityChangeObserver tmp = (IOnConnectivityChangeObserver) iter.next();
			if (tmp != null)
			{
				tmp.onConnectivityChange(connectivityInfo, noConnectivity);
			}
		}
	}
	/**
	 * Returns a new wrapped INetworkInfo.
	 * Allows a call to determine the current connectivity at any time.
	 * @param ctx Context
	 * @return Wrapped Connectivity Information
	 */
	@Override
	public INetworkInfo getUpdatedNetworkInfo(Context ctx)
	{
		NetworkInfo tmp = null;
		ConnectivityManager connManager;
		// Always uses the application context; the ctx argument is ignored. Returns null if the
		// connectivity service is unavailable.
		connManager = (ConnectivityManager) this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null)
			return null;
		tmp = connManager.getActiveNetworkInfo();
		INetworkInfo ret = VirtuosoNetworkInfo.wrapNetworkInfo(tmp);
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void addObserver(IOnConnectivityChangeObserver obs)
	{
        // The broadcast receiver is registered only while the list is empty, so it is registered
        // once for the first observer.
        if (observers.isEmpty())
        {
            ContextCompat.registerReceiver(appContext, this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
		if (obs != null && !observers.contains(obs))
		{
			observers.add(obs);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		observers.clear();
		super.finalize();
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
		{
			// A missing extra is treated as connectivity being present.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			final INetworkInfo i = VirtuosoNetworkInfo.wrapNetworkInfo(networkInfo);
			if (Logger.shouldLog(3))
			{
				Logger.d("Monitor Connectivity " + i.getState().name() + " type: " + i.getType() + " connected: " + i.isConnected() + " available: "+ i.isAvailable());
			}
			// Observers run on a new thread so onReceive returns quickly; overlapping broadcasts
			// are serialized by the synchronized notify.
			Runnable r = new Runnable() {
			@Override
				public void run() {
					notifyConnectivityChange(i, noConnectivity);
				}
			};
			Thread t = new Thread(r);
			t.start();

		}
	}

	@Override
	public synchronized void release()
	{
		try {
			observers.clear();
			// Clears observers first so a pending notification finds nobody; unregister errors,
			// such as not being registered, are logged only.
			appContext.unregisterReceiver(this);
		} catch (Exception e) {
			Logger.i("Issue in releasing Connectivity monitor");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void removeObserver(IOnConnectivityChangeObserver obs)
	{
		observers.remove(obs);
        // Unregisters once the last observer leaves; a later addObserver registers again.
        if (observers.isEmpty())
        {
            try {
                appContext.unregisterReceiver(this);
            } catch (Exception e) {
                Logger.i("Issue in releasing Connectivity monitor");
            }
        }
	}
}
