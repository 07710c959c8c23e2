package com.solvefen.lib.propeller;

/**
 * An enum which represents the parameters that may be passed into the SDK in a start request.
 * <p/>
 */
enum PropellerSDKParam {

    // Parameters used to coordinate SDK tournament entry and exit points.
    SDK_ACTION("sdkAction"),
    /**
     * Each constant's string is the key used on the wire, so renaming the string changes the
     * protocol, while renaming the constant does not.
     */
    LAUNCHER_VERSION("launcherVersion"),
    TOURNAMENT_ID("tournamentID"),
    MATCH_ID("matchID"),
    GAME_ID("gameID"),
    GAME_SECRET("gameSecret"),
    GAME_VERSION("gameVersion"),
    GAME_BUILD("gameBuild"),
    SCORE("score"),
    PARAMS("params"),

    // Parameters used to coordinate SDK launch.
    DEVELOPMENT("development"),
    OPTIMIZE("optimize"),

    // Parameters used to specify the current device.
    PLATFORM_VERSION("platform"),
    OS_TYPE("os"),
    OS_VERSION("osVersion"),

    // Parameters used to handle out-of-portal navigation.
    WEBSITE("url"),
    MESSAGE("message"),
    WHITELIST("whitelist"),

    // Parameters used to lay out SDK elements and space HTML content.
    ORIENTATION("gameOrientation"),

    // Parameters used to identify the current user's device.
    DEVICE_ID("deviceID"),

    // Parameter used to specify the current user's locale.
    LANG_CODE("lang"),

    // Parameters used to monitor notification functionality.
    NOTIFICATION_PROVIDER("notificationProvider"),
    NOTIFICATION_TOKEN("notificationToken"),
    NOTIFICATION_VERSION("notificationVersion"),

    // Parameters used to report screen size and pixel density.
    SCREEN_DIMENSION_1("screenD1"),
    SCREEN_DIMENSION_2("screenD2"),
    SCREEN_DENSITY("pixelDensity"),

    // Parameters used to play sounds.
    SOUND_ID("soundID"),

    // Parameters used by the mail API.
    EMAIL_TARGET("email"),
    EMAIL_SUBJECT("subject"),
    EMAIL_BODY("body"),
    PARAMS_JSON("paramsJSON"),

    // Parameters used by social interface calls.
    WIDTH("width"),
    HEIGHT("height"),
    SCALE("scale"),
    CALLBACK("callback"),
    LONG_MESSAGE("long"),
    SHORT_MESSAGE("short"),
    LINK("link"),
    PICTURE("picture"),
    HOST_LOGIN("hostLogin"),

    ALLOW_CACHE("allowCache"),

    ENABLE("enable"),
    /**
     * The wire key is "bust", which differs from the constant's name.
     */
    CACHE_BUST("bust"),

    // Parameters used to describe an app from the user's perspective
    USER_PRESENT("userPresent"),

    // Parameters used for performance tracking.
    ANALYTICS_ID("analyticsID"),
    REQUEST_GARBAGE_COLLECTION("requestGC"),

    BUILD_NUMBER("buildNumber"),
    MY_TURN("myturn"),
    STATUS("status"),

    AMOUNT("amount"),
    COUNTRY_CODE("countryCode"),
    RESOLUTION_LONG("resolutionL"),
    RESOLUTION_SHORT("resolutionS"),
    TIMEZONE("timezone"),
    USER_CONDITIONS("conditions"),
    USER_CONDITIONS_AUTOS("autos"),
    VERSION("version"),
    TYPE("type");

    private String mValue;

    private PropellerSDKParam(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
