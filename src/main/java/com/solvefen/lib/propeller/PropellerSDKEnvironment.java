/*
 * Holds the endpoint URLs and analytics id for each backend the SDK can reach, and lets the
 * mutable DEBUG constant be repointed at runtime. A static map built once when the enum loads
 * indexes the constants by their display name, and findByValue and the name-based
 * setDebugEnvironment use it for lookup. Both setDebugEnvironment overloads overwrite DEBUG's
 * seven URL fields in place, so every holder of DEBUG sees the new endpoints, while its name and
 * analytics id stay as declared. toString gives a lowercase label, derived for DEBUG from its
 * online SDK URL.
 */
package com.solvefen.lib.propeller;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An enum which represents the supported environments for the SDK.
 * <p/>
 */
enum PropellerSDKEnvironment {

    // The production environment used for live apps.
    PRODUCTION(
            "Production",
            "https://api.sdkhost.example/sdk/",
            "https://api.sdkhost.example/api/v1",
            "https://api.sdkhost.example/api/v1",
            "https://challenge.sdkhost.example/v1",
            "https://cdn.sdkhost.example/api/v1",
            "https://transaction.sdkhost.example/api",
            "https://api.sdkhost.example/api/v2",
            "UA-00000000-2"
    ),

    // The sandbox environment used for testing within sandbox apps.
    SANDBOX(
            "Sandbox",
            "https://api-sandbox.sdkhost.example/sdk/",
            "https://api-sandbox.sdkhost.example/api/v1",
            "https://api-sandbox.sdkhost.example/api/v1",
            "https://challenge-sandbox.sdkhost.example/v1",
            "https://cdn-sandbox.sdkhost.example/api/v1",
            "https://transaction-sandbox.sdkhost.example/api",
            "https://api-sandbox.sdkhost.example/api/v2",
            "UA-00000000-4"
    ),

    // The internal environment used for internal debugging.
    INTERNAL(
            "Internal",
            "https://api-internal.sdkhost.example/sdk/",
            "https://api-internal.sdkhost.example/api/v1",
            "https://api-internal.sdkhost.example/api/v1",
            "https://challenge-internal.sdkhost.example/v1",
            "https://cdn-internal.sdkhost.example/api/v1",
            "https://transaction-internal.sdkhost.example/api",
            "https://apiv2-internal.sdkhost.example/api/v2",
            "UA-00000000-6"
    ),

    // The debug environment for SDK work.
    DEBUG(
            "Debug",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "DEBUG"
    );

    /**
     * Keyed by value(), such as "Sandbox"; lookup is case-sensitive, so "sandbox" finds nothing
     * here.
     */
    private static Map<String, PropellerSDKEnvironment> mValueEnumMap = new HashMap<String, PropellerSDKEnvironment>();

    /**
     * Group 1 is the host label just before the domain and stops at '/', '.' or '-', so a host
     * starting "api-sandbox" yields "sandbox"; group 2 is whatever follows the domain up to the
     * next '/', such as a port.
     */
    private static Pattern PATTERN_ONLINE_SDK_URL = Pattern.compile("([^\\/\\.-]*)\\.sdkhost\\.example([^\\/]*)", Pattern.CASE_INSENSITIVE);

    static {
        for (PropellerSDKEnvironment environment : PropellerSDKEnvironment.values()) {
            mValueEnumMap.put(environment.value(), environment);
        }
    }

    /**
     * Returns null for an unknown or wrongly cased name.
     */
    public static PropellerSDKEnvironment findByValue(String value) {
        return mValueEnumMap.get(value);
    }

    @SuppressLint("DefaultLocale")
    public static boolean setDebugEnvironment(String environment) {
        boolean result = false;

        if (!TextUtils.isEmpty(environment)) {
            // Normalizes case to match the map keys, so "sANDBOX" becomes 'S' + "andbox" =
            // "Sandbox"; the empty check above keeps charAt(0) in range.
            PropellerSDKEnvironment env = findByValue(Character.toUpperCase(environment.charAt(0)) + environment.substring(1).toLowerCase());

            if (env != null) {
                // Only the URL fields are copied; DEBUG keeps its own name and analytics id, and
                // passing "debug" resolves to DEBUG itself and copies its fields onto themselves.
                DEBUG.mOnlineSdkUrl = env.onlineSdkUrl();
                DEBUG.mFuelApiUrl = env.fuelApiUrl();
                DEBUG.mTournamentApiUrl = env.tournamentApiUrl();
                DEBUG.mChallengeApiUrl = env.challengeApiUrl();
                DEBUG.mCdnApiUrl = env.cdnApiUrl();
                DEBUG.mTransactionApiUrl = env.transactionApiUrl();
                DEBUG.mDynamicsApiUrl = env.dynamicsApiUrl();

                result = true;
            }
        }

        return result;
    }

    public static boolean setDebugEnvironment(String onlineSdkUrl, String fuelApiUrl, String tournamentApiUrl, String challengeApiUrl,
                                              String cdnApiUrl, String transactionApiUrl, String dynamicsApiUrl) {
        boolean result = false;

        // All seven URLs must be non-empty, otherwise nothing is assigned and false is returned,
        // so DEBUG is never left half-updated.
        if (!TextUtils.isEmpty(onlineSdkUrl) && !TextUtils.isEmpty(fuelApiUrl) && !TextUtils.isEmpty(tournamentApiUrl)
                && !TextUtils.isEmpty(challengeApiUrl) && !TextUtils.isEmpty(cdnApiUrl) && !TextUtils.isEmpty(transactionApiUrl)
                && !TextUtils.isEmpty(dynamicsApiUrl)) {
            DEBUG.mOnlineSdkUrl = onlineSdkUrl;
            DEBUG.mFuelApiUrl = fuelApiUrl;
            DEBUG.mTournamentApiUrl = tournamentApiUrl;
            DEBUG.mChallengeApiUrl = challengeApiUrl;
            DEBUG.mCdnApiUrl = cdnApiUrl;
            DEBUG.mTransactionApiUrl = transactionApiUrl;
            DEBUG.mDynamicsApiUrl = dynamicsApiUrl;

            result = true;
        }

        return result;
    }

    private String mAnalyticsId;
    private String mName;
    private String mOnlineSdkUrl;
    private String mFuelApiUrl;
    private String mTournamentApiUrl;
    private String mChallengeApiUrl;
    private String mCdnApiUrl;
    private String mTransactionApiUrl;
    private String mDynamicsApiUrl;

    private PropellerSDKEnvironment(String name, String onlineSdkUrl, String fuelApiUrl, String tournamentApiUrl,
                                    String challengeApiUrl, String cdnApiUrl, String transactionApiUrl, String dynamicsApiUrl,
                                    String analyticsId) {
        mName = name;
        mOnlineSdkUrl = onlineSdkUrl;
        mFuelApiUrl = fuelApiUrl;
        mTournamentApiUrl = tournamentApiUrl;
        mChallengeApiUrl = challengeApiUrl;
        mCdnApiUrl = cdnApiUrl;
        mTransactionApiUrl = transactionApiUrl;
        mDynamicsApiUrl = dynamicsApiUrl;
        mAnalyticsId = analyticsId;
    }

    public String analyticsId() {
        return mAnalyticsId;
    }

    public String cdnApiUrl() {
        return mCdnApiUrl;
    }

    public String challengeApiUrl() {
        return mChallengeApiUrl;
    }

    public String dynamicsApiUrl() {
        return mDynamicsApiUrl;
    }

    public String fuelApiUrl() {
        return mFuelApiUrl;
    }

    public String onlineSdkUrl() {
        return mOnlineSdkUrl;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Non-debug constants return their lowercased name, for example "production".
        if (this != DEBUG) {
            return value().toLowerCase();
        }

        // For DEBUG the label is derived from the online SDK URL: copied from SANDBOX, the match
        // gives subdomain "sandbox" and an empty path, so the label is "sandbox".
        Matcher matcher = PATTERN_ONLINE_SDK_URL.matcher(mOnlineSdkUrl);

        if (matcher.find()) {
            String subdomain = null;
            String path = null;

            try {
                subdomain = matcher.group(1);
            } catch (Exception e) {
            }

            try {
                path = matcher.group(2);
            } catch (Exception e) {
            }

            // An empty label or the bare "api" host of the production URLs maps to "production";
            // the path group, such as a port, is appended in lower case.
            return (TextUtils.isEmpty(subdomain) || subdomain.equalsIgnoreCase("api") ? PRODUCTION.value() : subdomain).toLowerCase() +
                    (path == null ? "" : path).toLowerCase();
        }

        // Reached while DEBUG still holds its empty URLs, because the pattern needs the domain
        // text and cannot match an empty string.
        return "";
    }

    public String tournamentApiUrl() {
        return mTournamentApiUrl;
    }

    public String transactionApiUrl() {
        return mTransactionApiUrl;
    }

    public String value() {
        return mName;
    }
}
