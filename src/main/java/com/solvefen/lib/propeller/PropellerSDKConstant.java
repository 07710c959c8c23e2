/*
 * Holds fixed version strings, feature flags, keys and names shared across the library; the
 * private constructor throws, so the class is never instantiated.
 */
package com.solvefen.lib.propeller;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class PropellerSDKConstant
{
    // Prevents instantiation, including via reflection.
    private PropellerSDKConstant()
    {
        throw new AssertionError("Cannot instantiate " + this.getClass().getSimpleName());
    }

    public static final String LIBRARY_VERSION = "4.3.16";
    public static final String BUILD_NUMBER = "16";
    /**
     * Built from the build number, giving "4.4.16".
     */
    public static final String CLIENT_VERSION = "4.4." + BUILD_NUMBER;
    public static final String SDK_VERSION = "4.4"; // SDK version.
    public static final String LAUNCHER_VERSION = "4.3";

    public static final String OS_TYPE = "Android";

    /**
     * Shared debug instance created in mode NONE.
     */
    public static final PropellerSDKDebug DEBUG = new PropellerSDKDebug(PropellerSDKDebug.Mode.NONE);
    public static final boolean IS_DEBUG_BUILD = false;

    public static final boolean INCLUDE_DYNAMICS = false;
    public static final boolean VERBOSE_LOGGING_ENABLED = false;

    public static final String FUEL_UID_PREFIX = "g2_";
    public static final String FUEL_DYNAMICS_VERSION = "1.1";
    public static final String FUEL_URL_SCHEME = "grantoohost://";
    public static final String FUEL_NOTIFICATION_KEY_ID = "grantooId";
    public static final String FUEL_NOTIFICATION_VALUE_ID = "faddface";

    /**
     * Appended to the Base64 analytics payload before the MD5 hash to form the request token in
     * PropellerSDKAnalytics.send.
     */
    public static final String ANALYTICS_SALT = "ANALYTICS_SALT_PLACEHOLDER";

    public static final String INTERNAL_STORAGE_FOLDER = "/psdk";
    /**
     * Wrapped as unmodifiable, so adding or removing entries throws UnsupportedOperationException.
     */
    public static final List<String> NOT_CACHED_ARRAY = Collections.unmodifiableList(Arrays.asList("api", "v1", "track", "socket.io"));

    public static final String PUSH_NOTIFICATION_PROVIDER = "gcms";
    public static final String PUSH_NOTIFICATION_VERSION = "2";

    public static final String JS_INTERFACE = "grantooHostInterface";
    public static final String SHARED_PREFERENCES_QUALIFIER = ".psdk";
    public static final int REQUEST_CODE = 12345;
}
