/*
 * Tests the update-order and check requests against GameServerStandIn. An order signed with the
 * shipped app key is accepted and echoed, one checked under another key fails with the server's
 * code, and the check request sends the manifest's version. setUp initializes the controller
 * before starting a server keyed with the controller's app key.
 */
package com.milevio.network;

import com.milevio.engine.MileVioRunConfig;
import com.milevio.engine.controller.MileVioController;
import com.milevio.gavewallet.GoodsLauncher;
import com.milevio.stubs.GameServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MileVioRequestTest {

    private GameServerStandIn server;

    @Before
    public void setUp() throws Exception {
        MileVioController.init(MileVioRunConfig.initFromXML(RuntimeEnvironment.getApplication()));
        server = GoodsLauncher.startGameServer(MileVioController.getInstance().getAppKey());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updateOrderIsSignedAndAccepted() throws Exception {
        assertEquals("success", updateOrder());
        JSONObject params = server.received.get(0);
        assertEquals("A100", params.getString("sevenga_order_id"));
        assertEquals("3", params.getString("status"));
        assertEquals("receipt", params.getString("platform_reciept"));
        // The server saw app_id 10001, the shipped config's app id.
        assertEquals("10001", params.getString("app_id"));
    }

    @Test
    public void updateOrderSignedWithAnotherAppKeyFailsWithTheServersCode() throws Exception {
        server.stop();
        server = GoodsLauncher.startGameServer("another key");
        // The server's ret -5 arrives as NetworkCode.PARAMS_ERROR.
        assertEquals("failed " + NetworkCode.PARAMS_ERROR, updateOrder());
    }

    @Test
    public void checkRequestSendsTheManifestsVersion() throws Exception {
        // A blocking queue hands the answer over from whichever thread runs the callback.
        BlockingQueue<JSONObject> answers = new ArrayBlockingQueue<JSONObject>(1);
        new CheckRequest() {
            @Override
            protected void onCheckSuccess(int code, JSONObject data) {
                answers.add(data);
            }

            @Override
            protected void onCheckFailed(int code, String msg) {
            }
        }.connect();
        JSONObject data = answers.poll(20, TimeUnit.SECONDS);
        assertEquals("1.0", data.getString("version_name"));
        assertEquals("1", data.getString("version_code"));
    }

    /**
     * Reads the callbacks as soon as connect returns, so the assertions expect connect to deliver
     * them before returning. The result is success, or failed plus the error code.
     */
    private String updateOrder() {
        List<String> calls = new ArrayList<String>();
        new UpdateOrderRequest("A100", UpdateOrderRequest.SUCCESS, Collections.singletonMap("platform_reciept", "receipt")) {
            @Override
            protected void onUpdateOrderSuccess() {
                calls.add("success");
            }

            @Override
            protected void onUpdateOrderFailed(int errorCode, String errorMessage) {
                calls.add("failed " + errorCode);
            }
        }.connect();
        return String.join(",", calls);
    }
}
