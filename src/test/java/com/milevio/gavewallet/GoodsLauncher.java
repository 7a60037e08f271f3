/*
 * Runs GoodsActivity by hand or for the tests. launch takes the URI and an optional orientation
 * from system properties, runs against a fresh GameServerStandIn and an unpaid
 * BillingServiceStandIn, and prints the result code and four extras. startGameServer must run
 * before the Activity sends a request, since it rewrites the static host used by later requests.
 * run steps the main looper until the Activity finishes, answering its first purchase screen from
 * the billing service.
 */
package com.milevio.gavewallet;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.milevio.engine.MileVioRunConfig;
import com.milevio.engine.controller.Constants;
import com.milevio.stubs.BillingServiceStandIn;
import com.milevio.stubs.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Android host's part for GoodsActivity under Robolectric, with the game server
 * and billing stand-ins of stubs/, and prints the toasts and the result.
 * mvn -q test -Dtest=GoodsLauncher -Duri='milevio://pay?orderID=A100&productID=gem_60' [-Dscreen_orientation=0]
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app key comes from the shipped config, so the server's sign check matches what the
        // app sends.
        GameServerStandIn server = startGameServer(MileVioRunConfig.initFromXML(app).getAppKey());
        Intent intent = new Intent(app, GoodsActivity.class).setData(Uri.parse(System.getProperty("uri")));
        if (System.getProperty("screen_orientation") != null) {
            // A value that is not an integer makes parseInt throw, which ends the run.
            intent.putExtra("screen_orientation", Integer.parseInt(System.getProperty("screen_orientation")));
        }
        // The base BillingServiceStandIn answers unpaid, so a run that reaches the purchase screen
        // ends cancelled.
        ShadowActivity result = shadowOf(run(intent, new BillingServiceStandIn(app)));
        server.stop();
        System.out.println("result: " + (result.getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
        Bundle extras = result.getResultIntent().getExtras();
        // A key the result lacks prints as null.
        for (String key : new String[]{"code", "message", "orderID", "productID"}) {
            System.out.println(key + " = " + extras.get(key));
        }
    }

    /** Starts the game server stand-in and points the code's host at it (stubs/hosts maps the name). */
    public static GameServerStandIn startGameServer(String appKey) throws Exception {
        GameServerStandIn server = new GameServerStandIn(appKey);
        Constants.HOST_ADDRESS = "game-server.example:" + server.getPort();
        return server;
    }

    /**
     * Registers the billing service (none binds when it is null), starts GoodsActivity, plays the store's
     * purchase screen and runs the main looper until the Activity finishes, printing each toast.
     */
    public static GoodsActivity run(Intent intent, BillingServiceStandIn billing) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (billing == null) {
            // Binding to the billing action then fails.
            shadowOf(app).declareActionUnbindable(BillingServiceStandIn.BIND_ACTION);
        } else {
            // An intent for the billing action aimed at the store package binds to the given
            // billing object.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(BillingServiceStandIn.BIND_ACTION).setPackage(BillingServiceStandIn.PACKAGE),
                    new ComponentName(BillingServiceStandIn.PACKAGE, BillingServiceStandIn.class.getName()), billing);
        }
        GoodsActivity activity = Robolectric.buildActivity(GoodsActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stays set after the first purchase screen, so only that one is answered.
        ShadowActivity.IntentSenderRequest purchaseScreen = null;
        int toasts = ShadowToast.shownToastCount();
        // After 30 seconds of wall time the Activity is returned even if it has not finished.
        long end = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            // idleFor advances the looper clock 10 ms and runs what is due; the real sleep gives
            // other threads time to answer.
            looper.idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            if (purchaseScreen == null && shadow.getLastIntentSenderRequest() != null) {
                purchaseScreen = shadow.getLastIntentSenderRequest();
                Instrumentation.ActivityResult result = billing.purchaseScreen();
                // Delivers the purchase screen's answer to onActivityResult under the request code
                // the Activity used.
                shadow.callOnActivityResult(purchaseScreen.requestCode, result.getResultCode(), result.getResultData());
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        return activity;
    }
}
