/*
 * Maps orientation names sent to the SDK onto Android screen-orientation constants. The explicit
 * values map directly, while CURRENT and CURRENT_AUTO are resolved by current(), which turns the
 * display rotation and resource configuration into one of the four explicit fixed orientations.
 * category reduces any value to LANDSCAPE or PORTRAIT, and screenOrientation returns the
 * ActivityInfo constant to request.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * An enum which represents the supported orientations for the SDK.
 * <p/>
 */
enum PropellerSDKOrientation {

    // Explicit values.
    PORTRAIT("portrait"),
    PORTRAIT_REVERSE("portraitReverse"),
    PORTRAIT_AUTO("portraitAuto"),
    LANDSCAPE("landscape"),
    LANDSCAPE_REVERSE("landscapeReverse"),
    LANDSCAPE_AUTO("landscapeAuto"),

    // Current-based values.
    CURRENT("current"),
    CURRENT_AUTO("currentAuto");

    /**
     * Returns null when the rotation and configuration do not fit either natural orientation, for
     * example an undefined configuration orientation.
     */
    public static PropellerSDKOrientation current(Context context) {
        int deviceRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        Configuration config = context.getResources().getConfiguration();

        // 2: the device's natural orientation is landscape, 1: it is portrait, 0: unknown.
        switch (((deviceRotation == Surface.ROTATION_0) || (deviceRotation == Surface.ROTATION_180)) &&
                ((config.orientation == Configuration.ORIENTATION_LANDSCAPE)) ||
                ((deviceRotation == Surface.ROTATION_90) || (deviceRotation == Surface.ROTATION_270)) &&
                        ((config.orientation == Configuration.ORIENTATION_PORTRAIT)) ? 2 :
                ((((deviceRotation == Surface.ROTATION_0) || (deviceRotation == Surface.ROTATION_180)) &&
                        ((config.orientation == Configuration.ORIENTATION_PORTRAIT))) ||
                        (((deviceRotation == Surface.ROTATION_90) || (deviceRotation == Surface.ROTATION_270)) &&
                                ((config.orientation == Configuration.ORIENTATION_LANDSCAPE))) ? 1 : 0)) {
            // Natural portrait: rotating 90 degrees turns the screen landscape, and 180 flips
            // portrait upside down.
            case 1:
                switch (deviceRotation) {
                    case Surface.ROTATION_0:
                        return PORTRAIT;
                    case Surface.ROTATION_90:
                        return LANDSCAPE;
                    case Surface.ROTATION_180:
                        return PORTRAIT_REVERSE;
                    case Surface.ROTATION_270:
                        return LANDSCAPE_REVERSE;
                    default:
                        return null;
                }

            // Natural landscape: the rotation is offset by a quarter turn, so 90 gives reverse
            // portrait and 270 gives portrait.
            case 2:
                switch (deviceRotation) {
                    case Surface.ROTATION_0:
                        return LANDSCAPE;
                    case Surface.ROTATION_90:
                        return PORTRAIT_REVERSE;
                    case Surface.ROTATION_180:
                        return LANDSCAPE_REVERSE;
                    case Surface.ROTATION_270:
                        return PORTRAIT;
                    default:
                        return null;
                }
        }

        // Also covers case 0, the unknown natural orientation.
        return null;
    }

    private static Map<String, PropellerSDKOrientation> mValueEnumMap = new HashMap<String, PropellerSDKOrientation>();

    static {
        for (PropellerSDKOrientation orientation : PropellerSDKOrientation.values()) {
            mValueEnumMap.put(orientation.value(), orientation);
        }
    }

    /**
     * Exact, case-sensitive match on the wire name, so "landscapeAuto" gives LANDSCAPE_AUTO and
     * "LandscapeAuto" gives null.
     */
    public static PropellerSDKOrientation findByValue(String value) {
        return mValueEnumMap.get(value);
    }

    private String mValue;

    private PropellerSDKOrientation(String value) {
        mValue = value;
    }

    /**
     * Returns only LANDSCAPE, PORTRAIT or null; null arises only for the current-based values when
     * the device orientation cannot be resolved.
     */
    public PropellerSDKOrientation category(Context context) {
        switch (this) {
            case LANDSCAPE:
            case LANDSCAPE_REVERSE:
            case LANDSCAPE_AUTO:
                return LANDSCAPE;
            case PORTRAIT:
            case PORTRAIT_REVERSE:
            case PORTRAIT_AUTO:
                return PORTRAIT;
            case CURRENT:
            case CURRENT_AUTO:
                // current() returns only explicit values, so the recursive call resolves in one
                // step.
                PropellerSDKOrientation current = current(context);

                if (current != null) {
                    return current.category(context);
                }

                break;
        }

        return null;
    }

    public int screenOrientation(Context context) {
        switch (this) {
            case LANDSCAPE:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case LANDSCAPE_REVERSE:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case LANDSCAPE_AUTO:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            case PORTRAIT:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case PORTRAIT_REVERSE:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case PORTRAIT_AUTO:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            // Locks the activity to the exact orientation the device has now, including reversed
            // ones.
            case CURRENT: {
                PropellerSDKOrientation current = current(context);

                if (current != null) {
                    return current.screenOrientation(context);
                }

                break;
            }
            // Keeps the current category but lets the sensor pick between its normal and reversed
            // forms, e.g. a device in reverse landscape gets SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
            case CURRENT_AUTO: {
                PropellerSDKOrientation current = current(context);

                if (current != null) {
                    switch (current.category(context)) {
                        case LANDSCAPE:
                            return LANDSCAPE_AUTO.screenOrientation(context);
                        case PORTRAIT:
                            return PORTRAIT_AUTO.screenOrientation(context);
                    }
                }

                break;
            }
        }

        // Fallback when a current-based value cannot be resolved, leaving the choice to the
        // system.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public String value() {
        return mValue;
    }
}
