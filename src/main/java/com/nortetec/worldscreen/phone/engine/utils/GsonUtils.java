/*
 * Builds the one Gson configuration used for the app's JSON, so request and response objects map
 * field names one to one.
 */
package com.nortetec.worldscreen.phone.engine.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

public class GsonUtils {

    /**
     * JSON keys are the Java field names as they are (isSuc, message, result, Items ...). Static,
     * transient and protected fields are left out, so a wrapper's mBaseUri is neither read nor
     * written and the raw json of a response stays unset.
     */
    public static Gson createGson() {
        // setLenient accepts slightly malformed JSON, such as unquoted names, where strict parsing
        // would throw.
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.PROTECTED)
                .setLenient()
                .create();
    }
}
