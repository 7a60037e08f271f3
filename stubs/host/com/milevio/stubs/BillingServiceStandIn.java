/*
 * Stand-in for the Play store's billing service, in process, for the IInAppBillingService of stubs/billing.
 * It answers unpaid: its purchase screen ends cancelled. Only a subclass among the tests may answer paid();
 * then the screen returns the purchase data and its signature, and the purchase stays owned until consumed.
 */
package com.milevio.stubs;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final int BILLING_RESULT_OK = 0;
    private static final int BILLING_RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    /** Owned purchases by purchase token: product id, purchase data, signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private String productId;
    private String developerPayload;

    public BillingServiceStandIn(Context context) throws Exception {
        this.context = context;
        // Purchase data is signed with a fresh RSA key pair made per instance, not the app's Play
        // key as in Play billing.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    protected boolean paid() {
        return false;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        this.productId = sku;
        this.developerPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> products = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            products.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", products);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) == null ? BILLING_RESULT_ITEM_NOT_OWNED : BILLING_RESULT_OK;
    }

    /** What the purchase screen of the last buy intent gives back. */
    public synchronized Instrumentation.ActivityResult purchaseScreen() throws Exception {
        if (!paid()) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        String[] purchase = own(productId, developerPayload);
        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", BILLING_RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[1])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /** Records a purchase as owned; gives its product id, purchase data and signature. */
    protected synchronized String[] own(String productId, String developerPayload) throws Exception {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("packageName", context.getPackageName())
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("developerPayload", developerPayload)
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(UTF_8));
        String[] purchase = {productId, data, Base64.getEncoder().encodeToString(signer.sign())};
        owned.put(token, purchase);
        return purchase;
    }
}
