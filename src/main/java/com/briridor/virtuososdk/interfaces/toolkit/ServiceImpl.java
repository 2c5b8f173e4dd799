/*
 * Wraps a binding to VirtuosoService and forwards throughput, status and pause/resume requests
 * over the IVirtuosoService binder interface. bind() asks the application context to bind with
 * BIND_AUTO_CREATE, and the ServiceConnection callbacks later fill or clear mService, update
 * mBound and notify the optional observer. Each remote call turns a RemoteException, or the
 * NullPointerException raised while mService is still null, into a ServiceException. Callers
 * therefore need bind() to succeed and the connection to arrive before any call works. unbind()
 * releases a binding only if a bind() request was accepted.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoService;

/*package*/ class ServiceImpl implements IService {

	/**
	 * Application context taken from the constructor argument; both bindService and unbindService
	 * use it, so the same context always pairs the two calls.
	 */
	private final Context mContext;
	protected IVirtuosoService mService = null;
	/**
	 * Set to true as soon as bindService accepts the request, before onServiceConnected runs. It
	 * can therefore be true while mService is still null.
	 */
	private boolean mBound;
	/**
	 * Sticky record that some bind() call was accepted, so unbind() calls unbindService only when
	 * a binding is registered. The |= keeps it true even if a later bind attempt fails.
	 */
	private boolean mBindRequested;
	private IConnectionObserver mObserver;

	/*package*/ ServiceImpl(Context context)
	{
		// Fails fast, since the application context is needed for every later bind and unbind.
		if(context == null)
			throw new IllegalArgumentException("Context is invalid");
		mContext = context.getApplicationContext();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection(){

		public void onServiceConnected(ComponentName className, IBinder service) {
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("Service Connected: "+className.getClassName()); }
			// Connections from any component other than VirtuosoService are ignored and leave
			// mService and mBound untouched.
			if (VirtuosoService.class.getName().equals(className.getClassName()))
			{
				mService = IVirtuosoService.Stub.asInterface(service);
				if(mService == null)
				{
					Logger.e("service null");
				}
				else
				{
					mBound = true;
					if(mObserver != null)
						mObserver.connected();
				}
			}

		}

		// Leaves mBindRequested set, so a later unbind() still releases the registered binding
		// even after the service dropped.
		public void onServiceDisconnected(ComponentName className)
		{
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("Service Disconnected: "+className.getClassName()); }
			mService = null;
			mBound = false;
			if(mObserver != null)
				mObserver.disconnected();
		}

	};

	@Override
	public synchronized boolean bind()
	{
		// Requests a new binding when either flag shows no live connection. For example, after
		// onServiceDisconnected has cleared both, calling bind() again issues a fresh bindService.
		if(!mBound || mService == null)
		{
			Intent i = new Intent(mContext, com.briridor.virtuososdk.service.VirtuosoService.class);
			i.setAction(Common.START_VIRTUOSO_SERVICE);
			// The result records whether the request was accepted, not whether the service is
			// connected yet.
			mBound = mContext.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
			mBindRequested |= mBound;
		}
		return mBound;


	}

	@Override
	public double getCurrentThroughput() throws ServiceException {
		// A null mService, meaning the connection has not arrived or was lost, surfaces here as a
		// NullPointerException and is reported as "Service is not connected".
		try {
			return mService.getCurrentThroughput();
		} catch (RemoteException e) {
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("RPC failure on requesting throughput", e); }
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e){
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("Service null while requesting throughput"); }
			throw new ServiceException("Service is not connected", e);
		}
	}

	@Override
	public double getOverallThroughput() throws ServiceException {

		try {
			return mService.getOverallThroughput();
		} catch (RemoteException e) {
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("RPC failure on requesting throughput", e); }
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e){
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("Service null while requesting throughput"); }
			throw new ServiceException("Service is not connected", e);
		}
	}

	@Override
	public int getStatus() throws ServiceException {

		synchronized(this)
		{
			try {
				// Returns status 1 without a remote call when no binding is registered. If mBound
				// is true but the connection has not arrived, mService.state() throws, and the
				// call is reported as not connected.
				if(!mBound)
					return 1;
				else
					return mService.state();
			} catch (RemoteException e) {
				if (Logger.shouldLog(Log.DEBUG)) { Logger.d("RPC failure on requesting status", e); }
				throw new ServiceException(e.getMessage(), e);
			}
			catch (NullPointerException e){
				if (Logger.shouldLog(Log.DEBUG)) { Logger.d("Service null while requesting status"); }
				throw new ServiceException("Service is not connected", e);
			}
		}
	}

	@Override
	public double getWindowedThroughput() throws ServiceException {
		try {
			return mService.getWindowedThroughput();
		} catch (RemoteException e) {
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("RPC failure on requesting throughput", e); }
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e){
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("Service null while requesting throughput"); }
			throw new ServiceException("Service is not connected", e);
		}
	}

	@Override
	public boolean isBound() {
		return mBound;
	}

	@Override
	public void pauseDownloads() throws ServiceException {
		try {
			mService.pauseDownloads();
		} catch (RemoteException e) {
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("RPC failure on requesting pauseDownloads", e); }
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e){
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("Service null while requesting pauseDownloads"); }
			throw new ServiceException("Service is not connected", e);
		}
	}

	@Override
	public void resumeDownloads() throws ServiceException {
		try {
			mService.resumeDownloads();
		} catch (RemoteException e) {
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("RPC failure on requesting resumeDownloads", e); }
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException e){
			if (Logger.shouldLog(Log.DEBUG)) { Logger.d("Service null while requesting resumeDownloads"); }
			throw new ServiceException("Service is not connected", e);
		}
	}

	@Override
	public void setConnectionObserver(IConnectionObserver obs)
	{
		// An observer set after onServiceConnected has already run gets no connected() call for
		// that connection.
		mObserver=obs;
	}
	
	@Override
	public synchronized void unbind()
	{
		// Does nothing unless bind() has registered a binding that is still held.
		if(mBindRequested)
		{
			// The flag is cleared before unbindService, so a repeated unbind() does nothing.
			mBindRequested = false;
			mContext.unbindService(mServiceConnection);
			mService = null;
			mBound = false;
		}
	}
}
