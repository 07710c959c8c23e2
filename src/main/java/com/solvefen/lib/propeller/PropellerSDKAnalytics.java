/*
 * Builds analytics events as JSON and posts them in batches to the analytics "/track" endpoint,
 * caching them while the device has no network. init creates one instance holding game, OS and
 * client details, and instance() returns it. sendAnalytics sends directly, defers the send to an
 * activity's UI thread, or caches the event. send empties the stored cache, folds any overflow
 * into one "Truncated events" entry, puts the new event last, and posts Base64 data with an MD5
 * token. shouldSendAnalytics picks sampled users from the digits of their analytics id.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PropellerSDKAnalytics
{
    /**
     * Written into the "source" property of each event; a same-named key in the stored user
     * analytics properties overwrites it.
     */
    private static String CLIENT_SOURCE_TAG = "client sdk";
    /**
     * Middle part of dynamic condition keys, as in "dynamicCondition_game_<key>"; "fuel" marks
     * keys from the stored Fuel dynamics data.
     */
    private static String DYNAMIC_CONDITIONS_SOURCE_GAME = "game";
    private static String DYNAMIC_CONDITIONS_SOURCE_FUEL = "fuel";

    /**
     * JSON keys for the batch envelope, the event name and the standard properties that
     * createEventJSON fills in.
     */
    private static enum AnalyticsDataField implements DataField
    {
        EVENTS("events"),
        PROPERTIES("properties"),
        GAME_ID("gameId"),
        ANALYTICS_ID("analyticsId"),
        EVENT("event"),
        OS_TYPE("osType"),
        OS_VERSION("osVersion"),
        PLATFORM("platform"),
        LAUNCHER_VERSION("clientVersion"),
        BUILD_NUMBER("clientBuildVersion"),
        ANALYTICS_SAMPLING_FACTOR("analyticsDivisor"),
        SECONDS_SINCE_TIMESTAMP("secondsSinceTimestamp"),
        SOURCE("source"),
        USER_ANALYTICS_ID("userAnalyticsId"),
        CLIENT_USER_ANALYTICS_ID("clientUserAnalyticsId");

        private String mValue;

        private AnalyticsDataField(String value)
        {
            mValue = value;
        }

        @Override
        public String value()
        {
            return mValue;
        }
    }

    /**
     * Keys callers may pass to sendAnalytics; each becomes a key inside the event's properties
     * object.
     */
    public static enum Property implements DataField
    {
        TOURNAMENT_ID("tournamentId"),
        MATCH_ID("matchId"),
        APP_RUN_TYPE("appRunType"),
        CONTEXT("context"),
        TRUNCATED_EVENTS_COUNT("truncatedEventsCount"),
        TRUNCATED_EVENTS_SECONDS_SINCE_TIMESTAMP("truncatedEventsSecondsSinceTimestamp"),
        ERROR_NAME("errorName"),
        ERROR_MESSAGE("errorMessage"),
        ERROR_DATA("errorData");

        private String mValue;

        private Property(String value)
        {
            mValue = value;
        }

        @Override
        public String value()
        {
            return mValue;
        }
    }

    /**
     * value() is the name written under "event"; the truncation summary uses its own name string,
     * not one of these.
     */
    public static enum Event implements DataField
    {
        APP_RUN("App run"),
        ACTIVE_USER("Active User"),
        FUEL_API("Fuel API"),
        LOGIN("Login"),
        LAUNCH("Launch"),
        LAUNCH_WITH_RESULT("Launch with result"),
        PERSISTENT_STORAGE("Persistent Storage"),
        REQUEST_USER_INFO("Request User Info"),
        REQUEST_USER_VALUES("Request User Values"),
        WEBVIEW_LOADING("WebView Loading"),
        TRANSACTION_SERVER_CONNECTION("Transaction Server Connection"),
        ERRORS("Errors");

        private String mValue;

        private Event(String value)
        {
            mValue = value;
        }

        @Override
        public String value()
        {
            return mValue;
        }
    }

    public static enum ErrorDataField implements DataField
    {
        CODE("code"),
        URL("url"),
        DATA("data"),
        TYPE("type"),
        VERSION("version"),
        KEY("key");

        private String mValue;

        private ErrorDataField(String value)
        {
            mValue = value;
        }

        @Override
        public String value()
        {
            return mValue;
        }
    }

    /**
     * Set only by the first call to init, so instance() returns null before init.
     */
    private static PropellerSDKAnalytics sInstance = null;

    /**
     * Copied into each event by createEventJSON, where gameID and analyticsID are required and
     * null values for the rest are left out.
     */
    private String mGameID;
    private String mAnalyticsID;
    private String mOSType;
    private String mOSVersion;
    private String mPlatform;
    private String mLauncherVersion;
    private String mBuildNumber;

    private PropellerSDKAnalytics(String gameID, String analyticsID, String osType, String osVersion, String platform, String launcherVersion, String buildNumber)
    {
        mGameID = gameID;
        mAnalyticsID = analyticsID;
        mOSType = osType;
        mOSVersion = osVersion;
        mPlatform = platform;
        mLauncherVersion = launcherVersion;
        mBuildNumber = buildNumber;
    }

    /**
     * Appends one event after turning its stored timestamp into an offset from the send time. The
     * properties object is a reference into eventJSON, so the put changes the event in place.
     * Returns false and leaves the array unchanged if properties or timestamp are missing or the
     * put fails.
     */
    private boolean appendEventJSON(JSONArray array, JSONObject eventJSON, long sendTime)
    {
        boolean success = false;
        if (array != null && eventJSON != null)
        {
            JSONObject propertiesJSON = null;
            try
            {
                propertiesJSON = eventJSON.getJSONObject(AnalyticsDataField.PROPERTIES.value());
            }
            catch (Exception e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Missing expected analytics data field " + AnalyticsDataField.PROPERTIES.name());
                return false;
            }

            long secondsSinceTimestamp = 0;
            try
            {
                secondsSinceTimestamp = propertiesJSON.getLong(AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.value());
            }
            catch (JSONException e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing analytics data property " + AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.name());
                return false;
            }

            // Stored milliseconds minus send time, in whole seconds truncated toward zero: an
            // event stored at 1,000,000 ms and sent at 1,030,500 ms gives -30.
            secondsSinceTimestamp = (secondsSinceTimestamp - sendTime) / 1000;

            boolean setDataFieldResult = false;
            try
            {
                propertiesJSON.put(AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.value(), secondsSinceTimestamp);
                setDataFieldResult = true;
            }
            catch (JSONException e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem setting event timestamp offset");
            }

            if (setDataFieldResult)
            {
                array.put(eventJSON);
                success = true;
            }
        }

        return success;
    }

    /**
     * Adds the event to the stored cache list, creating the list if none is stored, and writes the
     * whole list back. Returns false for a null context or event or an event that could not be
     * built.
     */
    private boolean cache(Context context, Event event, Map<Property, Object> properties)
    {
        boolean success = false;
        if (context != null && event != null)
        {
            List<Object> streams = PropellerSDKStorage.loadCachedAnalyticsEvents(context);
            if (streams == null)
            {
                streams = new ArrayList<Object>();
            }
            JSONObject eventJSON = createEventJSON(context, event.value(), properties);
            if (eventJSON != null)
            {
                // Kept with its absolute millisecond timestamp; it becomes an offset only when
                // send appends it.
                streams.add(eventJSON.toString());
                success = PropellerSDKStorage.storeCachedAnalyticsEvents(context, streams);
            }
        }

        return success;
    }

    /**
     * Builds {"event": name, "properties": {...}}, or returns null for a null context, an empty
     * name, or a null gameID or analyticsID, since setDataField refuses null data. Later puts
     * overwrite earlier ones, so the order sets precedence: client fields, stored user analytics
     * properties, caller properties, then sampling factor and timestamp.
     */
    private JSONObject createEventJSON(Context context, String event, Map<Property, Object> properties)
    {
        JSONObject json = null;
        if (context != null && !TextUtils.isEmpty(event))
        {
            json = new JSONObject();
            if (!setDataField(json, AnalyticsDataField.EVENT, event))
            {
                return null;
            }

            JSONObject propertiesJSON = new JSONObject();
            if (!setDataField(propertiesJSON, AnalyticsDataField.GAME_ID, mGameID) ||
                !setDataField(propertiesJSON, AnalyticsDataField.ANALYTICS_ID, mAnalyticsID))
            {
                return null;
            }

            setDataField(propertiesJSON, AnalyticsDataField.SOURCE, CLIENT_SOURCE_TAG);
            setDataField(propertiesJSON, AnalyticsDataField.OS_TYPE, mOSType);
            setDataField(propertiesJSON, AnalyticsDataField.OS_VERSION, mOSVersion);
            setDataField(propertiesJSON, AnalyticsDataField.PLATFORM, mPlatform);
            setDataField(propertiesJSON, AnalyticsDataField.LAUNCHER_VERSION, mLauncherVersion);
            setDataField(propertiesJSON, AnalyticsDataField.BUILD_NUMBER, mBuildNumber);

            Bundle userDetails = PropellerSDKStorage.loadUserDetails(context, false);
            if (userDetails != null)
            {
                // Each stored key is copied as is, so a key such as "osType" here replaces the
                // value set above.
                JSONObject analyticsPropertiesJSON = JSONHelper.parseJSONObject(userDetails.getString(PropellerSDKUserDetail.ANALYTICS_PROPERTIES.value()));
                if (analyticsPropertiesJSON != null)
                {
                    Iterator<String> iter = analyticsPropertiesJSON.keys();
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        if (key != null)
                        {
                            try
                            {
                                propertiesJSON.put(key, analyticsPropertiesJSON.get(key));
                            }
                            catch (JSONException e)
                            {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem setting the data field: " + key);
                            }
                        }
                    }
                }

                // The user's analytics id is added only if the stored properties lack it, and
                // clientUserAnalyticsId is set true only when that add succeeds.
                if (!propertiesJSON.has(AnalyticsDataField.USER_ANALYTICS_ID.value()))
                {
                    String analyticsID = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
                    if (setDataField(propertiesJSON, AnalyticsDataField.USER_ANALYTICS_ID, analyticsID))
                    {
                        setDataField(propertiesJSON, AnalyticsDataField.CLIENT_USER_ANALYTICS_ID, true);
                    }
                }
            }

            if (properties != null && !properties.isEmpty())
            {
                for (Property p : properties.keySet())
                {
                    if (p != null)
                    {
                        Object value = properties.get(p);

                        // Maps and lists are converted to JSONObject and JSONArray; a failed
                        // conversion skips only that property.
                        if (value instanceof Map)
                        {
                            Map map = (Map)value;
                            JSONObject mapJSON = null;
                            try
                            {
                                mapJSON = JSONHelper.toJSONObject(map);
                            }
                            catch (JSONException e)
                            {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem coercing a Map into a JSONObject");
                                continue;
                            }
                            value = mapJSON;
                        }
                        else if (value instanceof List)
                        {
                            List list = (List)value;
                            JSONArray listJSON = null;
                            try
                            {
                                listJSON = JSONHelper.toJSONArray(list);
                            }
                            catch (JSONException e)
                            {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem coercing a List into a JSONArray");
                                continue;
                            }
                            value = listJSON;
                        }

                        setDataField(propertiesJSON, p, value);
                    }
                }
            }

            // The timestamp is epoch milliseconds here and becomes a seconds offset only in
            // appendEventJSON.
            setDataField(propertiesJSON, AnalyticsDataField.ANALYTICS_SAMPLING_FACTOR, PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(context));
            setDataField(propertiesJSON, AnalyticsDataField.SECONDS_SINCE_TIMESTAMP, System.currentTimeMillis());

            setDynamicConditions(propertiesJSON, DYNAMIC_CONDITIONS_SOURCE_GAME, PropellerSDKStorage.loadDynamicsUserValues(context));
            setDynamicConditions(propertiesJSON, DYNAMIC_CONDITIONS_SOURCE_FUEL, PropellerSDKStorage.loadDynamicsFuelData(context));

            setDataField(json, AnalyticsDataField.PROPERTIES, propertiesJSON);
        }

        return json;
    }

    /**
     * Folds events dropped from an over-full cache into one "Truncated events" event holding their
     * count and the offset of the first one. Only element 0 is parsed, so a non-string or
     * timestamp-less first element returns null, whatever the rest hold.
     */
    private JSONObject createTruncatedEventJSON(Context context, List<Object> events, long sendTime)
    {
        JSONObject json = null;
        if (context != null && events != null && !events.isEmpty())
        {
            if (!(events.get(0) instanceof String))
            {
                return null;
            }

            String cachedEvent = (String)events.get(0);
            int count = events.size();
            long secondsSinceTimestamp = 0;

            try
            {
                JSONObject cachedEventJSON = new JSONObject(cachedEvent);
                JSONObject cachedEventPropertiesJSON = cachedEventJSON.getJSONObject(AnalyticsDataField.PROPERTIES.value());
                secondsSinceTimestamp = cachedEventPropertiesJSON.getLong(AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.value());
            }
            catch (Exception e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem appending truncated event JSON");
                return null;
            }

            // Same offset as appendEventJSON; the summary's own timestamp is the current time,
            // converted when send appends it.
            secondsSinceTimestamp = (secondsSinceTimestamp - sendTime) / 1000;

            Map<Property, Object> properties = new HashMap<Property, Object>();
            properties.put(Property.TRUNCATED_EVENTS_COUNT, count);
            properties.put(Property.TRUNCATED_EVENTS_SECONDS_SINCE_TIMESTAMP, secondsSinceTimestamp);
            json = createEventJSON(context, "Truncated events", properties);
        }

        return json;
    }

    /**
     * Later calls are ignored, even with different arguments.
     */
    public static void init(String gameID, String analyticsID, String osType, String osVersion, String platform, String launcherVersion, String buildNumber)
    {
        if (sInstance == null)
        {
            sInstance = new PropellerSDKAnalytics(gameID, analyticsID, osType, osVersion, platform, launcherVersion, buildNumber);
        }
    }

    public static PropellerSDKAnalytics instance()
    {
        return sInstance;
    }

    /**
     * Posts the new event with all cached events in one asynchronous request, ordered: truncation
     * summary, kept cached events in stored order, new event. Every offset uses the same time
     * value. The callbacks only log, so events read from the cache here are not stored again if
     * the post fails.
     */
    private void send(Context context, Event event, Map<Property, Object> properties)
    {
        if (context == null || event == null)
        {
            return;
        }

        JSONObject eventJSON = createEventJSON(context, event.value(), properties);
        JSONArray eventsJSON = new JSONArray();

        long time = System.currentTimeMillis();

        List<Object> cachedEvents = PropellerSDKStorage.loadCachedAnalyticsEvents(context);
        if (cachedEvents != null)
        {
            // Clear the stored cache immediately so that any cached events generated during this method call will not be erased afterwards.
            PropellerSDKStorage.storeCachedAnalyticsEvents(context, null);

            int originalCachedEventsCount = cachedEvents.size();
            // With 120 cached and a maximum of 100, countToRemove is 20: indices 0-19 are
            // summarised and 20-119 kept.
            int cachedEventsMaxCount = (Integer)PropellerSDKDynamicData.MAX_CACHED_ANALYTICS_EVENTS.value(context);
            if (originalCachedEventsCount > cachedEventsMaxCount)
            {
                int countToRemove = originalCachedEventsCount - cachedEventsMaxCount;
                JSONObject truncatedEventJSON = createTruncatedEventJSON(context, cachedEvents.subList(0, countToRemove), time);
                if (truncatedEventJSON != null)
                {
                    appendEventJSON(eventsJSON, truncatedEventJSON, time);
                }
                cachedEvents = cachedEvents.subList(countToRemove, originalCachedEventsCount);
            }
            // Non-strings and invalid JSON are skipped; appendEventJSON also drops entries without
            // properties or timestamp.
            for (Object s : cachedEvents)
            {
                if (s instanceof String)
                {
                    try
                    {
                        JSONObject json = new JSONObject((String)s);
                        appendEventJSON(eventsJSON, json, time);
                    }
                    catch (JSONException e)
                    {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing cached event JSON");
                    }
                }
            }
        }

        if (eventJSON != null)
        {
            appendEventJSON(eventsJSON, eventJSON, time);
        }

        JSONObject json = new JSONObject();
        setDataField(json, AnalyticsDataField.EVENTS, eventsJSON);

        // The token is the MD5 of this exact Base64 string (no line breaks) followed by the salt,
        // so data and token must be derived from the same string.
        String data = Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP);
        String token = PropellerSDKUtil.md5(data + PropellerSDKConstant.ANALYTICS_SALT);

        ParameterMap params = new ParameterMap();
        params.add(FuelAPI.DataField.DATA.value(), data);
        params.add(FuelAPI.DataField.TOKEN.value(), token);

        // The URL is split because the HTTP client is obtained per base URL and posts to a path.
        String urlString = PropellerSDKDynamicData.ANALYTICS_API_URL.value(context) + "/track";
        Uri uri = Uri.parse(urlString);

        String baseUrl = PropellerSDKUtil.getBaseUrl(uri);
        String urlPath = PropellerSDKUtil.getUrlPath(uri);

        AsyncCallback callback = new AsyncCallback()
        {
            @Override
            public void onComplete(HttpResponse httpResponse)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Sending analytics succeeded");
            }

            @Override
            public void onError(Exception e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Sending analytics failed");
            }
        };
        PropellerSDKUtil.getHttpClient(context, baseUrl).post(urlPath, params, callback);
    }

    /**
     * Defers send to the UI thread, so sendAnalytics returns before the event is built; the
     * properties map is captured by reference, so later changes by the caller are included.
     */
    private void sendOnUiThread(final Activity activity, final Event event, final Map<Property, Object> properties)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                send(activity, event, properties);
            }
        });
    }

    /**
     * Returns true only if the value was written; null JSON, field or data writes nothing, which
     * is how unset optional fields are left out.
     */
    private boolean setDataField(JSONObject json, DataField field, Object data)
    {
        boolean success = false;

        if (json != null && field != null && data != null)
        {
            try
            {
                json.put(field.value(), data);
                success = true;
            }
            catch (JSONException e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem setting data field: " + field.value());
            }
        }

        return success;
    }

    /**
     * Copies each entry of the "dynamicConditions" bundle, so key "level" from source "game"
     * becomes "dynamicCondition_game_level". Returns false without that bundle or at the first
     * failed put, leaving earlier keys written.
     */
    private boolean setDynamicConditions(JSONObject json, String source, Bundle dynamicsData)
    {
        boolean success = false;

        if (json != null && !TextUtils.isEmpty(source) && dynamicsData != null)
        {
            Bundle conditions = dynamicsData.getBundle("dynamicConditions");
            if (conditions != null)
            {
                for (String key : conditions.keySet())
                {
                    try
                    {
                        json.put("dynamicCondition_" + source + "_" + key, conditions.get(key));
                    }
                    catch (JSONException e)
                    {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, e, "Problem setting dynamic condition: " + key);
                        return success;
                    }
                }

                success = true;
            }
        }

        return success;
    }

    public boolean sendAnalytics(Context context, Event event)
    {
        return sendAnalytics(context, event, null);
    }

    /**
     * Returns false only for a null context and true otherwise, whether the event was sent,
     * deferred or cached.
     */
    public boolean sendAnalytics(Context context, Event event, Map<Property, Object> properties)
    {
        boolean success = false;
        if (context == null)
        {
            return success;
        }

        if (PropellerSDKUtil.hasNetworkConnection(context))
        {
            if (context instanceof Activity)
            {
                sendOnUiThread((Activity)context, event, properties);
            }
            else
            {
                send(context, event, properties);
            }
        }
        else
        {
            cache(context, event, properties);
        }

        success = true;
        return success;
    }

    public boolean sendErrorAnalytics(Context context, Event error, String message)
    {
        return sendErrorAnalytics(context, error, message, null);
    }

    /**
     * Sends an ERRORS event with errorName set to the given event's name and errorMessage falling
     * back to that name when empty. Data that converts to JSON goes as one string under errorData;
     * otherwise the error is sent without it.
     */
    public boolean sendErrorAnalytics(Context context, Event error, String message, Map<String, Object> data)
    {
        Map<Property, Object> errorProperties = new HashMap<Property, Object>();
        errorProperties.put(Property.ERROR_NAME, error.value());
        if (TextUtils.isEmpty(message))
        {
            message = error.value();
        }
        errorProperties.put(Property.ERROR_MESSAGE, message);
        String dataString = null;
        if (data != null)
        {
            JSONObject json = null;
            try
            {
                json = JSONHelper.toJSONObject(data);
            }
            catch (JSONException e)
            {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem coercing Map into JSONObject");
            }
            if (json != null)
            {
                dataString = json.toString();
                errorProperties.put(Property.ERROR_DATA, dataString);
            }
        }
        return sendAnalytics(context, Event.ERRORS, errorProperties);
    }

    /**
     * Strips non-digits from the user's analytics id and returns true when the resulting seed
     * divides evenly by the sampling factor; false without user details, an id, or any digit.
     */
    public boolean shouldSendAnalytics(Context context)
    {
        boolean result = false;
        if (context == null)
        {
            return result;
        }

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        if (userDetails == null)
        {
            return result;
        }

        long samplingFactor = (Long)PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(context);

        String analyticsID = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
        if (TextUtils.isEmpty(analyticsID))
        {
            return result;
        }

        Pattern pattern = Pattern.compile("[^0-9]+", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(analyticsID);
        analyticsID = matcher.replaceAll("");

        int analyticsIDLength = analyticsID.length();
        if (analyticsIDLength == 0)
        {
            return result;
        }

        // Use at most the last 7 digits as the sampling seed.
        analyticsID = analyticsID.substring(Math.max(0, analyticsIDLength - 7), analyticsIDLength);
        // Id "ab12cd345678901" keeps 12345678901, then 5678901; with factor 3, 5678901 % 3 is 0,
        // so it returns true. Seven digits keep the seed below 10,000,000, within int range.
        int seed = 0;
        try
        {
            seed = Integer.valueOf(analyticsID);
        }
        catch (NumberFormatException e)
        {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing analytics sampling seed");
            return result;
        }

        if (seed % samplingFactor == 0)
        {
            result = true;
        }

        return result;
    }

    /**
     * Lets all four enums go to setDataField; each enum's built-in name() satisfies name(), and
     * value() is the JSON key.
     */
    private static interface DataField
    {
        public String name();
        public String value();
    }
}
