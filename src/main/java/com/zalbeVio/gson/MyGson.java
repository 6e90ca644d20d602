/*
 * Holds one lazily built Gson shared by all callers.
 */
package com.zalbeVio.gson;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalbeVio.Constants;

/**
 * The server's JSON: snake_case keys and dates in Constants.DATE_FORMAT.
 */
public class MyGson {

    private static Gson gson;

    /**
     * Synchronized so threads calling it first cannot build two instances; later calls return the
     * same one.
     */
    public static synchronized Gson get() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setDateFormat(Constants.DATE_FORMAT)
                    .create();
        }
        return gson;
    }
}
