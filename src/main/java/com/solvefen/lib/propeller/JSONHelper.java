package com.solvefen.lib.propeller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between JSON and the Map, List and Bundle forms the SDK works with. Numbers keep the
 * type org.json parsed them as (Integer, Long or Double), and JSON null becomes null.
 * <p/>
 */
final class JSONHelper {

    private JSONHelper() {
        // Throwing also stops instantiation through reflection.
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    /**
     * Returns null for null text or text that is not a JSON object.
     */
    public static JSONObject parseJSONObject(String jsonString) {
        if (jsonString != null) {
            try {
                return new JSONObject(jsonString);
            } catch (JSONException e) {
                // A parse failure is only logged; the caller gets null.
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem parsing JSON object");
            }
        }
        return null;
    }

    /**
     * Returns null for null text or text that is not a JSON array.
     */
    public static JSONArray parseJSONArray(String jsonString) {
        if (jsonString != null) {
            try {
                return new JSONArray(jsonString);
            } catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem parsing JSON array");
            }
        }
        return null;
    }

    /**
     * Nested objects always become Maps here; key order is not kept.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> result = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, fromJSONValue(json.get(key), false));
        }
        return result;
    }

    /**
     * Nested objects become Bundles when asBundles is true, otherwise Maps.
     */
    public static List<Object> toList(JSONArray json, boolean asBundles) throws JSONException {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++) {
            result.add(fromJSONValue(json.get(i), asBundles));
        }
        return result;
    }

    /**
     * Lists are stored the way PropellerSDKUtil.toBundle stores them, so PropellerSDKUtil.toMap
     * reads them back.
     */
    public static Bundle toBundle(JSONObject json) throws JSONException {
        try {
            // Whatever PropellerSDKUtil.toBundle rejects with IllegalArgumentException surfaces as
            // JSONException, so callers catch one type.
            return PropellerSDKUtil.toBundle(toMap(json));
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public static JSONObject toJSONObject(Map<String, ?> map) throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // org.json rejects a non-finite Double such as NaN with JSONException.
            result.put(entry.getKey(), toJSONValue(entry.getValue()));
        }
        return result;
    }

    public static JSONObject toJSONObject(Bundle bundle) throws JSONException {
        try {
            // Same translation of IllegalArgumentException as in toBundle.
            return toJSONObject(PropellerSDKUtil.toMap(bundle));
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public static JSONArray toJSONArray(List<?> list) throws JSONException {
        JSONArray result = new JSONArray();
        for (Object value : list) {
            result.put(toJSONValue(value));
        }
        return result;
    }

    private static Object fromJSONValue(Object value, boolean asBundles) throws JSONException {
        if (value instanceof JSONObject) {
            // asBundles is passed down, so objects inside nested arrays take the same form.
            return asBundles ? toBundle((JSONObject) value) : toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value, asBundles);
        }
        // Strings, booleans and numbers pass through in the type org.json parsed.
        return (value == JSONObject.NULL) ? null : value;
    }

    @SuppressWarnings("unchecked")
    private static Object toJSONValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJSONObject((Map<String, ?>) value);
        }
        if (value instanceof List) {
            return toJSONArray((List<?>) value);
        }
        if (value instanceof Bundle) {
            return toJSONObject((Bundle) value);
        }
        // null becomes JSONObject.NULL because JSONObject.put with null removes the key instead of
        // keeping it.
        return (value == null) ? JSONObject.NULL : value;
    }
}
