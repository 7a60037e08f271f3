/*
 * Base for app requests: it seeds each request with shared identifying parameters. Just before
 * sending, it replaces them all with one encoded payload field, and it can show a progress dialog
 * for the length of the connection.
 */
package com.milevio.network;

import com.milevio.engine.controller.MileVioController;

public class MileVioRequest extends Request {

    /**
     * The single form field that the encoded payload is posted under.
     */
    protected String POST_DATA_KEY = "a";

    protected boolean showProgressDialog;
    protected String loadingString;

    public MileVioRequest() {
        super();
        showProgressDialog = true;
        addParam("app_id", MileVioController.getInstance().getAppId());
        addParam("lang", MileVioController.getInstance().getAppLanguage());
        addParam("channel_id",MileVioController.getInstance().getChannelId());
        addParam("udid" ,"default");
    }

    public Request setLoadingString(String loadingString) {
        this.loadingString = loadingString;
        return this;
    }

    public void enableProgressDialog(boolean val) {
        showProgressDialog = val;
    }

    public boolean isShowProgressDialog() {
        return showProgressDialog;
    }

    public String getLoadingString() {
        return loadingString;
    }

    @Override
    protected void onConnectStart() {
        super.onConnectStart();

        if (showProgressDialog)
            MileVioController.getInstance().showProgressDialog(loadingString);

        // Encoding happens here rather than in the constructor so that parameters added later by
        // subclass constructors and callers are included. Afterwards the map holds only the
        // payload entry, so connecting the same object again would encode that entry instead of
        // the original fields.
        String data = NetworkUtil.makeDataString(paramMap);

        paramMap.clear();
        paramMap.put(POST_DATA_KEY, data);
    }

    @Override
    protected void onConnectStop() {
        super.onConnectStop();
        if (showProgressDialog)
            MileVioController.getInstance().closeProgressDialog();
    }
}
