/*
 * Runs a local HTTP proxy web server inside an Android service and hands its base URL to bound
 * clients. onStart and onStartCommand both go through handleStart, which starts a
 * ServerStartThread when localServer is null. That thread holds lock, binds a VirtuosoWebServer to
 * the local host address on the port saved in shared preferences, or on port 0 if that fails, and
 * passes the final port and address to localDispatcher. The binder's getServer polls the volatile
 * port, address and server fields until the thread has set them. onDestroy closes both servers.
 */
package com.briridor.virtuososdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.IBinder;
import android.util.Log;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.interfaces.IClientHTTPService;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.proxy.VirtuosoWebServer;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class VirtuosoClientHTTPService extends Service
{
	/*web server port number*/
    volatile int port = 0;
    /**
     * Set only by bindPublicInterface; it stays 0 unless the public bind succeeds.
     */
    private int publicPort = 0;

	/**
	 * Written by the start thread and read by binder threads in getServer, so it is volatile for
	 * visibility.
	 */
	volatile InetAddress localAddress = null;
	/**
	 * First IPv4 address found on an up, non-loopback, non-virtual interface; cleared to null if
	 * the interface scan throws.
	 */
	InetAddress publicAddress = null;
    
	Context context;
	VirtuosoProxyDispatcher localDispatcher;
	VirtuosoProxyDispatcher publicDispatcher;
	/**
	 * A non-null value tells handleStart and run that a start has already happened; run resets it
	 * to null when binding fails, so a later start can retry.
	 */
	private volatile VirtuosoWebServer localServer;
	private VirtuosoWebServer publicServer;
  
	private VirtuosoContextComponent contextComponent;

	/**
	 * HTTP server start can be lengthy, so use mutex when starting or reading values
	 */
	private final Object lock = new Object();

	/** Handle to the interface */
	private final IClientHTTPService.Stub binder = new IClientHTTPService.Stub()
	{
		// Called on a binder thread, possibly before the start thread has bound the server, so it
		// waits for the start thread first.
		@Override
		public String getServer()
		{
			// If local host not found, then wait a while for the start thread to bind the web server
			if (localServer == null || localAddress == null || port <= 0)
			{
				// At most 50 sleeps of 100 ms, so a caller blocks for about 5 seconds before
				// giving up.
				int tries = 0;
				while ((localServer == null || localAddress == null || port <= 0) && tries < 50)
				{
					if (Logger.shouldLog(Log.DEBUG))
					{
						Logger.d("WAITING FOR SERVICE THREAD TO START");
					}
					try
					{
						// An interrupt is ignored and still counts as one try, so the wait stays
						// bounded.
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
					}
					tries++;
				}
			}
            String returnHost = null;
			if (localAddress != null && port > 0) {
                returnHost = "http://" + localAddress.getHostAddress() + ":" + port + "/";
            }
            return returnHost;
		}
	};

    private class ServerStartThread extends Thread{

		/**
		 * Binds a second server for the same dispatcher type on an external IPv4 address, reusing
		 * the local port plus two when it can.
		 */
		private void bindPublicInterface() {
        	Exception ex = null;
			try {

				Enumeration<NetworkInterface> enumSitesNetworkInterface = NetworkInterface.getNetworkInterfaces();
				while (enumSitesNetworkInterface.hasMoreElements()) {
					NetworkInterface networkInterface = enumSitesNetworkInterface.nextElement();
					if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual()) {
						Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses();
						while (enumIpAddress.hasMoreElements()) {
							InetAddress inetAddress = enumIpAddress.nextElement();
							if (inetAddress instanceof Inet4Address) {
								publicAddress = inetAddress;
								// This break leaves only the address loop; the check below ends
								// the interface loop once an address is found.
								break;
							}
						}
					}
					if (publicAddress != null)
						break;
				}
				if (publicAddress != null) {
					publicServer = new VirtuosoWebServer();
					publicServer.setDispatcher(publicDispatcher);
					try {
						if (Logger.shouldLog(Log.DEBUG)) {
							Logger.d("Trying to bind on public");
						}
						try {
							// try port two higher than current web server.
							publicServer.start(publicAddress, port + 2);
						} catch (IOException e) {
							if (Logger.shouldLog(Log.DEBUG)) {
								Logger.d("Connection on public port " + (port + 2) + " failed, trying OS assigned");
							}
							// The failed server object is replaced, not restarted, before the
							// retry on port 0.
							publicServer = new VirtuosoWebServer();
							publicServer.setDispatcher(publicDispatcher);
							publicServer.start(publicAddress, 0);
						}
						// The port is read back from the server so that a port chosen on the port
						// 0 retry is what the dispatcher gets.
						publicPort = publicServer.getPort();
						publicDispatcher.setProxyPort(publicPort);
						publicDispatcher.setHostAddress(publicAddress);
						if (Logger.shouldLog(Log.DEBUG)) {
							Logger.d("port " + publicPort + " obtained on " + publicAddress.getHostAddress());
						}
						if (Logger.shouldLog(Log.DEBUG)) {
							Logger.d("Ready, Waiting for requests...");
						}
					} catch (IOException e) {
						ex = e;
					}
				}
			} catch (Exception e) {
				// Any failure while scanning interfaces leaves no public address, so nothing else
				// treats the public side as bound.
				publicAddress = null;
				ex = e;
			}
			if (ex != null) {
				Logger.e("Exception starting VirtuosoClientHttpService public interface: " + ex.toString());
			}
		}

        public void run()
		{
			
		// Serializes start threads; a second thread blocks here and then returns at the null check
		// once the first has set localServer.
		synchronized(lock)
		{
			/* block until server is started.  We must have only 1 thread here
			 * to meet the requirement of the service lifecycle.
			 */

			// If we are already running, just return
			if (localServer != null)
			{
				return;
			}

            // tag the network traffic of this thread
            TrafficStats.setThreadStatsTag(0xEE000002);

			// Start web server
			localServer = new VirtuosoWebServer();
			context = getApplicationContext();
            IOException ex = null;

            // The last bound port is kept in the "VirtuosoProxy" preferences so later starts try
            // to reuse it; saved_port is 0 on first run.
            SharedPreferences settings = context.getSharedPreferences("VirtuosoProxy", Context.MODE_PRIVATE);
            int saved_port = settings.getInt("port", 0);
			String authority = CommonUtil.getAuthority(context);

	    	 // Bind the dispatcher
	         localServer.setDispatcher(localDispatcher);
	
	         // Start the web server
             // default to bind localhost now
             try {
                 localAddress = InetAddress.getLocalHost();
             } catch (UnknownHostException e) {
                 try {
                     localAddress = InetAddress.getByAddress(new byte[]{127,0,0,1});
                 } catch (UnknownHostException e1) {
                     // With no address, binding is skipped, and getServer returns null after its
                     // wait.
                     localAddress = null;
                 }
             }
             if(localAddress != null) {
                 try {
                     if (Logger.shouldLog(Log.DEBUG))
                     {
                         Logger.d("Trying to bind");
                     }
                     try
                     {
                         // With saved_port 0 this first attempt already asks for any free port.
                         localServer.start(localAddress, saved_port);
                     }
                     catch(IOException e)
                     {
                         if (Logger.shouldLog(Log.DEBUG))
                         {
                             Logger.d("Connection on port " + saved_port + " failed, trying OS assigned");
                         }
                         // A fresh server object with the same dispatcher is used for the retry,
                         // as the failed one is discarded.
                         localServer = new VirtuosoWebServer();
                         localServer.setDispatcher(localDispatcher);
                         localServer.start(localAddress, 0);
                     }
                     // Taken from the server after start, so an OS-chosen port is recorded, not
                     // the 0 that was requested.
                     port = localServer.getPort();
                     localDispatcher.setProxyPort(port);
                     localDispatcher.setHostAddress(localAddress);
                     if (Logger.shouldLog(Log.DEBUG))
                     {
                         Logger.d("port " + port + " obtained on " + localAddress.getHostAddress());
                     }
                     // Saves only when the port changed, avoiding a preferences write on every
                     // restart.
                     if(saved_port != port) {
                         settings.edit().putInt("port",port).apply();
                     }
                     // Broadcasts only when a real earlier port was replaced; for example saved
                     // 8080 and bound 8091 sends PROXY_PORT_UPDATE, while a first run with saved 0
                     // does not.
                     if(saved_port != 0 && saved_port != port) {
                         if (Logger.shouldLog(Log.DEBUG)) {
                             Logger.d("Sending broadcast for changed port");
                         }
                         com.briridor.common.utility.CommonUtil.Broadcasts.sendBroadcast(authority+ ".PROXY_PORT_UPDATE", VirtuosoContentBox.ClientMessageReceiver.class);
                     }
                     if (Logger.shouldLog(Log.DEBUG))
                     {
                         Logger.d("Ready, Waiting for requests...");
                     }
                 } catch (IOException e) {
                     ex = e;
                     // Resetting to null lets a later handleStart launch a new start thread.
                     localServer = null;
                 }
             }
	         if (ex != null)
	         {
	             Logger.e("Exception starting VirtuosoClientHttpService: " + ex.toString());
	         }

		    // Debug app only - bind an extra interface to a public ip on port two higher than the normal one.
		    if (authority.startsWith("com.briridor.harness")) {
		    	// Runs after the local bind because it uses port; for example local port 8080
		    	// makes the public server try 8082 first.
		    	bindPublicInterface();
			}
		}
	  }
    }

	/**
	 * Main interface for starting the service
	 */
	private void handleStart(Intent oIntent)
	{
		if (Logger.shouldLog(Log.DEBUG))
		{
			Logger.d("onStart(): Entering the onStart method");
		}

		// Start webserver if not already running
		if (localServer == null)
		{
            // initializeSDK runs before the thread starts; IllegalThreadStateException from start
            // is logged rather than thrown.
            try {
            	CommonUtil.initializeSDK(getApplicationContext());
            	new ServerStartThread().start();
            }
            catch(IllegalThreadStateException e) {
                Logger.e("Exception starting http service start thread");            	
            }
		}
	}
	
	/**************************************************************
	 ***Service Control Methods
	 *************************************************************/
	/**
	 * Return the current port we are listening on
	 * @return the port or 0 if we are not listening yet
	 */
	public int getPort()
	{
		// Returns 0 until the start thread has bound the local server.
		return port;
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		if (Logger.shouldLog(Log.VERBOSE))
		{
			Logger.v("Entering the onCreate method");
		}

        if(CommonUtil.getApplicationContext() == null) {
            CommonUtil.setApplicationContext(this.getApplicationContext());
        }

		// Inject dependencies
		contextComponent = CommonUtil.getDIContextComponent();
		contextComponent.inject(this);
	}

	@Override
	public void onDestroy()
	{
		if (Logger.shouldLog(Log.DEBUG))
		{
			Logger.d("Entering the onDestroy method");
		}

		// The dispatcher event is sent before the servers close.
		localDispatcher.sendFastPlayInitiatedEvent();
		if (localServer != null)
		{
			try
			{
				localServer.close();
			}
			catch(IOException e)
			{
				//ignore
			}
		}
		if (publicServer != null) {
			try {
				publicServer.close();
			} catch (IOException e) {
				//ignore
			}
		}
		super.onDestroy();
	}
	
    @Override
    public void onLowMemory()
    {
    	Logger.w("Service: OnLowMemory()");
        super.onLowMemory();
    }
	
	@Override
	public void onRebind(Intent intent)
	{
		if (Logger.shouldLog(Log.DEBUG))
		{
			Logger.d("onRebind");
		}
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		handleStart(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		handleStart(intent);
		// START_STICKY asks Android to recreate the service after it is killed, which runs
		// handleStart again.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning false means Android will not call onRebind for later binds.
		return false;
	}
}
