/*
 * Starts and binds the client HTTP proxy service, and once it connects, fetches the server address
 * on a separate thread and stores it with CommonUtil.setProxy. A disconnect or a dead binding
 * clears that stored proxy. The three fields are shared by checkService, release, the connection
 * callbacks and the worker thread, so checkService can be called repeatedly and rebinds whenever
 * the state shows no usable proxy.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.briridor.common.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.interfaces.IClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;

/**
 * Binds to the client HTTP proxy service and publishes the proxy address once connected.
 */
class HttpProxyServiceImpl {

    private IClientHTTPService mService = null;
    private boolean mBound;
    /**
     * Set only by a successful bindService and cleared only by release, so release still unbinds
     * after a disconnect callback has already reset mBound.
     */
    private boolean mRegistered;

    synchronized void checkService(Context context) {

        // Any one missing piece triggers a new start-and-bind; for example, after
        // onServiceDisconnected clears the proxy and mBound, the next call binds again.
        if(TextUtils.isEmpty(CommonUtil.getProxy()) || !mBound || mService == null) {
            try {
                //Connect to the service that will host the http proxy
                Intent service = new Intent(context, VirtuosoClientHTTPService.class);
                service.setAction("virtuoso.intent.action.START_VIRTUOSO_CLIENT_HTTP_SERVICE");
                ComponentName comp = context.startService(service);
                // The bind targets the component that startService reported.
                service.setComponent(comp);
                mBound = context.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
                if(!mBound) {
                    Logger.w("Could not bind proxy service");
                }
                else {
                    mRegistered = true;
                }
            }
            catch(IllegalStateException e) {
                // startService throws IllegalStateException when the app may not start services
                // from the background; the bind is then skipped and the flags keep their previous
                // values.
                Logger.e("Attempt to start HTTP proxy while app is not in foreground. Is onResume() being called in the wrong place?");
            }
        }
    }

    synchronized void release(Context context) {
        // Does nothing unless a bind has been registered and not yet released.
        if(mRegistered) {
            context.unbindService(mServiceConnection);
            mRegistered = false;
            // Resetting all three fields makes the next checkService call bind afresh.
            mService = null;
            mBound = false;
        }
    }

    /**
     * Handler for service connection events
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public synchronized void onBindingDied(ComponentName name) {
            Logger.w("Proxy binding dead");
            mService = null;
            mBound = false;
            CommonUtil.setProxy(null);
        }
        @Override
        public synchronized void onServiceConnected(ComponentName name, IBinder service) {
            if(Logger.shouldLog(3))
                Logger.d("Proxy Service Connected: " + name.getClassName());

            // Connections to any other component leave the state untouched.
            if (VirtuosoClientHTTPService.class.getName().equals(name.getClassName())) {
                mService = IClientHTTPService.Stub.asInterface(service);
                if(mService == null) {
                    Logger.e("Proxy service null");
                    mBound = false;
                }
                else {
                    // The address is fetched on a new thread because getServer is a remote binder
                    // call.
                    mBound = true;
                    (new GetLocalServerAddressThread()).start();
                }
            }
        }

        @Override
        public synchronized void onServiceDisconnected(ComponentName name) {
            if(Logger.shouldLog(3))
                Logger.d("Proxy Service Disconnected: " + name.getClassName());

            // Clearing the proxy here makes the next checkService call rebind.
            mService = null;
            mBound = false;
            CommonUtil.setProxy(null);
        }
    };

    /**
     * Helper async thread to call transaction on binder to get the local server address
     */
    private class GetLocalServerAddressThread extends Thread {

        @Override
        public void run() {
            try {
                // Checked again because the binding may be lost between starting this thread and
                // running it; the proxy is then left unset.
                if(mBound && mService != null) {
                    if(Logger.shouldLog(3))
                        Logger.d("setting proxy url");

                    CommonUtil.setProxy(mService.getServer());
                }
                else {
                    if(Logger.shouldLog(3))
                        Logger.d("Cannot set proxy url, service not bound");
                }
            } catch (RemoteException e) {
                Logger.w("Remote exception on fetching proxy address ", e);
            }
            catch(Exception e) {
                if(Logger.shouldLog(3))
                    Logger.d("Exception in getting proxy url on http service binding " + e.getMessage());
            }
        }
    }
}
