/*
 * getParams returns the live map, not a copy, so changes made through it show in later reads.
 * Putting an existing key replaces its value but keeps its first position.
 */
package com.peltetra.msdk.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, kept in the order they are put.
 */
public class RequestParams {
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }
}
