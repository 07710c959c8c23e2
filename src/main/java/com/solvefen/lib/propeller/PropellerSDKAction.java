package com.solvefen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

/**
 * PropellerSDK Actions
 *
 * Typesafe enum of the actions, each mapped from its string value.
 *
 */
enum PropellerSDKAction
{
	LAUNCH("launch"),

	RESULT("result"),

	RELOAD("reload"),

	LOGOUT("logout"),

	DISMISS("dismiss"),

	RESPOND("respond"),

	FAILED("failed"),

	SET_USER_DETAIL("setuserdetail"),

	PLAY_SOUND("playsound"),

	LOADED("loaded"),

	READY("ready"),

	WHITELIST("whitelist"),

	WEBSITE("website"),

	EMAIL("email"),

	LOG("log"),

	/**
	 * Both spellings are kept as separate actions, so either incoming string resolves, each to its
	 * own constant.
	 */
	INTERRUPTABLE("interruptable"),

	INTERRUPTIBLE("interruptible"),

	/**
	 * Lookup is case-sensitive. Only "getCredentials" and "memoryDump" use mixed case, and other
	 * casings of them will not match.
	 */
	CREDENTIALS("getCredentials"),
	
	SOCIAL_LOGIN("sociallogin"),

	SOCIAL_INVITE("socialinvite"),

	SOCIAL_SHARE("socialshare"),

	MEMORY_DUMP("memoryDump"),
	
	CHALLENGE_COUNT("challengecount"),
	
	RESULT_POST("resultpost"),
	
	SPLASH("splash"),
	
	LOAD_UPDATE("loadedamount"),
	
	CONFIGURATION("configuration");

	private static Map<String, PropellerSDKAction> mValueEnumMap = new HashMap<String, PropellerSDKAction>();

	static
	{
		// Values must be unique, because a duplicate would silently replace the earlier action in
		// the map.
		for (PropellerSDKAction action : PropellerSDKAction.values())
		{
			mValueEnumMap.put(action.value(), action);
		}
	}

	private String mValue;

	PropellerSDKAction(String value)
	{
		this.mValue = value;
	}

	
	/**
	 * Provides a lookup from the value to action type.
	 *
	 * @param value The action string (e.g. launch)
	 * @return action The enum mapped from the inputted string, or null if none matches
	 */
	public static PropellerSDKAction findByValue(String value)
	{
		// Returns null for unknown values, including null input, since HashMap accepts a null key.
		return mValueEnumMap.get(value);
	}

	public String value()
	{
		return mValue;
	}
}
