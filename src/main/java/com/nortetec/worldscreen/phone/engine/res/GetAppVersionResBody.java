/*
 * Holds the server's latest-version reply in public fields that Gson fills by name, and exposes
 * them through getters. setUrl is the only setter, so Url is the one field that can be replaced
 * after parsing.
 */
package com.nortetec.worldscreen.phone.engine.res;

/**
 * The newest app version the server offers. Field names are the JSON keys. Force 1 means the
 * update is forced. Also written to a file with Gson, so it stays a plain object.
 */
public class GetAppVersionResBody {
    public String Version;
    public String Url;
    public String Message;
    public int Force;

    public String getVersion() {
        return Version;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getMessage() {
        return Message;
    }

    public int getForce() {
        return Force;
    }
}
