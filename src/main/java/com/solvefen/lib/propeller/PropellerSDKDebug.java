package com.solvefen.lib.propeller;

import java.util.EnumSet;
import java.util.Set;

/**
 * The debugging modes that are switched on for a build.
 * <p/>
 */
final class PropellerSDKDebug {

    enum Mode {
        NONE,
        DEFAULT,
        DEEP_LINK,
        MEMORY,
        NOTIFICATIONS,
        WEBVIEW_CONTENT,
        WEBVIEW_JAVASCRIPT,
        WEBVIEW_REMOTE
    }

    /**
     * Empty when no modes, or only NONE, are given.
     */
    private final Set<Mode> mModes = EnumSet.noneOf(Mode.class);

    /**
     * NONE turns nothing on, so it is never reported as enabled.
     */
    PropellerSDKDebug(Mode... modes) {
        // Repeated modes collapse into one entry of the set.
        for (Mode mode : modes) {
            if (mode != Mode.NONE) {
                mModes.add(mode);
            }
        }
    }

    public boolean isEnabled(Mode mode) {
        return mModes.contains(mode);
    }
}
