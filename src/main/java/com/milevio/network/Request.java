/*
 * Holds one call's address, method, parameters and response handler, plus volatile status flags
 * shared between the caller and the connect thread. Setters return this for chaining, and connect
 * hands the request to the controller's shared client, which drives the start and stop hooks
 * around the exchange.
 */
package com.milevio.network;

import com.milevio.engine.controller.MileVioController;

import java.util.HashMap;
import java.util.Map;

public class Request {

    protected String requestAddress;

    protected Map<String, String> paramMap;

    protected Response response;

    protected String requestMethod;

    /**
     * Only a flag: the client checks it after writing the body, after reading the status and
     * before the callback, so setting it does not abort I/O already in progress.
     */
    protected volatile boolean interrupted = false;
    
    protected volatile boolean finished = false;
    
    protected volatile boolean processing = false;

    public Request() {
        // A HashMap, so a later addParam with the same key replaces the earlier value, and
        // iteration order is unspecified.
        paramMap = new HashMap<String, String>();
        requestMethod = RequestMethod.POST;
    }

    public void connect() {
        MileVioController.getInstance().getClient().connect(this);
    }
    
    public Request setRequestAddress(String addr) {
        requestAddress = addr;
        return this;
    }

    public Request addParam(String key, String val) {
        paramMap.put(key, val);
        return this;
    }

    public Request setResponse(Response resp) {
        response = resp;
        return this;
    }

    public Request setRequestMethod(String method) {
        requestMethod = method;
        return this;
    }
    
    public boolean isInterrupted() {
    	return interrupted;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isProcessing() {
        return processing;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getRequestAddress() {
        return requestAddress;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public Response getResponse() {
        return response;
    }

    /**
     * Clears all three flags; otherwise finished stays true after the first completed exchange.
     */
    public void reset() {
        interrupted = false;
        finished = false;
        processing = false;
    }
    
    public void interrupt() {
        interrupted = true;
    }

    protected void onConnectStart() {
    	processing = true;
    }

    protected void onConnectStop() {
        processing = false;
    	finished = true;
    }
}
