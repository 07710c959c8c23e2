package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The activity which handles push notifications before the SDK unwraps them.
 * <p/>
 */
public class PropellerSDKNotificationActivity extends Activity {

    /**
     * Loaded once from storage and kept for the life of the process; a failed lookup is not
     * cached, so it is tried again on the next call.
     */
    private static Class<?> sLaunchActivityClass;

    private static Class<?> getLaunchActivityClass(Context context) {
        if (sLaunchActivityClass == null) {
            String className = PropellerSDKStorage.loadApplicationLaunchActivityData(context);

            if (className == null) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "No launch activity class set");
                return null;
            }

            try {
                sLaunchActivityClass = Class.forName(className);
            } catch (ClassNotFoundException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "No launch activity class found for " + className);
                return null;
            }
        }

        return sLaunchActivityClass;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        Bundle extras = getIntent().getExtras();
        // True when this activity was launched into an empty task, meaning the app is not already
        // running in that task.
        boolean isRoot = isTaskRoot();

        // The notification is handled before any relaunch, and both paths are told whether the app
        // was cold.
        PropellerSDK.handleNotification(this, extras, isRoot);

        // The app's launch activity is started only when nothing else is in the task, and it
        // receives the notification extras. If no launch class can be resolved, nothing is started.
        if (isRoot && getLaunchActivityClass(this) != null) {
            Intent launchIntent = new Intent(this, sLaunchActivityClass);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            launchIntent.putExtras(extras);
            startActivity(launchIntent);
        }

        // This activity always finishes right away, so it never stays in the back stack.
        finish();
    }
}
