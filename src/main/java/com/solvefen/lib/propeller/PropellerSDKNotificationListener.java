package com.solvefen.lib.propeller;

import android.content.Context;

/**
 * Told when a notification type is switched on or off.
 * <p/>
 */
public interface PropellerSDKNotificationListener {

    void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType type);

    void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType type);
}
