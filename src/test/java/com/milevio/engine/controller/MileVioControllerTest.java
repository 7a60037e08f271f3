/*
 * Robolectric tests of the controller: settings read from the shipped XML must reach its getters,
 * and dialog calls and main-thread posts made from a worker thread must run on the main looper
 * against the active Activity.
 */
package com.milevio.engine.controller;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;

import com.milevio.engine.MileVioRunConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MileVioControllerTest {

    @Test
    public void settingsFromTheShippedXmlReachTheController() {
        Application app = RuntimeEnvironment.getApplication();
        MileVioController.init(MileVioRunConfig.initFromXML(app));
        MileVioController controller = MileVioController.getInstance();
        assertSame(app, controller.getContext());
        // The expected values are the ones in the shipped milevio_config.xml.
        assertEquals("10001", controller.getAppId());
        assertEquals("c5089b5178926804", controller.getAppKey());
        assertEquals("1", controller.getChannelId());
        assertEquals("en", controller.getAppLanguage());
    }

    @Test
    public void workerThreadsShowTheProgressDialogOnTheActiveActivityAndPostToTheMainThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MileVioController.init(MileVioRunConfig.initFromXML(activity));
        MileVioController controller = MileVioController.getInstance();
        // One-element array so the lambda can record which looper ran the post.
        Looper[] ranOn = new Looper[1];
        onWorker(() -> {
            controller.showProgressDialog("Load");
            controller.post2MainThread(() -> ranOn[0] = Looper.myLooper());
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's context wraps the Activity, so its base context shows the dialog was shown
        // on this Activity.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertSame(Looper.getMainLooper(), ranOn[0]);

        // Closing is also called from a worker; the dismissal takes effect only once onWorker
        // idles the main looper.
        onWorker(controller::closeProgressDialog);
        assertFalse(dialog.isShowing());
    }

    /**
     * Runs the work on a new thread and waits for it, so every post it made is queued, then idles
     * the main looper so those posts run here on the test thread.
     */
    private static void onWorker(Runnable work) throws InterruptedException {
        Thread worker = new Thread(work);
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
