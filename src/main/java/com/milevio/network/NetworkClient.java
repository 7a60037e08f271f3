/*
 * Runs a request through a fixed order: client start hook, request start hook, the subclass's
 * _connect, request stop hook, client stop hook. In async mode, the default, that sequence runs on
 * a new thread, and a second thread interrupts it if it is still alive after the timeout plus five
 * seconds. Otherwise it runs on the caller's thread, so connect returns only after the response
 * callback.
 */
package com.milevio.network;

import com.milevio.utils.Debug;
import com.milevio.utils.TimeUnit;

public abstract class NetworkClient {

    /**
     * In milliseconds; the implementation also uses it as its connect and read timeouts.
     */
    protected static final int REQUEST_TIMEDOUT = 10000;

    private static final String TAG = "NetworkClient";

    protected boolean async = true;

    protected NetworkClient() {
    }

    public void connect(final Request request) {
        if (async) {
            final Thread connectThread = new Thread() {
                @Override
                public void run() {
                    onConnectStart(request);
                    request.onConnectStart();
                    _connect(request);
                    request.onConnectStop();
                    onConnectStop(request);
                }
            };
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Waits 10000 + 5000 = 15000 ms, counted from just before the connect
                        // thread starts.
                        Thread.sleep(REQUEST_TIMEDOUT + 5000);
                    } catch (InterruptedException e) {
                        Debug.w(TAG, "Network Daemon Thread has been interrupted.");
                    }
                    if (connectThread.isAlive()) {
                        Debug.i(TAG, "Connect Thread run " + REQUEST_TIMEDOUT / TimeUnit.SECOND + "s , try interrupt it.");
                        // This only interrupts the thread and does not set the request's
                        // interrupted flag, so a late response can still reach the callback.
                        connectThread.interrupt();
                    }
                }
            }.start();
            connectThread.start();
        } else {
            onConnectStart(request);
            request.onConnectStart();
            // The stop hooks run only if _connect returns without throwing.
            _connect(request);
            request.onConnectStop();
            onConnectStop(request);
        }
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean val) {
        async = val;
    }

    protected abstract void _connect(Request req);

    public abstract boolean isNetworkAvailable();

    protected abstract void onConnectStart(Request req);

    protected abstract void onConnectStop(Request req);
}
