/*
 * Asks the server whether a newer app build exists by sending this package's version name and
 * code, then routes the reply to one of two abstract callbacks. The request is sent through the
 * inherited connect, and subclasses receive the callbacks on whichever thread the client runs the
 * exchange on.
 */
package com.milevio.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.milevio.engine.controller.MileVioController;
import com.milevio.utils.Debug;

import org.json.JSONObject;

public abstract class CheckRequest extends MileVioRequest {

    public CheckRequest() {
        setRequestAddress(NetworkUtil.getHostAddress() + "/api/server/check_update_version");
        Context context = MileVioController.getInstance().getContext();
        String packname = context.getPackageName();
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Debug.w("CheckVersionRequest", "Cannot get PackageInfo.");
            Debug.w(e);
        }
        addParam("version_name", info.versionName);
        // versionCode is an int, so it is sent as its decimal string; for example, 42 becomes
        // "42".
        addParam("version_code", info.versionCode + "");
        setResponse(new Response() {
            @Override
            public void onResponse(Result result) {
                int code = result.getCode();
                JSONObject data = result.getData();
                // Only a zero code counts as success, and data may be null when the server reply
                // had no "data" object.
                if(code==NetworkCode.NO_ERROR) {
                    onCheckSuccess(code,data);
                }
                else {
                    onCheckFailed(code,NetworkUtil.getCommonErrorMessage(code));
                }
            }
        });
    }

    protected abstract void onCheckFailed(int code, String msg);
    protected abstract void onCheckSuccess(int code, JSONObject data);
}
