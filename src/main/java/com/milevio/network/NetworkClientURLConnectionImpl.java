/*
 * Performs the HTTP exchange for a Request with HttpURLConnection. It form-encodes the parameter
 * map as the body, reads the reply, turns it into a Response.Result of code plus JSON data and
 * hands that to the request's Response. A missing network, timeouts, I/O failures, other statuses
 * and unparsable bodies all become client-side NetworkCode values instead of exceptions. The
 * client hooks do nothing here, but the request's own hooks still run around _connect.
 */
package com.milevio.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milevio.engine.controller.MileVioController;
import com.milevio.utils.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkClientURLConnectionImpl extends NetworkClient {

    private static final String TAG = "NetworkClientURLConnectionImpl";

    protected NetworkClientURLConnectionImpl() {
        // These setters are static, so each new client replaces the HTTPS defaults for every
        // HttpsURLConnection opened afterwards in the process.
        HttpsURLConnection.setDefaultHostnameVerifier(new LoggingHostNameVerifier());
        HttpsURLConnection.setDefaultSSLSocketFactory(SSL.getSocketFactory());
    }

    @Override
    protected void _connect(Request baseRequest) {
        Response.Result result = null;
        if (isNetworkAvailable()) {
            Debug.i(TAG, "---------------" + "Send Http Request" + "---------------");
            Debug.i(TAG, "RequestURL : " + baseRequest.getRequestAddress());
            HttpURLConnection conn = null;
            try {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> mapEntry : baseRequest.getParamMap().entrySet()) {
                    // Joins key=value pairs with '&' and encodes only the values; for example,
                    // {a=x y} gives "a=x+y&" before the trailing '&' is removed.
                    sb.append(mapEntry.getKey() + "=" + URLEncoder.encode(mapEntry.getValue(), "UTF-8") + "&");
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }

                conn = (HttpURLConnection) new URL(baseRequest.getRequestAddress()).openConnection();
                conn.setReadTimeout(REQUEST_TIMEDOUT);
                conn.setConnectTimeout(REQUEST_TIMEDOUT);
                conn.setRequestMethod(baseRequest.getRequestMethod());
                conn.setDoOutput(true);
                conn.getOutputStream().write(sb.toString().getBytes());
                // Returning here after an interrupt skips the callback entirely, while the finally
                // block still disconnects.
                if (baseRequest.interrupted) return;
                int code = conn.getResponseCode();
                if (baseRequest.interrupted) return;
                // Statuses of 400 and above are read from the error stream, which may be null,
                // hence the null check in the loop.
                InputStream input = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
                sb = new StringBuilder();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Reads in 1 MB chunks into memory, and the whole body is then decoded at once
                // with the platform default charset.
                byte[] buf = new byte[1024 * 1024];
                int index;
                while (input != null && (index = input.read(buf)) != -1) {
                    bytes.write(buf, 0, index);
                }
                sb.append(bytes.toString());
                Debug.i(TAG, "---------------" + "Response" + "---------------");
                Debug.i(TAG, "Code : " + code);
                Debug.i(TAG, "Json : " + sb.toString());
                // Only 200 and 302 bodies are parsed; any other status gives UNKNOWN_SERVER_ERROR
                // with null data.
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_MOVED_TEMP) {
                    int ret = 0;
                    JSONObject data = null;
                    try {
                        JSONObject mJSONObject = new JSONObject(sb.toString());
                        // The body must be a JSON object with an integer "ret", and "data" becomes
                        // null when it is absent or not an object; for example, {"ret":0} gives
                        // Result(0, null).
                        ret = mJSONObject.getInt("ret");
                        data = mJSONObject.optJSONObject("data");
                    } catch (JSONException e) {
                        ret = NetworkCode.PARSE_JSON_ERROR;
                        // On a parse failure the raw body is kept under "data"; for example, a
                        // body of ok gives Result(PARSE_JSON_ERROR, {"data":"ok"}).
                        data = new JSONObject();
                        try {
                            data.put("data", sb.toString());
                        } catch (JSONException e1) {
                            Debug.i(TAG, "_connect throw JsonException");
                            Debug.w(e1);
                            data = null;
                        }
                    }
                    result = new Response.Result(ret, data);
                } else {
                    result = new Response.Result(NetworkCode.UNKNOWN_SERVER_ERROR, null);
                }
            } catch (ProtocolException e) {
                Debug.i(TAG, "_connect throw ProtocolException");
                Debug.w(e);
                result = new Response.Result(NetworkCode.UNKNOWN_HOST_ERROR, null);
            } catch (SocketTimeoutException e) {
                Debug.i(TAG, "_connect throw SocketTimeoutException");
                result = new Response.Result(NetworkCode.NETWORK_TIMED_OUT, null);
            } catch (IOException e) {
                Debug.i(TAG, "_connect throw IOException");
                Debug.w(e);
                result = new Response.Result(NetworkCode.UNKNOWN_HOST_ERROR, null);
            } finally {
                if (conn != null) conn.disconnect();
            }
        } else {
            result = new Response.Result(NetworkCode.NETWORK_NOT_AVAILABLE, null);
        }
        // The callback runs on the thread that called _connect, which is the worker thread in
        // async mode, and it is skipped when the request was interrupted.
        if (baseRequest.getResponse() != null && !baseRequest.interrupted) {
            baseRequest.getResponse().onResponse(result);
        }
    }

    @Override
    protected void onConnectStart(Request req) {
    }

    @Override
    protected void onConnectStop(Request req) {
    }

    @Override
    public boolean isNetworkAvailable() {
        // This is true only when the controller's context reports an active network that is marked
        // available.
        boolean isAvailable = false;
        ConnectivityManager connectivity = (ConnectivityManager) MileVioController.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

}
