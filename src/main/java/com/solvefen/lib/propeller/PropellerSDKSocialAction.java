/*
 * Maps the social action names received by the SDK to constants through a static map built once
 * when the enum loads.
 */
package com.solvefen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

/**
 * An enum which represents the social actions supported by the SDK.
 * <p/>
 */
enum PropellerSDKSocialAction {

    // Explicit values.
    LOGIN("login"),
    INVITE("invite"),
    SHARE("share");

    private static Map<String, PropellerSDKSocialAction> mValueEnumMap = new HashMap<String, PropellerSDKSocialAction>();

    static {
        for (PropellerSDKSocialAction socialAction : PropellerSDKSocialAction.values()) {
            mValueEnumMap.put(socialAction.value(), socialAction);
        }
    }

    /**
     * Exact, case-sensitive match, so "share" gives SHARE, while "Share" or an unknown name gives
     * null.
     */
    public static PropellerSDKSocialAction findByValue(String value) {
        return mValueEnumMap.get(value);
    }

    private String mValue;

    private PropellerSDKSocialAction(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
