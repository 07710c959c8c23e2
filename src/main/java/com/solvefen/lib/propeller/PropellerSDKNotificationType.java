package com.solvefen.lib.propeller;

import android.util.SparseArray;

/**
 * An enum which represents the notification types supported by the SDK.
 * <p/>
 */
public enum PropellerSDKNotificationType {

    /**
     * Values are bit flags that can be combined into the stored mask; ALL is the union of PUSH and
     * LOCAL.
     */
    NONE(0x00),
    ALL(0x01 | 0x02),
    PUSH(0x01),
    LOCAL(0x02);

    private static SparseArray<PropellerSDKNotificationType> mValueEnumMap = new SparseArray<PropellerSDKNotificationType>();

    static {
        for (PropellerSDKNotificationType notificationType : PropellerSDKNotificationType.values()) {
            mValueEnumMap.put(notificationType.value(), notificationType);
        }
    }

    /**
     * Returns null for any value not listed exactly, such as a mask with unknown bits.
     */
    public static PropellerSDKNotificationType findByValue(int value) {
        return mValueEnumMap.get(value);
    }

    private int mValue;

    private PropellerSDKNotificationType(int value) {
        mValue = value;
    }

    /**
     * Get the underlying integer value for the notification type.
     *
     * @return The notification type's integer value.
     */
    public int value() {
        return mValue;
    }
}
