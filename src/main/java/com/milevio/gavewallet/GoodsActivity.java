/*
 * Hosts a single in-app purchase. It reads an order id and a product id from the launching
 * intent's data URI and hands them to PaymentHelper. It then turns the helper's success, cancel or
 * failure callback into an activity result. The helper binds to the billing service during
 * onCreate. The buy screen the helper launches reports back through onActivityResult, which
 * forwards the result to the helper. Every outcome ends in notifyResult, which puts the code,
 * message, orderID and productID into the result intent and then finishes the activity after a
 * delay.
 */
package com.milevio.gavewallet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.milevio.engine.MileVioRunConfig;
import com.milevio.engine.controller.MileVioController;
import com.milevio.engine.manager.PaymentManager;
import com.milevio.utils.Debug;

public class GoodsActivity extends Activity implements PaymentHelper.PaymentListener {

    /**
     * Created only when both query parameters are present and null otherwise, which is why
     * onActivityResult checks it.
     */
    private PaymentHelper pm = null;
    /**
     * Taken from the data URI's query and echoed back in every result intent, together with
     * productID.
     */
    private String orderID = null;
    private String productID = null;

    @Override
    public void onPaymentCancel() {
        Debug.d("GoodsActivity", "onPaymentCancel");
        // The helper calls these listener methods from worker threads it starts itself, so the
        // toast is handed to post2MainThread instead of being shown here.
        MileVioController.getInstance().post2MainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        GoodsActivity.this,
                        "支付取消",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
        notifyResult(PaymentResult.USER_CANCEL, "");
    }

    @Override
    public void onPaymentSuccess() {
        Debug.d("GoodsActivity", "onPaymentSuccess");
        MileVioController.getInstance().post2MainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        GoodsActivity.this,
                        "支付成功",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
        notifyResult(PaymentResult.SUCCESS, "");
    }

    @Override
    public void onPaymentFailed(int code, final String msg) {
        Debug.d("GoodsActivity", "onPaymentFailed " + msg);
        MileVioController.getInstance().post2MainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        GoodsActivity.this,
                        "支付失败， 原因 " + msg,
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
        notifyResult(PaymentResult.FAILED, msg);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back is reported as a user cancel.
        notifyResult(PaymentResult.USER_CANCEL, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.d("GoodsActivity", "onCreate");
        Intent intent = this.getIntent();
        int ori = intent.getIntExtra("screen_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A missing extra defaults to portrait. Any other value is forced to plain landscape; for
        // example, SCREEN_ORIENTATION_REVERSE_LANDSCAPE becomes SCREEN_ORIENTATION_LANDSCAPE.
        if (ori == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }else{
            ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        this.setRequestedOrientation(ori);
        this.setContentView(R.layout.activity_goods);
        String data = intent.getDataString();
        // For example, a query of orderID=A1&productID=p2 yields orderID "A1" and productID "p2".
        // A missing parameter yields null.
        Uri uri = Uri.parse(data);
        orderID =  uri.getQueryParameter("orderID");
        productID = uri.getQueryParameter("productID");
        Debug.d("package", "orderID" + orderID + "productID" + productID);

        // This must run before PaymentHelper.init, which reads its context from
        // MileVioController.getInstance().
        MileVioController.init(MileVioRunConfig.initFromXML(GoodsActivity.this));
        Debug.e(MileVioController.getInstance().getAppId());
        Debug.e(MileVioController.getInstance().getChannelId());



        Debug.d("data", data);
        if (orderID != null && productID != null) {
            String scheme = intent.getScheme();
            Debug.d("scheme", scheme);
            Debug.d("productID", productID);
            Debug.d("orderId", orderID);
            pm = new PaymentHelper();
            // Starts binding to the billing service. requestGooglePay later waits on its own
            // thread until that binding is up.
            pm.init();
            pm.setListener(this);

            // The request is deferred by 50 ms. The order id is passed along as the purchase's
            // developer payload, and verification reads it back from there.
            MileVioController.getInstance().post2MainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    PaymentManager.PaymentRequest pr = new PaymentManager.PaymentRequest();
                    pr.setProductId(productID);
                    pm.requestGooglePay(GoodsActivity.this, pr, orderID);
                }
            }, 50L);
        } else {
            // Missing either parameter ends the activity right away as a cancel with the message
            // "Params Error".
            notifyResult(PaymentResult.USER_CANCEL, "Params Error");
        }
    }


    /**
     * Waits 500 ms, shows the code and message, then finishes. Only PaymentResult.SUCCESS maps to
     * RESULT_OK; any other code, for example FAILED (3), returns RESULT_CANCELED with the same
     * extras.
     */
    protected void notifyResult(final int code, final String message) {
        MileVioController.getInstance().post2MainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        GoodsActivity.this,
                        "code = " + code + " , message = " + message,
                        Toast.LENGTH_LONG
                ).show();
                Intent result = new Intent();
                result.putExtra("code", code);
                result.putExtra("message", message);
                result.putExtra("orderID", orderID);
                result.putExtra("productID", productID);
                if (code == PaymentResult.SUCCESS) {
                    GoodsActivity.this.setResult(Activity.RESULT_OK, result);
                } else {
                    GoodsActivity.this.setResult(Activity.RESULT_CANCELED, result);
                }
                GoodsActivity.this.finish();
            }
        }, 500L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The helper ignores any request code other than its own purchase code.
        if (pm != null) pm.notifyActivityResult(requestCode, resultCode, data);
    }
}
