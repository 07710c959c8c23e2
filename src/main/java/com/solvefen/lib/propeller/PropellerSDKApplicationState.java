/*
 * Maps three application states to string values and back; the static block fills the lookup map
 * once after the constants exist, and findByValue returns null for any other string.
 */
package com.solvefen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

public enum PropellerSDKApplicationState
{
    STARTING("starting"),
    RUNNING("running"),
    RESUMING("resuming");

    private static Map<String, PropellerSDKApplicationState> mValueEnumMap = new HashMap<String, PropellerSDKApplicationState>();

    static
    {
        for (PropellerSDKApplicationState state : PropellerSDKApplicationState.values())
        {
            mValueEnumMap.put(state.value(), state);
        }
    }
    private String mValue;

    private PropellerSDKApplicationState(String value)
    {
        mValue = value;
    }

    public static PropellerSDKApplicationState findByValue(String value)
    {
        return mValueEnumMap.get(value);
    }

    public String value()
    {
        return mValue;
    }
}
