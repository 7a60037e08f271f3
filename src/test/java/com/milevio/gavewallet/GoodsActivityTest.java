/*
 * Robolectric tests of GoodsActivity's payment flow, driven through GoodsLauncher.run with
 * GameServerStandIn and BillingServiceStandIn. Each test checks the result code and result extras,
 * and where it matters what the server received and whether the store still owns a purchase. A
 * server keyed with the shipped app key is started before each test; a test needing another key
 * replaces it in place, so tearDown stops the current one.
 */
package com.milevio.gavewallet;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.milevio.engine.MileVioRunConfig;
import com.milevio.stubs.BillingServiceStandIn;
import com.milevio.stubs.GameServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoodsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GameServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = GoodsLauncher.startGameServer(MileVioRunConfig.initFromXML(app).getAppKey());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aPaidPurchaseIsVerifiedConsumedAndReturnsOk() throws Exception {
        BillingServiceStandIn store = paidStore();
        // Paid: the server gets order A100 with status 3, the store's signed purchase data for
        // gem_60 as receipt and a signature, and the store ends owning nothing, so the purchase
        // was consumed.
        assertResult(GoodsLauncher.run(pay("orderID=A100&productID=gem_60"), store), Activity.RESULT_OK, PaymentResult.SUCCESS, "");
        JSONObject params = server.received.get(0);
        assertEquals("A100", params.getString("sevenga_order_id"));
        assertEquals("3", params.getString("status"));
        assertEquals("gem_60", new JSONObject(params.getString("platform_reciept")).getString("productId"));
        assertTrue(params.getString("platform_signature").length() > 0);
        assertTrue(owned(store).isEmpty());
    }

    @Test
    public void aPurchaseTheServerRejectsFailsWithItsMessageAndIsConsumed() throws Exception {
        server.stop();
        // A server keyed differently rejects the sign and answers ret -5; the Activity reports
        // FAILED with a message naming the order, and the purchase is still consumed.
        server = GoodsLauncher.startGameServer("another key");
        BillingServiceStandIn store = paidStore();
        assertResult(GoodsLauncher.run(pay("orderID=A100&productID=gem_60"), store), Activity.RESULT_CANCELED, PaymentResult.FAILED, "onUpdateOrderFailed , orderId = A100 , Error");
        assertTrue(owned(store).isEmpty());
    }

    @Test
    public void anUnpaidPurchaseIsCancelled() throws Exception {
        // The unpaid store's purchase screen ends cancelled, giving USER_CANCEL and no request to
        // the server.
        assertResult(GoodsLauncher.run(pay("orderID=A100&productID=gem_60"), new BillingServiceStandIn(app)), Activity.RESULT_CANCELED, PaymentResult.USER_CANCEL, "");
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void aUriWithoutProductIdIsAParamsError() throws Exception {
        // Without productID the result is USER_CANCEL with the message Params Error, and the order
        // id is still echoed.
        assertResult(GoodsLauncher.run(pay("orderID=A100"), new BillingServiceStandIn(app)), Activity.RESULT_CANCELED, PaymentResult.USER_CANCEL, "Params Error");
    }

    @Test
    public void anyOrientationButPortraitGivesLandscape() throws Exception {
        // Reverse portrait maps to landscape, while no extra gives portrait; null billing is
        // enough here because only the requested orientation is read.
        Intent intent = pay("orderID=A100").putExtra("screen_orientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, GoodsLauncher.run(intent, null).getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, GoodsLauncher.run(pay("orderID=A100"), null).getRequestedOrientation());
    }

    @Test
    public void noBillingServiceFails() throws Exception {
        assertResult(GoodsLauncher.run(pay("orderID=A100&productID=gem_60"), null), Activity.RESULT_CANCELED, PaymentResult.FAILED, "requestGooglePay available is false ");
    }

    @Test
    public void anOwnedPurchaseIsSentToTheServerAndConsumedBeforeTheNewPurchase() throws Exception {
        // The double-brace initializer makes the store already own a gem_10 purchase under payload
        // A099. The store stays unpaid, so the server's one request is for that older purchase,
        // and nothing is left owned.
        BillingServiceStandIn store = new BillingServiceStandIn(app) {
            {
                own("gem_10", "A099");
            }
        };
        GoodsLauncher.run(pay("orderID=A100&productID=gem_60"), store);
        assertEquals(1, server.received.size());
        assertEquals("A099", server.received.get(0).getString("sevenga_order_id"));
        assertTrue(owned(store).isEmpty());
    }

    /** A store that answers paid: set here, among the tests alone. */
    private BillingServiceStandIn paidStore() throws Exception {
        return new BillingServiceStandIn(app) {
            @Override
            protected boolean paid() {
                return true;
            }
        };
    }

    private Intent pay(String query) {
        return new Intent(app, GoodsActivity.class).setData(Uri.parse("milevio://pay?" + query));
    }

    private static List<String> owned(BillingServiceStandIn store) {
        // BillingServiceStandIn ignores these arguments and lists the data of every owned
        // purchase.
        return store.getPurchases(3, "com.milevio.gavewallet", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    private static void assertResult(GoodsActivity activity, int resultCode, int code, String message) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(resultCode, shadow.getResultCode());
        // A missing code reads as -1, which matches no expected code; every result must also echo
        // orderID A100.
        assertEquals(code, shadow.getResultIntent().getIntExtra("code", -1));
        assertEquals(message, shadow.getResultIntent().getStringExtra("message"));
        assertEquals("A100", shadow.getResultIntent().getStringExtra("orderID"));
    }
}
