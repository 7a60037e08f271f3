/*
 * Process-wide holder created by init from a run config; getInstance gives null before the first
 * init, and each init replaces it. Getters forward to the config, the constructor initializes the
 * ActivityManager with that same config, and the network client is made on first use. Main-thread
 * work goes through one Handler, and the progress dialog field is touched only inside runnables
 * posted to it, so show and close calls from any thread apply in posting order.
 */
package com.milevio.engine.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.milevio.engine.MileVioRunConfig;
import com.milevio.engine.manager.impl.ActivityManager;
import com.milevio.network.NetworkClient;
import com.milevio.network.NetworkClientFactory;

public class MileVioController {

    public static boolean GAME_DEBUG = false;

    private static MileVioController instance;

    private final MileVioRunConfig config;
    private final ActivityManager activityManager = new ActivityManager();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NetworkClient client;
    private ProgressDialog progressDialog;

    private MileVioController(MileVioRunConfig config) {
        this.config = config;
        activityManager.init(config);
    }

    public static void init(MileVioRunConfig config) {
        instance = new MileVioController(config);
    }

    public static MileVioController getInstance() {
        return instance;
    }

    public Context getContext() {
        return config.getContext();
    }

    public String getAppId() {
        return config.getAppId();
    }

    public String getAppKey() {
        return config.getAppKey();
    }

    public String getChannelId() {
        return config.getChannelId();
    }

    public String getAppLanguage() {
        return config.getAppLanguage();
    }

    public ActivityManager getActivityManager() {
        return activityManager;
    }

    /**
     * Synchronized so threads racing on the first call share one client instead of each making its
     * own.
     */
    public synchronized NetworkClient getClient() {
        if (client == null) {
            client = NetworkClientFactory.newClient();
        }
        return client;
    }

    public void post2MainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void post2MainThreadDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Shows a progress dialog on the active Activity; callable from any thread.
     */
    public void showProgressDialog(final String message) {
        post2MainThread(new Runnable() {
            @Override
            public void run() {
                // With no active Activity, or one that is finishing, nothing is shown and any
                // dialog already open stays.
                Activity activity = activityManager.getActiveActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // Dismissing the previous dialog first keeps at most one tracked dialog on screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(activity, null, message);
            }
        });
    }

    public void closeProgressDialog() {
        post2MainThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the field makes a second close, or a close with no dialog shown, do
                // nothing.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }
}
