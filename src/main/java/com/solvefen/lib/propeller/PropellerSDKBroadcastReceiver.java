/*
 * The final onReceive converts the intent's extras to a Map and passes it with the action to the
 * subclass's abstract onReceive; if conversion throws IllegalArgumentException, it logs and the
 * subclass is not called.
 */
package com.solvefen.lib.propeller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public abstract class PropellerSDKBroadcastReceiver extends BroadcastReceiver
{
    public abstract void onReceive(Context context, String action, Map<String, Object> extras);

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        try
        {
            Map<String, Object> map = PropellerSDKUtil.toMap(bundle);
            onReceive(context, action, map);
        }
        catch (IllegalArgumentException e)
        {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Problem converting broadcast receiver data bundle to a map");
        }
    }
}
