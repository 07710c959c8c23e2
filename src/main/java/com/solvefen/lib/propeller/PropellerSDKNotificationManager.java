/*
 * Reads and updates the stored bit mask of enabled notification types, where PUSH is 0x01, LOCAL
 * is 0x02 and ALL is both. setEnabled loads the mask, applies each requested type, writes the mask
 * back and only after a successful store tells the listener about each concrete type it touched.
 */
package com.solvefen.lib.propeller;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * A class which can be used to manage notification functionality.
 * <p/>
 */
final class PropellerSDKNotificationManager {

    /**
     * ALL matches when either bit is set, e.g. mask 0x01 & 0x03 is nonzero so true; NONE has value
     * 0 and always yields false.
     */
    public static boolean isEnabled(Context context, PropellerSDKNotificationType type) {
        if (context != null && type != null) {
            int mask = PropellerSDKStorage.loadEnabledNotificationsMask(context);

            if ((mask & type.value()) != 0) {
                return true;
            }
        }

        return false;
    }

    public static boolean setEnabled(Context context, boolean enable, PropellerSDKNotificationListener listener,
                                     PropellerSDKNotificationType... types) {
        if (context != null && types != null) {
            int mask = PropellerSDKStorage.loadEnabledNotificationsMask(context);
            boolean isAll = false;
            Set<PropellerSDKNotificationType> typeSet = new HashSet<PropellerSDKNotificationType>();

            for (PropellerSDKNotificationType type : types) {
                // Null entries and repeated types are skipped; NONE is never added to the set and
                // changes nothing.
                if (type != null && !typeSet.contains(type)) {
                    switch (type) {
                        case NONE:
                            continue;
                        // Falls through to the mask update below, so enabling ALL ORs in 0x03 and
                        // disabling it clears both bits to 0.
                        case ALL:
                            isAll = true;
                    }

                    if (enable) {
                        mask |= type.value();
                    } else {
                        mask &= ~type.value();
                    }

                    // After ALL every other requested type is redundant, so the loop stops here.
                    if (isAll) {
                        break;
                    }

                    typeSet.add(type);
                }
            }

            // The mask is stored even when unchanged, e.g. a request of only NONE still returns
            // true but notifies no one.
            if (PropellerSDKStorage.storeEnabledNotificationsMask(context, mask)) {
                if (listener != null) {
                    PropellerSDKNotificationType[] typeArray;

                    // With ALL the listener hears about every concrete type, PUSH and LOCAL,
                    // whatever their earlier state.
                    if (isAll) {
                        typeArray = PropellerSDKNotificationType.values();
                    } else {
                        typeArray = new PropellerSDKNotificationType[typeSet.size()];
                        typeSet.toArray(typeArray);
                    }

                    for (PropellerSDKNotificationType type : typeArray) {
                        switch (type) {
                            case NONE:
                            case ALL:
                                break;
                            default:
                                if (enable) {
                                    listener.sdkOnNotificationEnabled(context, type);
                                } else {
                                    listener.sdkOnNotificationDisabled(context, type);
                                }

                                break;
                        }
                    }
                }

                return true;
            }
        }

        return false;
    }
}
