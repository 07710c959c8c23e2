package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solvefen.lib.propeller.PropellerSDKAnalytics.ErrorDataField;
import com.solvefen.lib.propeller.PropellerSDKAnalytics.Event;
import com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel;

/**
 * Internal storage.
 * 
 */
final class PropellerSDKStorage {

	/**
	 * SharedPreferences types.
	 */
	private enum SharedPreferenceType {
		/**
		 * Version 0 keeps each Bundle entry as its own preference key. Version 1 keeps the whole
		 * Bundle as one JSON string under the "data" key, with the number under the "version" key.
		 * Changing a type's version makes the next store clear that file, so existing data for
		 * that type is dropped.
		 */
		USER_DETAILS(".user_details", 0),
		SOCIAL_LOGIN(".social_login", 0),
		DYNAMIC_DATA(".dynamic_data", 0), 
		TOURNAMENT_INFO(".tournament_info", 0), 
		COOLDOWN(".cooldown", 0),
		APPLICATION(".application", 0), 
		LAST_MATCH_RESULT(".last_match_result", 1),
		LAST_ONLINE_MATCH_RESULT(".last_online_match_result", 1),
		CACHED_IMAGE(".cached_image", 0),
		ANALYTICS_EVENTS(".analytics_events", 0),
		USER_CONDITIONS(".user_conditions", 1),
		USER_VALUES(".user_values", 1),
		FUEL_DATA(".fuel_data", 1),
		DYNAMICS_USER_VALUES(".dynamics_user_values", 1),
		DYNAMICS_FUEL_DATA(".dynamics_fuel_data", 1),
		ENABLED_NOTIFICATIONS_MASK(".enabled_notifications_mask", 0),
		NOTIFICATION_ICON(".notification_icon", 0);
		
		/**
		 * The file suffix. It is appended to "<package>.psdk", so USER_DETAILS in package
		 * com.example.app maps to the file "com.example.app.psdk.user_details".
		 */
		private String mQualifier;
		/**
		 * Format written by the store methods. The load methods instead read the number saved in
		 * the file, which defaults to 0 when absent.
		 */
		private int mVersion;
		
		private SharedPreferenceType(String qualifier, int version) {
			mQualifier = qualifier;
			mVersion = version;
		}
		
		public String qualifier() {
			return mQualifier;
		}
		
		public int version() {
			return mVersion;
		}
	}
	
	/** The key for the data. */
	private static final String SHARED_PREFERENCES_KEY_DATA = "data";
	
	/** The key for the version. */
	private static final String SHARED_PREFERENCES_KEY_VERSION = "version";
	
	/** Whether this is the first run of the application as Propeller. **/
	private static final String SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN = "applicationFirstRun";
	
	/** The application's launch activity class name. */
	private static final String SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY = "applicationLaunchActivity";
	
	/** The application icon. */
	private static final String SHARED_PREFERENCES_KEY_APPLICATION_ICON = "applicationIcon";

	/**
	 * Default constructor.
	 */
	private PropellerSDKStorage() {
		// Thrown even when the constructor is reached through reflection, so this static-only
		// holder can never have an instance.
		throw new AssertionError("Cannot instantiate "
				+ getClass().getSimpleName());
	}

	/**
	 * Returns a handle to a shared preferences file for the <em>Propeller</em>
	 * library stored for this application with the private mode of operation.
	 * 
	 * @param context
	 *            the context of this application
	 * @param type
	 *            the shared preferences type
	 * @param reportErrors
	 *            whether to report errors to back-end
	 * 
	 * @return the corresponding preferences or null
	 * 
	 * @see Context#MODE_PRIVATE
	 */
	private static SharedPreferences getSharedPreferences(Context context,
			SharedPreferenceType type, boolean reportErrors) {
		// Stays null when the context or type is null. Every load and store method treats a null
		// handle as "nothing loaded" or "nothing stored".
		SharedPreferences result = null;
		
		if(context != null && type != null) {
			// The name is built from the application context, so every caller resolves the same
			// file whatever Activity or Service it passes in.
			Context applicationContext = context.getApplicationContext();
	
			String name = applicationContext.getPackageName() + PropellerSDKConstant.SHARED_PREFERENCES_QUALIFIER;
			// MODE_PRIVATE limits the file to this application's user id.
			result = applicationContext.getSharedPreferences(
					name + type.qualifier(), Context.MODE_PRIVATE);
	
			PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
			// Only reported when the caller asked for it and an analytics instance exists. Without
			// the instance check, a missing instance would fail here.
			if (result == null && reportErrors && analytics != null) {
				Map<String,Object> data = new HashMap<String,Object>();
				data.put(ErrorDataField.TYPE.value(), type.name());
				analytics
						.sendErrorAnalytics(
								applicationContext,
								Event.PERSISTENT_STORAGE,
								"Unable to retrieve shared preferences for type",
								data);
			}
		}

		return result;
	}

	/**
	 * Returns whether an enabled notifications mask is stored in the
	 * MODE_PRIVATE {@link SharedPreferences}.
	 *
	 * @param context
	 *            the context of this application
	 */
	public static boolean hasEnabledNotificationsMask(Context context) {
		// False both when no context is available and when the key was never written. This
		// separates "never set" from a stored mask of 0.
		boolean result = false;

		Bundle data = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);
		if(data != null) {
			// Tests the key itself, because getInt on the same Bundle returns 0 for a missing key.
			result = data.containsKey(SHARED_PREFERENCES_KEY_DATA);
		}
		return result;
	}

	/**
	 * Loads the <em>Application First Run</em> data from the 
	 * MODE_PRIVATE {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * 
	 * @return the <em>Application First Run</em> data
	 */
	public static boolean loadApplicationFirstRun(Context context) {
		// With no preferences handle the result is false, not the true default used below.
		boolean result = false;
		
		Bundle data = loadBundle(context, SharedPreferenceType.APPLICATION, true);
		
		if(data != null) {
			// A missing key reads as true, so an application that never stored its data counts as
			// a first run.
			result = data.getBoolean(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN, true);
		}
		
		return result;
	}

	/**
	 * Loads the <em>Application Icon</em> data from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * 
	 * @return the <em>Application Icon</em> data
	 */
	public static int loadApplicationIconData(Context context) {
		int result = 0;
		
		Bundle data = loadBundle(context, SharedPreferenceType.APPLICATION, true);
		
		// An empty Bundle is what a never-written version 0 file loads as. getInt would return 0
		// there anyway, so the check only skips the lookup.
		if(data != null && !data.isEmpty()) {
			result = data.getInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON);
		}
		
		return result;
	}
	
	/**
	 * Loads the <em>Application launched Activity</em> data from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * 
	 * @return the <em>Application launched Activity</em> data
	 */
	public static String loadApplicationLaunchActivityData(Context context) {
		String result = null;

		Bundle data = loadBundle(context, SharedPreferenceType.APPLICATION, true);
		
		// Null when the file is empty or the key was never stored.
		if(data != null && !data.isEmpty()) {
			result = data.getString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY);
		}
		
		return result;
	}

	/**
	 * Loads a {@link Bundle} from the MODE_PRIVATE
	 * {@link SharedPreferences} of the given type.
	 * 
	 * @param context
	 *            the context of this application
	 * @param type
	 *            the shared preferences type
	 * @param reportErrors
	 *            whether to report errors to back-end
	 * 
	 * @return a {@link Bundle} loaded from the MODE_PRIVATE SharedPreferences
	 *         or null
	 */
	private static Bundle loadBundle(Context context, SharedPreferenceType type, boolean reportErrors) {
		// Null when there is no preferences handle, when the stored version is unknown, or when
		// the version 1 JSON cannot be parsed or converted. Version 0 always yields a Bundle, and
		// that Bundle is empty for an empty file.
		Bundle result = null;
		SharedPreferences preferences = getSharedPreferences(context, type, reportErrors);
		
		if(preferences != null) {
			// A file that has never been written has no version key and is read as version 0, so
			// it loads as an empty Bundle instead of null. The read-modify-write callers depend on
			// that non-null empty Bundle to add their first entry.
			int version = preferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
			
			switch(version) {
				case 1:
					// JSONObject
					String bundleData = preferences.getString(SHARED_PREFERENCES_KEY_DATA, null);
					// A missing "data" string is passed on as null. Only a non-null parse result
					// is converted.
					JSONObject jsonObjectData = JSONHelper.parseJSONObject(bundleData);
					try {
						if(jsonObjectData != null)
							result = JSONHelper.toBundle(jsonObjectData);
					} catch (JSONException e) {
						PropellerSDKUtil.log(LogLevel.WARN, e,
								"Unable to coerce JSONObject to Bundle");
						
						// The raw JSON text is attached to the report so the unconvertible content
						// can be seen.
						PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
						if(reportErrors && analytics != null) {
							Map<String, Object> data = new HashMap<String, Object>();
							data.put(ErrorDataField.DATA.value(), bundleData);
							data.put(ErrorDataField.TYPE.value(), type.name());
							data.put(ErrorDataField.VERSION.value(), version);
							
							analytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE,
									"Unable to coerce JSONObject while loading Bundle", data);
						}
					}
					break;
				case 0:
					// raw values stored directly in the preferences
					result = new Bundle();
					
					// getAll returns every key in the file, including the "version" key when one
					// was written.
					Map<String,?> items = preferences.getAll();
					for(String key : items.keySet()) {
						if(key != null && key != SHARED_PREFERENCES_KEY_VERSION) {
							Object data = items.get(key);
							if(data != null) {
								// These cases match the value types SharedPreferences can hold. A
								// string set or any other type is logged and reported instead of
								// being copied.
								if(data instanceof String) {
									result.putString(key, (String) data);
								} else if(data instanceof Long) {
									result.putLong(key, (Long) data);
								} else if(data instanceof Integer) {
									result.putInt(key, (Integer) data);
								} else if(data instanceof Double) {
									result.putDouble(key, (Double) data);
								} else if(data instanceof Float) {
									result.putFloat(key, (Float) data);
								} else if(data instanceof Boolean) {
									result.putBoolean(key, (Boolean) data);
								} else {
									PropellerSDKUtil.log(LogLevel.WARN, "Unable to load unhandled type for " + key);
									
									PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
									if(reportErrors && analytics != null) {
										Map<String, Object> errorData = new HashMap<String, Object>();
										errorData.put(ErrorDataField.KEY.value(), key);
										errorData.put(ErrorDataField.DATA.value(), data.getClass().getSimpleName());
										errorData.put(ErrorDataField.TYPE.value(), type.name());
										errorData.put(ErrorDataField.VERSION.value(), version);
										
										analytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE,
												"Encountered unhandled type while loading Bundle", errorData);
									}
								}
							}
						}
					}
					break;
				default:
					// Reached when the file was written with a version newer than this code
					// handles. The result stays null, so read-modify-write callers skip their
					// store and leave the file untouched.
					PropellerSDKUtil.log(LogLevel.WARN, "Unable to load unhandled version " + version);
					
					if(reportErrors) {
						Map<String, Object> data = new HashMap<String, Object>();
						data.put(ErrorDataField.TYPE.value(), type.name());
						data.put(ErrorDataField.VERSION.value(), version);
						
						PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE,
								"Encountered unsupported version while loading Bundle", data);
					}
					break;
			}
		}
		
		return result;
	}

	/**
	 * Loads a {@link List} of cached analytics events from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 *
	 * @return a {@link List} of cached analytics events
	 */
	public static List<Object> loadCachedAnalyticsEvents(Context context) {
		// False, so failures while loading cached analytics events are only logged and never sent
		// as analytics errors themselves.
		return loadList(context, SharedPreferenceType.ANALYTICS_EVENTS, false);
	}

	/**
	 * Loads a {@link Bundle} of cached image data from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 *
	 * @return a {@link Bundle} of cached image data
	 */
	public static Bundle loadCachedImageData(Context context) {
		return loadBundle(context, SharedPreferenceType.CACHED_IMAGE, true);
	}
	
	/**
	 * Loads the cooldown data for the specified cooldown from the
	 * MODE_PRIVATE {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * @param cooldownId
	 *            the id of the cooldown
	 * @return the cooldown time for the specified cooldown
	 */
	public static long loadCooldownData(Context context, String cooldownId) {
		long result = 0;
		Bundle data = loadBundle(context, SharedPreferenceType.COOLDOWN, true);
		if(data != null && !data.isEmpty()) {
			// getLong returns 0 when no cooldown has been stored for this id, so 0 means "no
			// cooldown recorded".
			result = data.getLong(cooldownId);
		}
		return result;
	}
	
	/**
	 * Loads the cached <em>Dynamic Data</em> from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * 
	 * @return the cached <em>Dynamic Data</em> or null
	 */
	public static Bundle loadDynamicData(Context context) {
		return loadBundle(context, SharedPreferenceType.DYNAMIC_DATA, true);
	}
	
	/**
	 * Returns no fuel data.
	 * 
	 * @param context
	 *            the context of this application
	 *
	 * @return null
	 */
	public static Bundle loadFuelData(Context context) {
		return null;
	}
	
	/**
	 * Loads the cached <em>Dynamics Fuel Data</em> from the MODE_PRIVATE {@link SharedPreferences}.
	 *
	 * @param context
	 *            the context of this application
	 *
	 * @return the cached <em>Dynamics Fuel Data</em> or null
	 */
	public static Bundle loadDynamicsFuelData(Context context) {
		return loadBundle(context, SharedPreferenceType.DYNAMICS_FUEL_DATA, true);
	}
	
	/**
	 * Loads the cached user values from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 *
	 * @return the cached user values or null
	 */
	public static Bundle loadDynamicsUserValues(Context context) {
		// check DYNAMICS_USER_VALUES (from Dynamics)
		return loadBundle(context, SharedPreferenceType.DYNAMICS_USER_VALUES, true);
	}
	
	/**
	 * Loads the cached enabled notifications mask stored in the
	 * MODE_PRIVATE {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * 
	 * @return the default enabled notifications mask or the cached mask loaded from
	 *         the MODE_PRIVATE {@link SharedPreferences}
	 */
	public static int loadEnabledNotificationsMask(Context context) {
		int result = 0;

		Bundle data = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);
		if(data != null) {
			// 0 when the mask was never stored. Use hasEnabledNotificationsMask to tell that case
			// apart from a stored 0.
			result = data.getInt(SHARED_PREFERENCES_KEY_DATA);
		}

		return result;
	}
	
	
	
	/**
	 * Loads the cached data from the <em>Last Match Result</em> from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * 
	 * @return the cached data from the <em>Last Match Result</em> or null
	 */
	public static Bundle loadLastMatchResultData(Context context) {
		Bundle result = loadBundle(context, SharedPreferenceType.LAST_MATCH_RESULT, true);
		
		if(result == null) {
			return null;
		}
		
		// Switches on the type's current format, not on the version read from the file.
		switch(SharedPreferenceType.LAST_MATCH_RESULT.version()) {
			case 1: {
				// a score stored as Integer is converted to Long
				final String key = PropellerSDKParam.SCORE.value();
				Object value = result.get(key);
				if(value instanceof Integer) {
					Long converted = ((Integer) value).longValue();
					// The old Integer entry is removed before the Long is put under the same key.
					result.remove(key);
					result.putLong(key, converted);
				}
			}
			case 0:
				// Nothing to do
			default:
				// Nothing to do
		}
		
		return result;
	}
	
	/**
	 * Loads the cached data from the <em>Last Online Match Result</em> from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * 
	 * @return the cached data from the <em>Last Online Match Result</em> or null
	 */
	public static Bundle loadLastOnlineMatchResultData(Context context) {
		Bundle result = loadBundle(context, SharedPreferenceType.LAST_ONLINE_MATCH_RESULT, true);
		
		if(result == null) {
			return null;
		}
		
		// Same Integer-to-Long score normalisation as loadLastMatchResultData, applied to the
		// online match file.
		switch(SharedPreferenceType.LAST_ONLINE_MATCH_RESULT.version()) {
		case 1: {
			// a score stored as Integer is converted to Long
			final String key = PropellerSDKParam.SCORE.value();
			Object value = result.get(key);
			if(value instanceof Integer) {
				Long converted = ((Integer) value).longValue();
				result.remove(key);
				result.putLong(key, converted);
			}
		}
		case 0:
			// Nothing to do
		default:
			// Nothing to do
		}
		return result;
	}
	
	/**
	 * Loads a {@link List} from the MODE_PRIVATE
	 * {@link SharedPreferences} of the given type.
	 * 
	 * @param context
	 *            the context of this application
	 * @param type
	 *            the shared preferences type
	 * @param reportErrors
	 *            whether to report errors to back-end
	 * 
	 * @return a {@link List} loaded from the MODE_PRIVATE SharedPreferences
	 *         or null
	 */
	private static List<Object> loadList(Context context, SharedPreferenceType type, boolean reportErrors) {
		// Null when there is no handle, no stored data, unparseable or unconvertible JSON, or an
		// unknown version. Unlike loadBundle, an empty file gives null here and not an empty List.
		List<Object> result = null;
		SharedPreferences preferences = getSharedPreferences(context, type,
				reportErrors);

		if(preferences != null) {
			int version = preferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);

			switch(version) {
				case 0:
					// Lists have only one format: a JSON array string under the "data" key.
					String listData = preferences.getString(SHARED_PREFERENCES_KEY_DATA, null);
					JSONArray jsonArrayData = JSONHelper.parseJSONArray(listData);
					try {
						// The false flag is passed through to JSONHelper.toList unchanged.
						if(jsonArrayData != null)
							result = JSONHelper.toList(jsonArrayData, false);
					} catch (JSONException e) {
						PropellerSDKUtil.log(LogLevel.WARN, e,
								"Unable to coerce JSONArray to List");
						
						PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
						if (reportErrors && analytics != null) {
							Map<String, Object> data = new HashMap<String, Object>();
							data.put(ErrorDataField.DATA.value(), listData);
							data.put(ErrorDataField.TYPE.value(), type.name());
							data.put(ErrorDataField.VERSION.value(), version);

							analytics.sendErrorAnalytics(context,
									Event.PERSISTENT_STORAGE,
									"Unable to coerce JSONArray while loading List",
									data);
						}
					}
					break;
				default:
					PropellerSDKUtil.log(LogLevel.WARN,
							"Unable to load unhandled version " + version);

					if (reportErrors) {
						Map<String, Object> data = new HashMap<String, Object>();
						data.put(ErrorDataField.TYPE.value(), type.name());
						data.put(ErrorDataField.VERSION.value(), version);

						PropellerSDKAnalytics
								.instance()
								.sendErrorAnalytics(context,
										Event.PERSISTENT_STORAGE,
										"Encountered unsupported version while loading List",
										data);
					}
					break;
			}
		}

		return result;
	}

	/**
	 * Loads the cached notification icon from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 *
	 * @param context
	 *            the context of this application
	 *
	 * @return the cached icon loaded from the MODE_PRIVATE
	 *         {@link SharedPreferences}
	 */
	public static int loadNotificationIcon(Context context) {
		Bundle data = loadBundle(context, SharedPreferenceType.NOTIFICATION_ICON, true);
		return (data == null) ? 0 : data.getInt(SHARED_PREFERENCES_KEY_DATA);
	}
	
	/**
	 * Loads the <em>Social Login</em> data from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * 
	 * @return the <em>Social Login</em> data
	 */
	public static String loadSocialLoginData(Context context) {
		String result = null;
		
		Bundle data = loadBundle(context, SharedPreferenceType.SOCIAL_LOGIN, true);
		
		if(data != null && !data.isEmpty()) {
			// The single string is stored under a key equal to the qualifier, ".social_login", as
			// storeSocialLoginData writes it.
			result = data.getString(SharedPreferenceType.SOCIAL_LOGIN.qualifier());
		}
		
		return result;
	}
	
	/**
	 * Loads the <em>Tournament Info</em> data from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * 
	 * @return the <em>Tournament Info</em> data
	 */
	public static String loadTournamentInfoData(Context context) {
		String result = null;
		
		Bundle data = loadBundle(context, SharedPreferenceType.TOURNAMENT_INFO, true);
		
		if(data != null && !data.isEmpty()) {
			// The key is the qualifier ".tournament_info", matching storeTournamentInfoData.
			result = data.getString(SharedPreferenceType.TOURNAMENT_INFO.qualifier());
		}
		
		return result;
	}
	
	/**
	 * Returns no user conditions.
	 * 
	 * @param context
	 *            the context of this application
	 *
	 * @return null
	 */
	public static Bundle loadUserConditions(Context context) {
		return null;
	}

	/**
	 * Loads a {@link Bundle} of user details from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 *
	 * @return a {@link Bundle} of user details
	 */
	public static Bundle loadUserDetails(Context context) {
		return loadUserDetails(context, true);
	}
	
	/**
	 * Loads a {@link Bundle} of user details from the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * @param reportErrors whether or not to report errors
	 * 
	 * @return a {@link Bundle} of user details
	 */
	public static Bundle loadUserDetails(Context context, boolean reportErrors) {
		return loadBundle(context, SharedPreferenceType.USER_DETAILS, reportErrors);
	}
	
	/**
	 * Returns no user values.
	 * 
	 * @param context
	 *            the context of this application
	 *
	 * @return null
	 */
	public static Bundle loadUserValues(Context context) {
		return null;
	}

	/**
	 * Stores the <em>Application</em> data in the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param activity
	 *            the launching activity of this application
	 * 
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeApplicationData(Activity activity) {
		// False when the APPLICATION file cannot be opened or loaded.
		boolean result = false;
		
		// The existing entries are loaded first so the first-run flag can be derived from what is
		// already stored.
		Bundle data = loadBundle(activity, SharedPreferenceType.APPLICATION, true);
		
		if(data != null) {
			data.putString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY, 
					activity.getClass().getName());
			data.putInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON, 
					PropellerSDKUtil.getApplicationIconResId(activity));
			
			// first run only if there isn't mention of it having been ran before
			boolean firstRun = !data.containsKey(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN);
			// The first store writes true. Every later store finds the key and writes false, so
			// only one launch ever sees a first run.
			data.putBoolean(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN, firstRun);
			
			result = storeBundle(activity, SharedPreferenceType.APPLICATION, data, true);
		}
		
		return result;
	}

	/**
	 * Stores a {@link Bundle} in the MODE_PRIVATE
	 * {@link SharedPreferences} of the given type.
	 * 
	 * @param context
	 *            the context of this application
	 * @param type
	 *            the shared preferences type
	 * @param data
	 *            the data to store
	 * @param reportErrors
	 *            whether to report errors to back-end
	 * 
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	private static boolean storeBundle(Context context, SharedPreferenceType type, Bundle data, boolean reportErrors) {
		// False when there is no preferences handle or when commit fails.
		boolean result = false;
		SharedPreferences preferences = getSharedPreferences(context, type,
				reportErrors);
		
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			// A null or empty Bundle clears the whole file, version key included, so the next load
			// reads it as version 0 and gets an empty Bundle.
			if(data != null && !data.isEmpty()) {
				int currentVersion = preferences.getInt(
						SHARED_PREFERENCES_KEY_VERSION, 0);
				int version = type.version();
				
				// if versions don't match, the old data is discarded
				if(currentVersion != version) {
					// Editor.clear is applied before the editor's puts at commit time, whatever
					// the call order. Entries written in the old format are removed, and the new
					// ones below survive.
					editor.clear();
				}
				
				// Writes in the type's own format, while the version read above only decides
				// whether the old contents are cleared.
				switch(type.version()) {
					case 1:
						// store in bundle as JSON string
						JSONObject dataAsJSONObject = null;
						
						try {
							dataAsJSONObject = JSONHelper.toJSONObject(data);
						} catch (JSONException e) {
							PropellerSDKUtil.log(LogLevel.WARN, e,
									"Unable to coerce Bundle into JSONObject");
							
							PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
							if(reportErrors && analytics != null) {
								Map<String, Object> errorData = new HashMap<String, Object>();
								errorData.put(ErrorDataField.TYPE.value(), type.name());
								errorData.put(ErrorDataField.VERSION.value(), version);
								
								analytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE,
										"Unable to coerce to JSONObject while storing Bundle", errorData);
							}
							return false;
						}
						// The version key is written next to the JSON so loadBundle picks the JSON
						// branch on the next read.
						editor.putInt(SHARED_PREFERENCES_KEY_VERSION, version);
						editor.putString(SHARED_PREFERENCES_KEY_DATA, dataAsJSONObject.toString());
						break;
					case 0:
						// copy raw data into preferences
						Iterator<String> iterator = data.keySet().iterator();
						while(iterator.hasNext()) {
							String key = iterator.next();
							if(key != null) {
								Object dataValue = data.get(key);
								if(dataValue != null) {
									// SharedPreferences has no double setter, so Double values
									// reach the unhandled-type branch here, although loadBundle
									// accepts them.
									if(dataValue instanceof String) {
										editor.putString(key, (String) dataValue);
									} else if(dataValue instanceof Long) {
										editor.putLong(key, (Long) dataValue);
									} else if(dataValue instanceof Integer) {
										editor.putInt(key, (Integer) dataValue);
									} else if(dataValue instanceof Float) {
										editor.putFloat(key, (Float) dataValue);
									} else if(dataValue instanceof Boolean) {
										editor.putBoolean(key, (Boolean) dataValue);
									} else {
										PropellerSDKUtil.log(LogLevel.WARN, "Unable to store unhandled type for " + key);
										
										PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
										if(reportErrors && analytics != null) {
											Map<String, Object> errorData = new HashMap<String, Object>();
											errorData.put(ErrorDataField.KEY.value(), key);
											errorData.put(ErrorDataField.DATA.value(), dataValue.getClass().getSimpleName());
											errorData.put(ErrorDataField.TYPE.value(), type.name());
											errorData.put(ErrorDataField.VERSION.value(), version);
											
											analytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE,
													"Encountered unhandled type while storing Bundle", errorData);
										}
									}
								} else {
									// A key mapped to null in the Bundle deletes that preference,
									// so callers can remove single entries.
									editor.remove(key);
								}
							}
						}
						break;
					default:
						PropellerSDKUtil.log(LogLevel.WARN, "Unable to store unhandled version " + version);
						
						if(reportErrors) {
							Map<String, Object> errorData = new HashMap<String, Object>();
							errorData.put(ErrorDataField.TYPE.value(), type.name());
							errorData.put(ErrorDataField.VERSION.value(), version);
							
							PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE,
									"Encountered unsupported version while storing Bundle", errorData);
						}
						break;
				}
			} else { // no data, clear storage
				editor.clear();
			}
			// commit writes synchronously and returns whether the write to disk succeeded. That
			// return value is what this method reports.
			result = editor.commit();
			
			PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
			if(!result && reportErrors && analytics != null) {
				Map<String, Object> errorData = new HashMap<String, Object>();
				errorData.put(ErrorDataField.TYPE.value(), type.name());
				
				analytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE,
						"Unable to commit changes while storing Bundle", errorData);
			}
		}
		
		return result;
	}
	
	/**
	 * Stores a {@link List} of analytics events in the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 *
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the data to store
	 *
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeCachedAnalyticsEvents(Context context, List<Object> data) {
		// Errors are not reported through analytics when storing the analytics event cache itself;
		// they are only logged.
		return storeList(context, SharedPreferenceType.ANALYTICS_EVENTS, data, false);
	}
	
	/**
	 * Stores a {@link Bundle} of cached image data in the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 *
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the data to store
	 *
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeCachedImageData(Context context, Bundle data) {
		return storeBundle(context, SharedPreferenceType.CACHED_IMAGE, data, true);
	}
	
	/**
	 * Stores the cooldown data for the specified cooldown in the
	 * MODE_PRIVATE {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * @param cooldownId
	 *            the id of the cooldown
	 * @param cooldown
	 *            the cooldown time
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeCooldownData(Context context, String cooldownId, Long cooldown) {
		boolean result = false;
		// Read-modify-write: other cooldowns in the same file are kept, and this id's value
		// is added or replaced.
		Bundle data = loadBundle(context, SharedPreferenceType.COOLDOWN, true);
		if(data != null) {
			// The boxed cooldown is unboxed by putLong.
			data.putLong(cooldownId, cooldown);
			result = storeBundle(context, SharedPreferenceType.COOLDOWN, data, true);
		}
		return result;
	}
	
	/**
	 * Stores the cached <em>Dynamic Data</em> in the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the <em>Dynamic Data</em> to store
	 * 
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeDynamicData(Context context, Bundle data) {
		return storeBundle(context, SharedPreferenceType.DYNAMIC_DATA, data, true);
	}
	
	/**
	 * Stores the cached enabled notifications mask in the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * @param mask
	 *            the enabled notifications mask to store
	 * 
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeEnabledNotificationsMask(Context context, int mask) {
		boolean result = false;
		
		// Loaded first so a version mismatch or load failure prevents the write. If the load
		// returns null, nothing is stored and false is returned.
		Bundle data = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, true);
		if(data != null) {
			data.putInt(SHARED_PREFERENCES_KEY_DATA, mask);
			result = storeBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, data, true);
		}
		
		return result;
	}
	
	/**
	 * Does not store anything.
	 * 
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the fuel data
	 * 
	 * @return <code>false</code>
	 */
	public static boolean storeFuelData(Context context, Bundle data) {
		return false;
	}
	
	/**
	 * Stores the cached data for the <em>Last Match Result</em> in the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the data to store
	 * 
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeLastMatchResultData(Context context, Bundle data) {
		return storeBundle(context, SharedPreferenceType.LAST_MATCH_RESULT, data, true);
	}
	
	/**
	 * Stores the cached data for the <em>Last Online Match Result</em> in the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the data to store
	 * 
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeLastOnlineMatchResultData(Context context, Bundle data) {
		return storeBundle(context, SharedPreferenceType.LAST_ONLINE_MATCH_RESULT, data, true);
	}
	
	/**
	 * Stores a {@link List} in the MODE_PRIVATE {@link SharedPreferences} of
	 * the given type.
	 * 
	 * @param context
	 *            the context of this application
	 * @param type
	 *            the shared preferences type
	 * @param data
	 *            the data to store
	 * @param reportErrors
	 *            whether to report errors to back-end
	 * 
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	private static boolean storeList(Context context, SharedPreferenceType type, List<Object> data, boolean reportErrors) {
		boolean result = false;
		// Same flow as storeBundle, but the only accepted format is version 0 JSON.
		SharedPreferences preferences = getSharedPreferences(context, type, reportErrors);
		
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			// A null or empty List clears the file, after which loadList returns null.
			if(data != null && !data.isEmpty()) {
				int currentVersion = preferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
				int version = type.version();
				
				// if versions don't match, the old data is discarded
				if(currentVersion != version) {
					// Applied before the puts below at commit time, so only the new array and
					// version remain.
					editor.clear();
				}
				
				switch(type.version()) {
					case 0:
						// store as JSON string
						JSONArray dataAsJSONArray = null;
						
						try {
							dataAsJSONArray = JSONHelper.toJSONArray(data);
						} catch (JSONException e) {
							PropellerSDKUtil.log(LogLevel.WARN, e,
									"Unable to coerce List into JSONArray");
							
							PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
							if(reportErrors && analytics != null) {
								Map<String, Object> errorData = new HashMap<String, Object>();
								errorData.put(ErrorDataField.TYPE.value(), type.name());
								errorData.put(ErrorDataField.VERSION.value(), version);
								
								analytics.sendErrorAnalytics(context, Event.PERSISTENT_STORAGE,
										"Unable to coerce to JSONArray while storing List", errorData);
							}
							return false;
						}
						
						// The whole list replaces the previous array. Lists are never merged.
						editor.putInt(SHARED_PREFERENCES_KEY_VERSION, version);
						editor.putString(SHARED_PREFERENCES_KEY_DATA, dataAsJSONArray.toString());
						break;
					default:
						PropellerSDKUtil.log(LogLevel.WARN, "Unable to store unhandled version " + version);
						
						if(reportErrors) {
							Map<String, Object> errorData = new HashMap<String, Object>();
							errorData.put(ErrorDataField.TYPE.value(), type.name());
							errorData.put(ErrorDataField.VERSION.value(), version);
							
							PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE,
									"Encountered unsupported version while storing List", errorData);
						}
						
						break;
				}
			} else { // no data, clear storage
				editor.clear();
			}
			// Synchronous write. False is returned and reported when the disk write fails.
			result = editor.commit();

			if(!result && reportErrors) {
				Map<String, Object> errorData = new HashMap<String, Object>();
				errorData.put(ErrorDataField.TYPE.value(), type.name());
				
				PropellerSDKAnalytics.instance().sendErrorAnalytics(context, Event.PERSISTENT_STORAGE,
						"Unable to commit changes while storing List", errorData);
			}
		}
		
		return result;
	}

	/**
	 * Stores the cached notification icon in the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 *
	 * @param context
	 *            the context of this application
	 * @param resourceId
	 *            the resource id to store
	 *
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeNotificationIcon(Context context, int resourceId) {
		boolean result = false;
		// Zero and negative ids are never stored, and the method returns false for them. Only a
		// positive resource id is written.
		if(resourceId > 0) {
			// A fresh Bundle is enough because the file holds this single value. Version 0 stores
			// merge by key, so the old id is overwritten.
			Bundle data = new Bundle();
			data.putInt(SHARED_PREFERENCES_KEY_DATA, resourceId);
			result = storeBundle(context, SharedPreferenceType.NOTIFICATION_ICON, data, true);
		}
		return result;
	}
	
	/**
	 * Stores <em>Social Login</em> data in the
	 * MODE_PRIVATE {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the <em>Social Login</em> data to store
	 * 
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeSocialLoginData(Context context, String data) {
		boolean result = false;
		
		Bundle dataBundle = loadBundle(context, SharedPreferenceType.SOCIAL_LOGIN, true);
		if(dataBundle != null) {
			// A null string puts a null entry, which storeBundle turns into removal of the stored
			// login data.
			dataBundle.putString(SharedPreferenceType.SOCIAL_LOGIN.qualifier(), data);
			result = storeBundle(context, SharedPreferenceType.SOCIAL_LOGIN, dataBundle, true);
		}
		return result;
	}
	
	/**
	 * Stores <em>Tournament Info</em> in the
	 * MODE_PRIVATE {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the <em>Tournament Info</em> to store
	 * 
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeTournamentInfoData(Context context, String data) {
		boolean result = false;
		
		Bundle dataBundle = loadBundle(context, SharedPreferenceType.TOURNAMENT_INFO, true);
		if(dataBundle != null) {
			// As with social login, passing null removes the stored tournament info on store.
			dataBundle.putString(SharedPreferenceType.TOURNAMENT_INFO.qualifier(), data);
			result = storeBundle(context, SharedPreferenceType.TOURNAMENT_INFO, dataBundle, true);
		}
		return result;
	}
	
	/**
	 * Does not store anything.
	 * 
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the user conditions
	 * 
	 * @return <code>false</code>
	 */
	public static boolean storeUserConditions(Context context, Bundle data) {
		return false;
	}
	
	/**
	 * Stores a {@link Bundle} of user details in the MODE_PRIVATE
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the data to store
	 * 
	 * @return <code>true</code> if the data was stored successfully;
	 *         <code>false</code> otherwise
	 */
	public static boolean storeUserDetails(Context context, Bundle data) {
		return storeBundle(context, SharedPreferenceType.USER_DETAILS, data, true);
	}
	
	/**
	 * Does not store anything.
	 * 
	 * @param context
	 *            the context of this application
	 * @param data
	 *            the user values
	 * 
	 * @return <code>false</code>
	 */
	public static boolean storeUserValues(Context context, Bundle data) {
		return false;
	}

}
