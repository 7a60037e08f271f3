/*
 * Loads the app's settings from the root element of the shipped XML resource and keeps them, with
 * the Context passed in, for plain getters.
 */
package com.milevio.engine;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.milevio.utils.Debug;

import org.xmlpull.v1.XmlPullParser;

/**
 * The app's settings, from res/xml/milevio_config.xml that ships with the app.
 */
public class MileVioRunConfig {

    private Context context;
    private String appId;
    private String appKey;
    private String channelId;
    private String appLanguage;

    public static MileVioRunConfig initFromXML(Context context) {
        MileVioRunConfig config = new MileVioRunConfig();
        config.context = context;
        // The resource is found by name at run time; if it is absent the id is 0 and getXml throws
        // before the try, so the caller gets that exception.
        int id = context.getResources().getIdentifier("milevio_config", "xml", context.getPackageName());
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            // Advances to the first start tag, the root element, whose attributes hold all four
            // settings.
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            config.appId = parser.getAttributeValue(null, "app_id");
            config.appKey = parser.getAttributeValue(null, "app_key");
            config.channelId = parser.getAttributeValue(null, "channel_id");
            config.appLanguage = parser.getAttributeValue(null, "lang");
        } catch (Exception e) {
            // A parse error is only logged: fields read before it keep their values, and the rest
            // stay null, as does any attribute the root lacks.
            Debug.e(e);
        } finally {
            parser.close();
        }
        return config;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getAppLanguage() {
        return appLanguage;
    }
}
