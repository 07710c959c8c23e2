/*
 * Names the tournament local notifications and builds a stable string id for each one from the
 * enum class name, its value and an optional tournament id.
 */
package com.solvefen.lib.propeller;

import android.text.TextUtils;

/**
 * An enum which represents the local notifications supported by the SDK.
 * <p/>
 */
public enum PropellerSDKLocalNotification {

    TOURNAMENT_START("tournamentStart"),
    TOURNAMENT_START_WARN("tournamentStartWarn"),
    TOURNAMENT_END("tournamentEnd"),
    TOURNAMENT_END_WARN("tournamentEndWarn");

    private String mValue;

    private PropellerSDKLocalNotification(String value) {
        mValue = value;
    }

    /**
     * TOURNAMENT_END with "42" gives
     * "com.solvefen.lib.propeller.PropellerSDKLocalNotification_tournamentEnd_42"; a null or empty
     * tournament id drops the last part.
     */
    public String notificationId(String tournamentId) {
        String id = getClass().getName() + "_" + value();

        if (!TextUtils.isEmpty(tournamentId)) {
            id += "_" + tournamentId;
        }

        return id;
    }

    public String value() {
        return mValue;
    }
}
