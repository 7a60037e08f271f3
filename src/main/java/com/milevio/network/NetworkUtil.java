/*
 * Holds host selection, the failure text and the payload encoder that MileVioRequest uses to turn
 * its parameter map into one Base64 string.
 */
package com.milevio.network;

import android.util.Base64;

import com.milevio.engine.controller.Constants;
import com.milevio.engine.controller.MileVioController;
import com.milevio.utils.Debug;
import com.galvolin.utils.EncryptUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {

    public static String getHostAddress(String behaviourName){
        return null;
    }
    
	public static String getHostAddress() {
		return MileVioController.GAME_DEBUG ? "https://dev." + Constants.HOST_ADDRESS : "https://service." + Constants.HOST_ADDRESS;
	}
	
	
	public static String getCommonErrorMessage(int code) {
		// Returns the same text for every code, so failure callbacks must use the code to tell
		// errors apart.
		return "Error";
	}
	
	public static String makeDataString(Map<String, String> map) {
        String result = null;
        // Adds testing=1 to the caller's own map before it is serialized.
        if (Constants.DEBUG || MileVioController.GAME_DEBUG) {
			map.put("testing", "1");
		}
        try {
			JSONObject mJSONObject = new JSONObject(map);
			Debug.i("params : " + mJSONObject.toString());
			String data = URLEncoder.encode(mJSONObject.toString(), "UTF-8");
			// The signing input is the URL-encoded JSON followed by the app key. The data and its
			// sign are then wrapped, encrypted and Base64-encoded with DEFAULT flags, which insert
			// line breaks.
			String sign = EncryptUtil.encryptString(data + MileVioController.getInstance().getAppKey());
			mJSONObject = new JSONObject();
			try {
				mJSONObject.put("sign", sign);
				mJSONObject.put("data", data);
			} catch (JSONException e) {
			}
			byte[] encryptedData = EncryptUtil.nativeAES(mJSONObject.toString());
			encryptedData = Base64.encode(encryptedData, Base64.DEFAULT);
            result = new String(encryptedData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Debug.e(e);
		}
        // Stays null when UTF-8 encoding is reported as unsupported.
        return result;
    }
}
