package com.solvefen.lib.propeller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local notification alarms. Hosts may register a subclass instead.
 * <p/>
 */
public class PropellerSDKLocalNotificationReceiver extends BroadcastReceiver {

    /**
     * A host subclass that overrides this without calling super skips the SDK's handling.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A tap on the posted notification opens the notification activity with the alarm's extras
        Intent receiverIntent = new Intent(context, PropellerSDKUtil.getNotificationActivityClass(context));
        PropellerSDK.handleLocalNotification(context, intent, receiverIntent);
    }
}
