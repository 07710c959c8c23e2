/*
 * Each constant pairs a server-side key with a fallback value. value(context) looks that key up in
 * the stored dynamic-data Bundle, parses the entry as JSON holding a data type and a data value,
 * and returns the typed result. If anything is missing or fails to parse, it returns the fallback
 * instead. The static parse helpers turn the type field into a FuelAPI.DataType and the value
 * field into a Boolean, Double, Long or String. Fallbacks that depend on the environment are
 * wrapped in RuntimeDefaultValue, so they are computed on each defaultValue call rather than when
 * the enum is loaded.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

// This enum encapsulates a set of available keys used
// to retrieve dynamic data from the Propeller SDK client.
enum PropellerSDKDynamicData {
    // Analytics
    ANALYTICS_SAMPLING_FACTOR("AnalyticsDivisor", 1L),
    // Loading screen
    TIMEOUT_LOADING_SCREEN("LoadingScreenTimeout", 180L),
    COLOR_LOADING_SCREEN("LoadingScreenColor", "#021525"),
    /**
     * An empty string is the fallback for both loading-screen images.
     */
    PORTRAIT_LOADING_SCREEN("LoadingScreenPortrait", ""),
    LANDSCAPE_LOADING_SCREEN("LoadingScreenLandscape", ""),
    // API call cooldown values
    COOLDOWN_SYNC_CHALLENGE_COUNTS("SyncChallengeCountsCooldown", 180L),
    COOLDOWN_SYNC_TOURNAMENT_INFO("SyncTournamentInfoCooldown", 900L),
    COOLDOWN_REQUEST_DYNAMIC_DATA("MaxCacheAge", 86400L),
    COOLDOWN_SYNC_USER_VALUES("SyncUserValuesCooldown", 180L),
    // Online SDK URL
    ONLINE_SDK_URL("OnlineSdkUrl", new RuntimeDefaultValue() {
        @Override
        public Object get() {
            return PropellerSDK.getEnvironment().onlineSdkUrl();
        }
    }),
    // API URLs
    FUEL_API_URL("FuelApiUrl", new RuntimeDefaultValue() {
        @Override
        public Object get() {
            return PropellerSDK.getEnvironment().fuelApiUrl();
        }
    }),
    TOURNAMENT_API_URL("TournamentApiUrl", new RuntimeDefaultValue() {
        @Override
        public Object get() {
            return PropellerSDK.getEnvironment().tournamentApiUrl();
        }
    }),
    CHALLENGE_API_URL("ChallengeApiUrl", new RuntimeDefaultValue() {
        @Override
        public Object get() {
            return PropellerSDK.getEnvironment().challengeApiUrl();
        }
    }),
    CDN_API_URL("CdnApiUrl", new RuntimeDefaultValue() {
        @Override
        public Object get() {
            return PropellerSDK.getEnvironment().cdnApiUrl();
        }
    }),
    TRANSACTION_API_URL("TransactionApiUrl", new RuntimeDefaultValue() {
        @Override
        public Object get() {
            return PropellerSDK.getEnvironment().transactionApiUrl();
        }
    }),
    DYNAMICS_API_URL("FuelDynamicsApiUrl", new RuntimeDefaultValue() {
        @Override
        public Object get() {
            return PropellerSDK.getEnvironment().dynamicsApiUrl();
        }
    }),
    // Paths of the Ignite and Dynamics core libraries
    IGNITE_CORE_PATH("IgniteCorePath", "/ignite/core/release"),
    DYNAMICS_CORE_PATH("DynamicsCorePath", "/dynamics/core/release"),
    // Analytics events end point
    ANALYTICS_API_URL("AnalyticsApiUrl", "https://analytics.sdk-vendor.example"),
    // The maximum number of cached analytics events
    MAX_CACHED_ANALYTICS_EVENTS("MaxCachedAnalyticsEvents", 75),
    // Retries for submitting match results
    REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT("RequestRetryLimitSubmitMatchResult", -1L),
    /**
     * The product is computed as a long, 30000.
     */
    REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT("RequestRetryDelaySubmitMatchResult", 30L * 1000L),
    // Socket.IO heartbeat timeout
    SOCKET_IO_DEFAULT_HEARTBEAT_TIMEOUT("SocketIODefaultHeartbeatTimeout", 0L),
    // Localization data
    LOCALIZATION_DATA("LocalizationData", "default"),
    // Acknowledgement connection timer
    TRANSACTION_ACKNOWLEDGEMENT_AUTO_DISCONNECT_DELAY("TransactionAcknowledgementAutoDisconnectDelay", PropellerSDKDefault.TRANSACTION_ACKNOWLEDGEMENT_AUTO_DISCONNECT_DELAY);

    // This helper method parses a dynamic data type and
    // resolves it to a supported `FuelAPI.DataType` value.
    public static FuelAPI.DataType parseDataType(String jsonString) {
        // Returns null for an empty string, malformed JSON, a missing type field or an unknown
        // type, logging a warning in the last three cases.
        FuelAPI.DataType result = null;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                result = PropellerSDKDynamicData.parseDataType(jsonObject);
            }
            catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data type");
            }
        }
        return result;
    }

    public static FuelAPI.DataType parseDataType(JSONObject jsonObject) {
        FuelAPI.DataType result = null;
        if (jsonObject != null) {
            String resultString = null;
            try {
                // org.json's getString coerces non-string values to text, so a numeric type field
                // is still read.
                resultString = jsonObject.getString(FuelAPI.DataField.DATA_TYPE.value());
            }
            catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data type");
                return result;
            }
            // Returns null when the text matches no known type; the check below only logs this.
            result = FuelAPI.DataType.findByValue(resultString);
            if (result == null) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Encountered unknown dynamic data type");
            }
        }
        return result;
    }

    // This helper method parses the given value and converts
    // it to its correct primitive type, as supported by Propeller.
    public static Object parseValue(String jsonString) {
        Object result = null;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                result = PropellerSDKDynamicData.parseValue(jsonObject);
            }
            catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data value");
            }
        }
        return result;
    }

    public static Object parseValue(String jsonString,  FuelAPI.DataType dataType) {
        Object result = null;
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                result = PropellerSDKDynamicData.parseValue(jsonObject, dataType);
            }
            catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data value");
            }
        }
        return result;
    }

    public static Object parseValue(JSONObject jsonObject) {
        // Reads the type from the same object, so this returns null whenever the type is missing
        // or unknown.
        FuelAPI.DataType dataType = PropellerSDKDynamicData.parseDataType(jsonObject);
        return parseValue(jsonObject, dataType);
    }

    public static Object parseValue(JSONObject jsonObject, FuelAPI.DataType dataType) {
        Object result = null;
        // A null type returns null without reading the value field.
        if (jsonObject != null && dataType != null) {
            String resultString = null;
            try {
                resultString = jsonObject.getString(FuelAPI.DataField.DATA_VALUE.value());
            }
            catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data value");
                return result;
            }
            try {
                switch (dataType) {
                    case BOOLEAN:
                        // Never throws. Only "true", in any case, gives true; any other text gives
                        // false.
                        result = Boolean.parseBoolean(resultString);
                        break;

                    case DECIMAL:
                        // Example: "1.5" gives 1.5. "abc" throws NumberFormatException, which is
                        // caught below and leaves the result null.
                        result = Double.parseDouble(resultString);
                        break;

                    case INTEGER:
                        // Rejects decimals, so "1.0" leads to a null result.
                        result = Long.parseLong(resultString);
                        break;

                    case STRING:
                        result = resultString;
                        break;

                    // IMAGE and VIDEO values are returned as their raw string, the same as STRING.
                    case IMAGE:
                        result = resultString;
                        break;

                    case VIDEO:
                        result = resultString;
                        break;

                    default:
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Encountered unhandled dynamic data type");
                        break;
                }
            }
            catch (NumberFormatException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data value");
            }
        }
        return result;
    }

    private Object mDefaultValue;
    private String mKey;

    private PropellerSDKDynamicData(String key, Object defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public Object defaultValue() {
        // Example: ONLINE_SDK_URL returns the environment's current URL on each call, while
        // TIMEOUT_LOADING_SCREEN returns the stored Long 180.
        return (mDefaultValue instanceof RuntimeDefaultValue) ? ((RuntimeDefaultValue)mDefaultValue).get() : mDefaultValue;
    }

    public String key() {
        return mKey;
    }

    public Object value(Context context) {
        // Starts from the fallback so that any later failure simply leaves it in place.
        Object result = defaultValue();
        Bundle dynamicData = PropellerSDKStorage.loadDynamicData(context);
        if (dynamicData != null) {
            // The stored entry for this key is itself a JSON string carrying the type and value
            // fields.
            JSONObject jsonObject = JSONHelper.parseJSONObject(dynamicData.getString(key()));
            if (jsonObject != null) {
                Object resultValue = PropellerSDKDynamicData.parseValue(jsonObject);
                // A stored value replaces the fallback only when it parses. Its type is not
                // checked against the fallback's type.
                if (resultValue != null) {
                    result = resultValue;
                }
            }
        }
        return result;
    }

    /**
     * Lets a constant supply a fallback that is computed when it is requested, not when the enum
     * is created.
     */
    private interface RuntimeDefaultValue {
        Object get();
    }
}
