/*
 * Reports an order's final status (FAILED, CANCEL or SUCCESS) to the server and routes the reply
 * to abstract success or failure callbacks. It is sent synchronously on a fresh client, so the
 * callback and the progress dialog calls happen on the caller's thread before connect returns.
 */
package com.milevio.network;

import com.milevio.engine.controller.MileVioController;

import java.util.Map;

public abstract class UpdateOrderRequest extends MileVioRequest {

    public static final int FAILED = 1;
    public static final int CANCEL = 2;
    public static final int SUCCESS = 3;

    public UpdateOrderRequest(String sevengaId ,int status) {
        this(sevengaId,status,null);
    }

    public UpdateOrderRequest(String sevengaId ,int status ,Map<String, String> map) {
        setRequestAddress(NetworkUtil.getHostAddress() + "/api/server/update_order");
        addParam("sevenga_order_id", sevengaId);
        addParam("status", status + "");
        // Caller entries may replace sevenga_order_id or status, but app_id, channel_id and udid
        // are written after them and so always win.
        if (map != null) {
            for (Map.Entry<String, String> mapEntry : map.entrySet()) {
                addParam(mapEntry.getKey(), mapEntry.getValue());
            }
        }
        showProgressDialog = true;
        addParam("app_id", MileVioController.getInstance().getAppId());
        addParam("channel_id", MileVioController.getInstance().getChannelId());
        addParam("udid" ,"default");
        setResponse(new Response() {
            @Override
            public void onResponse(Result result) {
                int ret = result.getCode();
                // Any non-zero code, including client-side codes such as NETWORK_TIMED_OUT, goes
                // to the failure callback.
                if(ret== NetworkCode.NO_ERROR) onUpdateOrderSuccess();
                else onUpdateOrderFailed(ret, NetworkUtil.getCommonErrorMessage(ret));
            }
        });
    }
    
    @Override
    public void connect() {
        NetworkClient client = NetworkClientFactory.newClient();
        client.setAsync(false);
        client.connect(this);
    }

    protected abstract void onUpdateOrderFailed(int errorCode ,String errorMessage);

    protected abstract void onUpdateOrderSuccess() ;
}
