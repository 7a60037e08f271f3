/*
 * Drives one purchase against the Play in-app billing service, API version 3. init binds the
 * service. requestGooglePay waits for the binding, settles leftover owned purchases, and launches
 * the buy screen; notifyActivityResult then interprets what that screen returns. Every completed
 * purchase, fresh or left over, goes through verifyPurchase: it posts the receipt and signature to
 * the game server and consumes the purchase once the server has answered. The connection callbacks
 * and the worker threads started by each request and result share available, billingService,
 * purchaseInProgress and currentOrderId. Call init before requestGooglePay, forward activity
 * results to notifyActivityResult, and call release to unbind.
 */
package com.milevio.gavewallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.milevio.engine.controller.MileVioController;
import com.milevio.engine.manager.PaymentManager;
import com.milevio.network.NetworkCode;
import com.milevio.network.UpdateOrderRequest;
import com.milevio.utils.Debug;
import com.milevio.utils.TimeUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHelper {
    private static final int CONNECT_MAX_TIME = 5000;
    /**
     * Pause in milliseconds between checks of the connection flag while requestGooglePay waits.
     */
    private static final int CONNECT_CHECK_INTERVAL = 500;

    /**
     * Outcome of a purchase attempt. These methods may be called from worker threads started by
     * this class, not from the UI thread.
     */
    public interface PaymentListener {
        public void onPaymentCancel();

        public void onPaymentSuccess();

        public void onPaymentFailed(int code, String msg);
    }

    private static final String TAG = "PaymentHelper";
    private Context applicationContext;
    /**
     * Set when the binding connects and cleared on disconnect or release. It is used only after
     * available has been seen true.
     */
    private IInAppBillingService billingService;
    private static final int API_VERSION = 3;
    private ServiceConnection serviceConnection;
    private PaymentListener listener;

    /**
     * Item type passed to both getBuyIntent and getPurchases, so only one-time in-app products are
     * handled.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    /**
     * Keys of the getPurchases bundle. The data list and the signature list are parallel: index i
     * of one belongs with index i of the other.
     */
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Billing response codes this class tells apart. Any other code counts as a failure.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * Extras of the intent the buy screen returns: the purchase JSON and its signature.
     */
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Request code for the buy screen. notifyActivityResult ignores results that carry any other
     * code.
     */
    private static final int PURCHASE_RESULT_CODE = 777;

    /**
     * An AtomicBoolean because the connection callback writes it while the request thread polls
     * it.
     */
    private AtomicBoolean available = new AtomicBoolean(false);
    /**
     * True from a successful buy-screen launch until notifyActivityResult runs. While it is set, a
     * new request fails at once.
     */
    private boolean purchaseInProgress;
    /**
     * Order id of the launched purchase. Result messages fall back to it when the returned
     * purchase has no developer payload.
     */
    private String currentOrderId;


    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    public void init() {
        // The binding uses the application context, so it is not tied to the lifetime of one
        // activity.
        this.applicationContext = MileVioController.getInstance().getContext().getApplicationContext();

        try {
            Debug.w(TAG, "do serviceConnection") ;
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Debug.w(TAG, "onServiceConnected");
                    available.set(false);
                    billingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    Debug.w(TAG, "onServiceConnected");
                    billingService = IInAppBillingService.Stub.asInterface(iBinder);
                    available.set(true);
                }
            };
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Setting the package makes the service intent explicit, which bindService requires on
            // newer Android versions.
            serviceIntent.setPackage("com.android.vending");
            // Binding is asynchronous: available turns true only later, in onServiceConnected.
            applicationContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            Debug.w(TAG, "Init GooglePlay throws Exception : ");
            Debug.w(e);
        }
    }

    /**
     * Unbinds the connection made by init and clears all shared state. init has to run again
     * before another request.
     */
    public void release() {
        applicationContext.unbindService(serviceConnection);
        billingService = null;
        serviceConnection = null;
        available.set(false);
        purchaseInProgress = false;
        currentOrderId = null;
        applicationContext = null;
    }


    public void requestGooglePay(final Activity activity, final PaymentManager.PaymentRequest request, final String orderId) {

        // Runs on a new thread because it sleeps while polling and makes blocking binder calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MileVioController.getInstance().showProgressDialog("Load");
                int timer = 0;
                // 等待计费服务连接，超时后放弃
                while (!available.get()) {
                    try {
                        // The check comes before the sleep, so a connection made during the wait
                        // ends the loop early. timer goes from 0 to 10 with one sleep each, so the
                        // wait gives up after 11 sleeps of 500 ms, about 5.5 seconds.
                        if (available.get() || timer++ > 10) {
                            break;
                        }
                        Thread.sleep(CONNECT_CHECK_INTERVAL);
                    } catch (InterruptedException e) {
                        Debug.w(TAG, "requestGooglePay timer throw InterruptedException: ");
                        Debug.w(TAG, e.toString());
                    }
                }

                MileVioController.getInstance().closeProgressDialog();

                if (available.get()) { // 查询是否有未消耗的订单
                    // Leftover owned items are verified and consumed first, because Play refuses a
                    // new purchase of a product that is still owned and unconsumed.
                    checkUnconsumePurchases();
                    if (purchaseInProgress) {
                        Debug.w(TAG, "Another Payment is in progress. Create payment failed , orderId = " + orderId + " , notifyPayFailed");
                        listener.onPaymentFailed(-1, "Another Payment is in progress. Create payment failed , orderId = " + orderId + " , notifyPayFailed");
                    } else {
                        Debug.i(TAG, "requestGooglePay : " + orderId);
                        try {
                            // The order id goes in as the developer payload, so Play returns it in
                            // the purchase JSON that verifyPurchase reads.
                            Bundle buyIntentBundle = billingService.getBuyIntent(API_VERSION, applicationContext.getPackageName(), request.getProductId(), ITEM_TYPE_INAPP, orderId);
                            // Read as Object because the value may be missing or of another type.
                            // Anything other than an Integer equal to 0 is a failure.
                            Object result = buyIntentBundle.get(RESPONSE_CODE);
                            if (!(result instanceof Integer)) {
                                Debug.w(TAG, "requestGooglePay return unknown code  , orderId = " + orderId + " , notifyPayFailed");
                                listener.onPaymentFailed(-1, "requestGooglePay return unknown code  , orderId = " + orderId + " , notifyPayFailed");
                            } else if ((Integer) result != BILLING_RESPONSE_RESULT_OK) {
                                Debug.w(TAG, "requestGooglePay returns error code : " + result + "  , orderId = " + orderId + " , notifyPayFailed");
                                listener.onPaymentFailed(-1, "requestGooglePay returns error code : " + result + "  , orderId = " + orderId + " , notifyPayFailed");
                            } else {
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                // Opens the buy screen over the given activity. Its result reaches
                                // that activity's onActivityResult with request code 777.
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_RESULT_CODE, new Intent(), 0, 0, 0);
                                // Set only after a successful launch, so a failed launch never
                                // leaves a purchase marked in progress.
                                currentOrderId = orderId;
                                purchaseInProgress = true;
                            }
                        } catch (RemoteException e) {
                            Debug.w(TAG, "requestGooglePay throws RemoteException  , orderId = " + orderId + " , notifyPayFailed");
                            Debug.w(TAG, "requestGooglePay throws RemoteException : ");
                            Debug.w(e);
                            // Reset so that a later request is not blocked.
                            purchaseInProgress = false;
                            listener.onPaymentFailed(-1, "requestGooglePay throws RemoteException  , orderId = " + orderId + " , notifyPayFailed");
                        } catch (Exception e) {
                            Debug.w(TAG, "requestGooglePay throws Exception  , orderId = " + orderId + " , notifyPayFailed");
                            Debug.w(TAG, "requestGooglePay throws Exception : ");
                            Debug.w(e);
                            purchaseInProgress = false;
                            listener.onPaymentFailed(-1, "requestGooglePay throws Exception  , orderId = " + orderId + " , notifyPayFailed");
                        }
                    }
                } else {
                    Debug.w(TAG, "requestGooglePay available is false ");
                    // Reached when the service did not connect within the wait.
                    listener.onPaymentFailed(-1, "requestGooglePay available is false ");
                }
            }
        }).start();
    }


    /**
     * Reports a purchase to the server as a successful order update, sending the raw receipt and
     * signature, and consumes it once the answer is handled. When background is true, the purchase
     * is a leftover or a retry, and no listener call is made, so it cannot be taken for the
     * current order's outcome. JSON that cannot be parsed ends the method without consuming
     * anything.
     */
    private void verifyPurchase(final String purchaseData,final String signature, final boolean background) {

        JSONObject purchaseJson;

        try {
            purchaseJson = new JSONObject(purchaseData);
        } catch (JSONException e) {
            Debug.w(TAG, "verifyPurchase : failed to parse purchaseData json");
            Debug.w(e);
            if (!background) {
                listener.onPaymentFailed(-1, "verifyPurchase : failed to parse purchaseData json");
            }
            return;
        }

        Debug.i(TAG, "verifyPurchase : purchaseJson=" + purchaseJson +" \r\nsignature="+signature);


        // developerPayload carries the order id that was given to getBuyIntent.
        final String orderId = purchaseJson.optString("developerPayload");
        // The token identifies the purchase when it is consumed.
        final String purchaseToken = purchaseJson.optString("purchaseToken");
        Map<String,String> params = new HashMap<String,String>() ;
        params.put("platform_reciept", purchaseData) ;
        params.put("platform_signature", signature);
        UpdateOrderRequest request = new UpdateOrderRequest(orderId, UpdateOrderRequest.SUCCESS, params) {
            @Override
            protected void onUpdateOrderSuccess() {
                Debug.w(TAG, "onUpdateOrderSuccess consume this purchase , orderId : " + orderId);
                // The purchase is consumed before the listener hears success, which frees the
                // product to be bought again.
                consumePurchase(purchaseToken);
                if (!background) {
                    listener.onPaymentSuccess();
                }
            }

            @Override
            protected void onUpdateOrderFailed(int errorCode, String errorMessage) {
                Debug.w(TAG, "onUpdateOrderFailed , orderId : " + orderId);
                if (!background) {
                    listener.onPaymentFailed(errorCode, "onUpdateOrderFailed , orderId = " + orderId + " , " + errorMessage);
                }
                // Positive codes and SERVER_ERROR count as retryable. The thread sleeps one minute
                // and resends in background mode, again after each retryable failure, until the
                // server answers otherwise. Any other code, for example a negative code that is
                // not SERVER_ERROR, is taken as a rejected receipt, and the purchase is consumed.
                if (errorCode > 0 || errorCode == NetworkCode.SERVER_ERROR) {
                    Debug.i(TAG, "Server or network error , Try to update it one minute later.");
                    try {
                        Thread.sleep(TimeUnit.MINUTE);
                        verifyPurchase(purchaseData,signature, true);
                    } catch (Exception e) {
                        Debug.i(TAG, "onUpdateOrderFailed, error , Consume this purchase.");
                        consumePurchase(purchaseToken);
                    }
                } else {
                    Debug.i(TAG, "onUpdateOrderFailed, Sign error , Consume this purchase.");
                    consumePurchase(purchaseToken);
                }
            }
        };
        request.enableProgressDialog(true);
        request.connect();

    }

    /**
     * Consumes by token so the product can be bought again. A remote failure is only logged; the
     * item stays owned and will be found by the next leftover check.
     */
    private void consumePurchase(String purchaseToken) {

        try {
            this.billingService.consumePurchase(API_VERSION, this.applicationContext.getPackageName(), purchaseToken);
        } catch (RemoteException e) {
            Debug.w(TAG, "consume this purchase throw exception , purchaseToken = " + purchaseToken);
            Debug.w(e);
        }
        Debug.w(TAG, "consumePurchase");
    }

    /**
     * Fetches the owned in-app items, only the first page since the continuation token is null,
     * and re-verifies each one in background mode. A bad response code, a missing list or a remote
     * error is logged and skipped, so the purchase flow goes on either way.
     */
    private void checkUnconsumePurchases() {
        Debug.w(TAG, "*** check_un_consume_purchase start ***");
        try {
            Bundle ownedItems = billingService.getPurchases(API_VERSION, this.applicationContext.getPackageName(), ITEM_TYPE_INAPP, null);
            if(ownedItems != null && ownedItems.get(RESPONSE_CODE) != null){
                // Read as a Number so that any boxed numeric type is accepted.
                int response = ((Number) ownedItems.get(RESPONSE_CODE)).intValue();
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    Debug.w(TAG, "check_un_consume_purchase, response is not BILLING_RESPONSE_RESULT_OK , response = "+response);
                } else {
                    if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) ||
                            !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
                            !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                        Debug.w(TAG, "check_un_consume_purchase, ownedItems do not contain RESPONSE_INAPP_ITEM_LIST or RESPONSE_INAPP_PURCHASE_DATA_LIST or RESPONSE_INAPP_SIGNATURE_LIST");
                    } else {
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                        Debug.w(TAG, "check_un_consume_purchase, purchaseDataList and signatureList foreach");
                        // Both lists are walked with one index. For example, entry 2's purchase
                        // data is verified with entry 2's signature.
                        for (int i = 0; i < purchaseDataList.size(); i++) {
                            Debug.w(TAG, "check_un_consume_purchase, purchaseDataList "+i+" = " + purchaseDataList.get(i));
                            Debug.w(TAG, "check_un_consume_purchase, signatureList "+i+" = " + signatureList.get(i));
                            verifyPurchase(purchaseDataList.get(i),signatureList.get(i), true);
                        }
                        Debug.w(TAG, "*** check_un_consume_purchase end ***");
                    }
                }
            }else{
                Debug.w(TAG, "check_un_consume_purchase,  ownedItems is null or get RESPONSE_CODE is null");
                return ;
            }
        } catch (RemoteException e) {
            Debug.w(TAG, "check_un_consume_purchase throws RemoteException : ");
            Debug.w(e);
            return;
        }
    }



    /**
     * Interprets the buy screen's result on a new thread, because verification may block. Only
     * request code 777 is handled. RESULT_OK moves on to the bundle's response code,
     * RESULT_CANCELED counts as a cancel, and any other result code is a failure.
     */
    public void notifyActivityResult(final int requestCode, final int responseCode, final Intent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared first, whatever the outcome, so a new request is allowed afterwards.
                purchaseInProgress = false;

                Debug.i(TAG, "notifyActivityResult : requestCode=" +requestCode);

                if (requestCode == PURCHASE_RESULT_CODE) {
                    if (responseCode == Activity.RESULT_OK) {
                        if (data == null) {
                            Debug.w(TAG, "onActivityResult returns null Intent , orderId = " + currentOrderId + " , notifyPayFailed");
                            listener.onPaymentFailed(-1, "onActivityResult returns null Intent , orderId = " + currentOrderId + " , notifyPayFailed");
                            return;
                        }

                        // The response code, purchase data and signature all come from the
                        // returned intent's extras.
                        Object result = data.getExtras().get(RESPONSE_CODE);
                        JSONObject purchaseInfoJson;
                        String signature;

                        try {
                            purchaseInfoJson = new JSONObject((String) data.getExtras().get(INAPP_PURCHASE_DATA));
                            signature = (String) data.getExtras().get(INAPP_DATA_SIGNATURE);
                            Debug.i(TAG, "notifyActivityResult : purchaseInfoJson=" +purchaseInfoJson.toString());
                            Debug.i(TAG, "notifyActivityResult : signature=" +signature);

                        } catch (JSONException e) {
                            Debug.w(TAG, "notifyActivityResult parse json failed , orderId = " + currentOrderId + " , notifyPayFailed");
                            Debug.w(e);
                            listener.onPaymentFailed(-1, "notifyActivityResult parse json failed , orderId = " + currentOrderId + " , notifyPayFailed");
                            return;
                        }

                        Debug.i(TAG, "notifyActivityResult : result=" +result);
                        if (result instanceof Integer) {
                            String orderId = purchaseInfoJson.optString("developerPayload");
                            // When the payload is missing or empty, the order id recorded at
                            // launch is used instead, only for log and failure messages.
                            if (orderId == null || orderId.isEmpty()) {
                                orderId = currentOrderId;
                            }



                            int sResult = (Integer) result;
                            // Code 0 verifies in foreground mode, so the listener hears the
                            // server's verdict. Code 1 is a user cancel, and any other value is a
                            // failure.
                            if (sResult == BILLING_RESPONSE_RESULT_OK) {
                                Debug.w(TAG, "notifyActivityResult : BILLING_RESPONSE_RESULT_OK   result=" +result);
                                verifyPurchase((String) data.getExtras().get(INAPP_PURCHASE_DATA), signature, false);
                            } else if (sResult == BILLING_RESPONSE_RESULT_USER_CANCELED) {
                                Debug.w(TAG, "BILLING_RESPONSE_RESULT_USER_CANCELED , orderId =  " + orderId + " , notifyCancelPay");
                                listener.onPaymentCancel();
                            } else {
                                Debug.w(TAG, "GoogleService returns " + result + " , orderId = " + orderId + " ,  notifyPayFailed");
                                listener.onPaymentFailed(-1, "GoogleService returns " + result + " , orderId = " + orderId + " ,  notifyPayFailed");
                            }
                        } else {
                            Debug.w(TAG, "onActivityResult returns unknown result, orderId = " + currentOrderId + " , notifyPayFailed");
                            listener.onPaymentFailed(-1, "onActivityResult returns unknown result, orderId = " + currentOrderId + " , notifyPayFailed");
                        }
                    } else if (responseCode == Activity.RESULT_CANCELED) {
                        Debug.w(TAG, "onActivityResult returns Activity.RESULT_CANCELED , orderId = " + currentOrderId + " , notifyCancelPay");
                        // A buy screen closed without a result is reported like a user cancel.
                        listener.onPaymentCancel();


                    } else {
                        Debug.w(TAG, "onActivityResult response Code : " + responseCode + " , orderId = " + currentOrderId + " , notifyPayFailed");
                        listener.onPaymentFailed(-1, "onActivityResult response Code : " + responseCode + " , orderId = " + currentOrderId + " , notifyPayFailed");
                    }
                }
            }
        }).start();
    }

}
