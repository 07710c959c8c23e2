/*
 * Serves as the static front end a host game uses to run an embedded online SDK: the host forwards
 * its Activity lifecycle and results, calls initialize once an Activity is recorded, and launch
 * starts PropellerSDKActivity for result. Static fields hold the current Activity, the single
 * instance, the environment, push tokens and a pending deep link, and both static and instance
 * methods use them. Server calls go through FuelAPI callbacks that persist replies with
 * PropellerSDKStorage and report to the host by listener or local broadcast. Notifications,
 * tournament alarms, match result retries, social prompts and virtual goods transactions also run
 * through here.
 */
package com.solvefen.lib.propeller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import com.turbomanage.httpclient.HttpResponse;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the notification listener so that PropellerSDKNotificationManager.setEnabled can call
 * back into the singleton. Implements the transaction listener so that FuelTransactionAPI delivers
 * virtual goods replies to fuelTransactionAPICallback. The constructor is private, and the only
 * instance is the one initializeCore stores in sInstance.
 */
public final class PropellerSDK implements PropellerSDKNotificationListener, FuelTransactionAPIListener
{
	/**
	 * Bundle keys shared by the notification paths. The push path reads aps, payload and
	 * customData from the incoming Intent. scheduleTournamentNotification writes ticker, title,
	 * text, number and deepLink, and handleLocalNotification and handleDeepLinkData read those
	 * back under the same names.
	 */
	private static final String NOTIFICATION_KEY_APS = "aps";
	private static final String NOTIFICATION_KEY_CUSTOM_DATA = "customData";
	private static final String NOTIFICATION_KEY_DEEP_LINK = "deepLink";
	private static final String NOTIFICATION_KEY_NUMBER = "number";
	private static final String NOTIFICATION_KEY_PAYLOAD = "payload";
	private static final String NOTIFICATION_KEY_TEXT = "text";
	private static final String NOTIFICATION_KEY_TICKER = "ticker";
	private static final String NOTIFICATION_KEY_TITLE = "title";

    /**
     * Host callback replaced by each launch and delayedLaunch. Lifecycle forwarding, social
     * actions and result handling all go to whichever listener was passed last; while it is null
     * those calls are dropped.
     */
    private PropellerSDKListener mListener;

	/**
	 * The game id, secret, device id, platform and OS version set in the constructor are copied
	 * into every launch Intent by getLaunchParams.
	 */
	private String mGameId;
	private String mGameSecret;
    private String mDeviceId;
	private String mPlatform;
	private String mOSVersion;
    /**
     * Reset to "en" by each initialize call and changed by setLanguageCode; sent as the language
     * code on the next launch.
     */
    private String mGameLangCode;
    /**
     * Reset to CURRENT_AUTO by initialize and changed by setOrientation; launch falls back to
     * CURRENT_AUTO while it is null.
     */
    private PropellerSDKOrientation mGameOrientation;

	/**
	 * Last total from requestChallengeCounts. It is zeroed by initialize and when
	 * updateUserDetails receives an empty Bundle, and syncChallengeCounts rebroadcasts it
	 * unchanged when its request cannot be sent.
	 */
	private int mChallengeCount;

	/**
	 * Capabilities per social provider, parsed by initialize. hasSocialLogin, hasSocialShare and
	 * hasSocialInvite query it, so initialize must run before any of them or before launch.
	 */
	private PropellerSDKSocialProviderManager mSocialProviderManager;
	/**
	 * The social action waiting for the host's completion call. sdkSocialActionCompleted
	 * relaunches the SDK only when the completed action equals this value, and then clears it.
	 */
	private PropellerSDKSocialAction mSocialActionInitiated;

	/**
	 * Result Intent parked by onActivityResult; the next onResume consumes it and sets it back to
	 * null.
	 */
	private Intent mResultData;

    /**
     * Null until initializeCore succeeds. Static entry points that need instance state either
     * check it for null or assume initialize has already run.
     */
    private static PropellerSDK sInstance;
    /**
     * Set to PRODUCTION by initializeCore when still null, then read for logging, the analytics id
     * and the URLs used by the constructor.
     */
    private static PropellerSDKEnvironment sEnvironment;
	/**
	 * Set by the SDK activity through setPropellerSDKActivity. isLaunched tests it to refuse a
	 * second launch and to send deep links straight to the open page.
	 */
	private static PropellerSDKActivity sPropellerSDKActivity;
	private static PropellerSDKNotificationListener sNotificationListener;

	/**
	 * Set by handleNotification when a deep link arrives while the SDK page is not shown. onResume
	 * consumes it once and broadcasts an implicit launch.
	 */
	private static PropellerSDKApplicationState sNotificationApplicationState;
	/**
	 * Deep link from the latest notification. It is held until processDeepLinkForLaunch merges it
	 * into the launch parameters or processDeepLinkForWebView hands it to the page; each of them
	 * clears it.
	 */
	private static Bundle sDeepLinkData;
	/**
	 * Token currently registered with the server. It is null while push is disabled, whereas
	 * sNotificationTokenCache below keeps the last token the host supplied.
	 */
	private static String sNotificationToken;
	private static String sNotificationTokenCache;
	/**
	 * True when the server update for a token change could not be sent. The next successful user
	 * info reply resends it once.
	 */
	private static boolean sRequestUpdatePushNotificationDetails;
	/**
	 * Whether the last sdkSocialLoginCompleted call carried login data. getHostLoginData reports
	 * it for each login provider in the launch parameters.
	 */
	private static boolean sHasHostLoggedIn;
	/**
	 * Set just before launch starts the SDK activity, so that the host's following onPause is not
	 * counted as a move to the background.
	 */
	private static boolean sIsStartingPropellerSDKActivity;

	/**
	 * Current host Activity, replaced by every lifecycle entry point. Almost every request,
	 * broadcast and storage call here uses it as its Context.
	 */
	static Activity sActivity;
	/**
	 * Set by onPause when the host pauses without finishing. onResume turns it into a single
	 * resume analytics event.
	 */
	static boolean sApplicationHasResumedFromBackground;

	/**
	 * Passes the singleton as the callback target, so a successful change reaches
	 * sdkOnNotificationDisabled. A null type returns false and leaves the settings untouched.
	 */
	public static boolean disableNotification(PropellerSDKNotificationType notificationType)
	{
		return (notificationType != null) ? PropellerSDKNotificationManager.setEnabled(sActivity, false, PropellerSDK.instance(), notificationType) : false;
	}

	/**
	 * Same routing as disableNotification, but a successful change reaches
	 * sdkOnNotificationEnabled.
	 */
	public static boolean enableNotification(PropellerSDKNotificationType notificationType)
	{
		return (notificationType != null) ? PropellerSDKNotificationManager.setEnabled(sActivity, true, PropellerSDK.instance(), notificationType) : false;
	}

	static PropellerSDKEnvironment getEnvironment()
	{
		return PropellerSDK.sEnvironment;
	}

	public static PropellerSDK instance()
	{
		return PropellerSDK.sInstance;
	}

	private static boolean isLaunched()
	{
		return (null != PropellerSDK.sPropellerSDKActivity);
	}

	/**
	 * A null context or type reports the notification type as disabled rather than throwing.
	 */
	public static boolean isNotificationEnabled(Context context, PropellerSDKNotificationType notificationType)
	{
		return (context != null && notificationType != null) ? PropellerSDKNotificationManager.isEnabled(context, notificationType) : false;
	}

	private static boolean isValidGameId(String gameId)
	{
    	return !TextUtils.isEmpty(gameId);
    }

	private static boolean isValidGameOrientation(String gameOrientation)
    {
    	return (PropellerSDKOrientation.findByValue(gameOrientation) != null);
    }

	private static boolean isValidGameSecret(String gameSecret)
	{
    	return !TextUtils.isEmpty(gameSecret);
    }

	private static boolean isValidMatchId(String matchId)
    {
    	return !TextUtils.isEmpty(matchId);
    }

	/**
	 * All three keys must be present and each value must be valid. The tournament and match ids
	 * must be non-empty strings, while the score only has to be non-null, of any type. For
	 * example, tournament id "t1", match id "" and score 10 fails on the match id.
	 */
	private static boolean isValidMatchResult(Bundle matchResultData)
	{
		return (matchResultData != null) &&
			   matchResultData.containsKey(PropellerSDKParam.TOURNAMENT_ID.value()) &&
			   matchResultData.containsKey(PropellerSDKParam.MATCH_ID.value()) &&
			   matchResultData.containsKey(PropellerSDKParam.SCORE.value()) &&
			   isValidTournamentId(matchResultData.getString(PropellerSDKParam.TOURNAMENT_ID.value())) &&
			   isValidMatchId(matchResultData.getString(PropellerSDKParam.MATCH_ID.value())) &&
			   isValidScore(matchResultData.get(PropellerSDKParam.SCORE.value()));
	}

	private static boolean isValidScore(Object score)
    {
    	return (score != null);
    }

	private static boolean isValidTournamentId(String tournamentId)
    {
    	return !TextUtils.isEmpty(tournamentId);
    }

    /**
     * Only checks that java.net.URI can parse the text, so a relative string such as "abc" passes.
     * Empty or null text is rejected before any parsing.
     */
    private static boolean isValidUrl(String url)
    {
    	if (!TextUtils.isEmpty(url))
    	{
	    	try
	    	{
				new URI(url);
				return true;
			}
	    	catch (URISyntaxException e)
	    	{ }
    	}
    	return false;
    }

	/**
	 * Cancelled results and results for other request codes are ignored. The host Activity is
	 * recorded first because the later onResume handling uses it.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
		PropellerSDK.setActivity(activity);

		// Allow the next step of processing to be done in onResume() instead of doing
		// it here where there could be a resume state issue on the web view

		PropellerSDK sdk = PropellerSDK.instance();
    	// REQUEST_CODE is the request code launch() passes to startActivityForResult. The result is
    	// only stored here and is processed in onResume.
    	if (sdk != null && requestCode == PropellerSDKConstant.REQUEST_CODE && resultCode != Activity.RESULT_CANCELED)
    	{
    		if (data == null)
    		{
    			// A non-cancelled result with no Intent is reported at once, because there is
    			// nothing to park for onResume.
    			sdk.reportSdkFailed(activity, "Missing or undefined expected Intent");
    		}
    		else
    		{
    			// Only one result is kept; a second result arriving before onResume replaces the
    			// first.
    			sdk.mResultData = data;
    		}
    	}
    }

	/**
	 * Records the Activity first, because initialize asserts that sActivity is already set, and
	 * only then runs the notification and storage steps for it.
	 */
	public static void onCreate(Activity activity)
    {
		PropellerSDK.setActivity(activity);
    	PropellerSDKUtil.clearNotifications(activity);
    	PropellerSDKStorage.storeApplicationData(activity);
    }

	/**
	 * Runs in two cases. The pause caused by launch starting the SDK activity only clears the
	 * start flag. Any other pause records a move to the background unless the activity is
	 * finishing, and onResume reports that move.
	 */
	public static void onPause(Activity activity)
    {
		PropellerSDK.setActivity(activity);
		// The start flag is consumed here, so only the one pause right after launch is skipped.
		if (sIsStartingPropellerSDKActivity){
            sIsStartingPropellerSDKActivity = false;
		}
        else{
		// Use finishing() state to determine activity pause and stop states
		// On resume if finishing is false, do not track this as an application run
		sApplicationHasResumedFromBackground = !activity.isFinishing();
        }
    }

	/**
	 * Runs three independent steps in order. First, a resume analytics event when onPause saw a
	 * move to the background. Second, a one-time implicit launch broadcast for a pending
	 * notification state. Third, handling of a result parked by onActivityResult.
	 */
	public static void onResume(Activity activity)
    {
		PropellerSDK.setActivity(activity);
		if (PropellerSDK.sApplicationHasResumedFromBackground)
		{
			// Cleared before sending, so each move to the background produces at most one resume
			// event.
			PropellerSDK.sApplicationHasResumedFromBackground = false;
			PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
	    	// The resume event needs an analytics instance that allows sending; the active-user
	    	// event also needs a valid stored user.
	    	if (analytics != null && analytics.shouldSendAnalytics(activity))
			{
	    		Map<PropellerSDKAnalytics.Property, Object> eventData = new HashMap<PropellerSDKAnalytics.Property, Object>();
	    		eventData.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");
				analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.APP_RUN, eventData);

				if (PropellerSDKUtil.hasValidUser(activity))
				{
		    		Map<PropellerSDKAnalytics.Property, Object> userEventData = new HashMap<PropellerSDKAnalytics.Property, Object>();
		    		userEventData.put(PropellerSDKAnalytics.Property.CONTEXT, "resume");
					analytics.sendAnalytics(activity, PropellerSDKAnalytics.Event.ACTIVE_USER, userEventData);
				}
			}
		}

		if (PropellerSDK.sNotificationApplicationState != null)
		{
			PropellerSDKApplicationState applicationState = PropellerSDK.sNotificationApplicationState;
			// Cleared before broadcasting, so the notification state is delivered exactly once.
			PropellerSDK.sNotificationApplicationState = null;

			if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS))
			{
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Notification application state: " + applicationState.value());
			}
			broadcastImplicitLaunch(activity, applicationState);
		}
		else
		if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS))
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Notification application state is not defined");
		}

		PropellerSDK sdk = PropellerSDK.instance();
		if (sdk != null && sdk.mResultData != null)
		{
			Intent data = sdk.mResultData;
			// Cleared before the handlers run, so a failure inside them cannot replay the same
			// result on the next resume.
			sdk.mResultData = null;

			// Normally onResume is not the place to handle callback processing, however
			// this depends on the activity set by onResume to function. Otherwise there
			// is a good chance of a resume state exception being thrown

			String key = activity.getApplicationContext().getPackageName() + ".intent_extra_psdk_result";
			// The key carries the host package name, like the extra names launch uses. A missing
			// parcelable is reported as an SDK failure.
			PropellerSDKResult result = data.getParcelableExtra(key);
			if (result == null)
			{
				sdk.reportSdkFailed(activity, "Missing or undefined Intent extra " + key);
			}
			else
			{
				PropellerSDKResult.State state = result.getState();
				if (state == null)
				{
					sdk.reportSdkFailed(activity, "Result state is not set");
				}
				else
				{
					// States other than SUCCESS and FAILED are dropped without any callback.
					switch (state)
					{
						case SUCCESS:

							sdk.handleActivityResultSuccess(activity, result);
							break;

						case FAILED:

							sdk.handleActivityResultFailed(activity, result);
							break;

						default:

							break;
					}

					if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY))
					{
						PropellerSDKUtil.dumpMemoryInfo(true);
					}
				}
			}
		}
    }

	/**
	 * Initializes with null social attributes, so the provider manager is built from nothing and
	 * holds no providers.
	 */
	public static void initialize(String gameId, String gameSecret)
	{
        initialize(gameId, gameSecret, null);
	}

	/**
	 * Order matters. initializeCore creates the instance, and its constructor starts analytics,
	 * FuelAPI and the dynamic data request. After that the dynamic URLs are checked and the
	 * instance fields reset. Cooldowns and notification defaults are restored before the match
	 * result backlog and the tournament sync are sent.
	 */
	private static void initialize(String gameId, String gameSecret, String socialLoginAttributes)
	{
		initializeCore(gameId, gameSecret);

		// These URLs are read from PropellerSDKDynamicData for the current Activity, and each must
		// parse as a URI or the assertions below throw.
		String onlineSdkUrl = (String) PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity);
		String tournamentApiServer = (String) PropellerSDKDynamicData.TOURNAMENT_API_URL.value(sActivity);
		String challengeApiServer = (String) PropellerSDKDynamicData.CHALLENGE_API_URL.value(sActivity);
		String cdnApiServer = (String) PropellerSDKDynamicData.CDN_API_URL.value(sActivity);
		String transactionApiServer = (String) PropellerSDKDynamicData.TRANSACTION_API_URL.value(sActivity);

		// These checks run after initializeCore, so if one of them throws, the instance already
		// exists.
		Assert.assertTrue("The online SDK server URL is undefined or the format is invalid", isValidUrl(onlineSdkUrl));
		Assert.assertTrue("The Tournament API server URL is undefined or the format is invalid", isValidUrl(tournamentApiServer));
		Assert.assertTrue("The Challenge API server URL is undefined or the format is invalid", isValidUrl(challengeApiServer));
		Assert.assertTrue("The CDN API server URL is undefined or the format is invalid", isValidUrl(cdnApiServer));
		Assert.assertTrue("The TRANSACTION API server URL is undefined or the format is invalid", isValidUrl(transactionApiServer));

		// On a repeated call initializeCore keeps the existing instance, but the fields below are
		// still reset and the startup requests are sent again.
		PropellerSDK sdk = PropellerSDK.instance();
		PropellerSDK.sHasHostLoggedIn = false;
        sdk.mSocialActionInitiated = null;
        sdk.mSocialProviderManager = parseSocialProviderManager(socialLoginAttributes);
        sdk.mGameOrientation = PropellerSDKOrientation.CURRENT_AUTO;
        sdk.mGameLangCode = "en";
        sdk.mChallengeCount = 0;

		sdk.initCooldowns();
		sdk.initNotifications();

		// The backlog resubmission and the tournament request run last, after the provider
		// manager, cooldowns and notification settings are in place; the tournament reply is
		// stored without being broadcast.
		sdk.processMatchResultBacklog();
        sdk.requestTournamentInfo(false);
	}

	/**
	 * Builds the JSON that the private initialize parses: one provider entry whose cap array holds
	 * the quoted action value for each enabled flag and JSON null for each disabled one. With
	 * socialLogin true and the other two false, the array becomes the quoted LOGIN value followed
	 * by two nulls; parseSocialProviderManager then drops the nulls.
	 */
	public static void initialize(String gameId, String gameSecret, boolean socialLogin, boolean socialInvite, boolean socialShare)
	{
        List<String> attributes = new ArrayList<String>();
        attributes.add(socialLogin ? "\"" + PropellerSDKSocialAction.LOGIN.value() + "\"" : "null");
        attributes.add(socialInvite ? "\"" + PropellerSDKSocialAction.INVITE.value() + "\"" : "null");
        attributes.add(socialShare ? "\"" + PropellerSDKSocialAction.SHARE.value() + "\"" : "null");

        // The provider name is fixed here; only the capability list changes with the flags.
        String jsonAttr = "{\"social\":[{\"provider\":\"facebook\",\"cap\":[" + TextUtils.join(",", attributes) + "]}]}";
        initialize(gameId, gameSecret, jsonAttr);
	}

	/**
	 * The first call validates the id and secret, requires a recorded Activity, settles the
	 * environment and builds the instance. Later calls only log a warning and keep the first
	 * instance and its credentials.
	 */
	private static void initializeCore(String gameId, String gameSecret)
	{
		if (PropellerSDK.instance() != null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to re-initialize the Propeller SDK");
		}
		else
		{
			Assert.assertTrue("The game ID is undefined or the format is invalid", isValidGameId(gameId));
			Assert.assertTrue("The game secret is undefined or the format is invalid", isValidGameSecret(gameSecret));

			// A lifecycle entry point such as onCreate must have recorded an Activity, so
			// initialize cannot be the host's first call.
			Assert.assertNotNull("Must call setActivity() first", PropellerSDK.sActivity);

            // An environment chosen before this call is kept; otherwise production is used.
            if (sEnvironment == null) {
                sEnvironment = PropellerSDKEnvironment.PRODUCTION;
            }
            PropellerSDK.sInstance = new PropellerSDK(gameId, gameSecret, sEnvironment);

            // Sent after sInstance is assigned, because requestUserInfo returns false while the
            // instance is still null.
            PropellerSDK.requestUserInfo();
		}
	}

	public static void initializeDynamics(String gameId, String gameSecret)
	{
	}

	/**
	 * Needs sActivity, because the device id, the Fuel API URL check and the analytics setup all
	 * read it. Analytics is started before FuelAPI, and initFuelAPI also sends the dynamic data
	 * request.
	 */
	private PropellerSDK(String gameId, String gameSecret, PropellerSDKEnvironment environment)
	{
		Assert.assertNotNull("The SDK environment is undefined", environment);

		// Checked before any field is assigned, so a bad URL stops construction and sInstance
		// stays null.
		String fuelApiServer = (String) PropellerSDKDynamicData.FUEL_API_URL.value(sActivity);
		Assert.assertTrue("The Fuel API server URL is undefined or the format is invalid", isValidUrl(fuelApiServer));

		mGameId = gameId;
		mGameSecret = gameSecret;
		mDeviceId = PropellerSDKUtil.getUID(sActivity);
		mPlatform = Build.MODEL;
		// Stored as text such as "level 19", then sent as the OS version in analytics and in the
		// launch parameters.
		mOSVersion = "level " + Build.VERSION.SDK_INT;

		// Runs after mGameId and mGameSecret are set, because the log entries read them.
		logSDKInfo();

		// Initialize analytics

		initAnalytics(gameId, environment.analyticsId());

		// Initialize FuelAPI

		initFuelAPI(gameId, gameSecret);
	}

	/**
	 * Writes three log entries at INFO, DEBUG and VERBOSE levels, so the URLs and the analytics id
	 * appear only at the most detailed level. It reads sEnvironment, which initializeCore sets
	 * before constructing the instance.
	 */
	private void logSDKInfo()
	{
		/* Library version */

		StringBuilder buf = new StringBuilder(1024);
		buf.append("Client Version: ").append(PropellerSDKConstant.CLIENT_VERSION).append("\n");
		buf.append("Library Version: ").append(PropellerSDKConstant.LIBRARY_VERSION);
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.INFO, buf.toString());

		/* Environment data */

		String environment = sEnvironment.value();
		String environmentHumanReadable = String.valueOf(sEnvironment);
		String gameId = mGameId;

		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Environment: " + environment + " ("
				+ environmentHumanReadable + ")" + "\n" + "Game ID: " + gameId);

		/* Debugging */

		// The game secret itself is never written to the log
		String gameSecret = TextUtils.isEmpty(mGameSecret) ? "undefined" : "[hidden]";
		// These URLs come straight from the environment, not from PropellerSDKDynamicData, so they
		// can differ from the URLs that initialize checks.
		String onlineSdkUrl = sEnvironment.onlineSdkUrl();
		String fuelApiUrl = sEnvironment.fuelApiUrl();
		String tournamentApiUrl = sEnvironment.tournamentApiUrl();
		String challengeApiUrl = sEnvironment.challengeApiUrl();
		String cdnApiUrl = sEnvironment.cdnApiUrl();
		String transactionApiUrl = sEnvironment.transactionApiUrl();
		String analyticsId = sEnvironment.analyticsId();

		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.VERBOSE,
							"Game Secret: " + gameSecret + "\n" +
							"Online SDK URL: " + onlineSdkUrl + "\n" +
							"Fuel API URL: " + fuelApiUrl + "\n" +
							"Tournament API URL: " + tournamentApiUrl + "\n" +
							"Challenge API URL: " + challengeApiUrl + "\n" +
							"CDN API URL: " + cdnApiUrl + "\n" +
							"Transaction API URL: " + transactionApiUrl + "\n" +
							"Analytics ID: " + analyticsId);
	}

	/**
	 * Every public lifecycle entry point calls this first, so a null Activity fails the assertion
	 * instead of silently keeping the previous one.
	 */
	private static void setActivity(Activity activity)
	{
		Assert.assertNotNull("The Activity set for the SDK is null", activity);
		PropellerSDK.sActivity = activity;
	}

	static void setPropellerSDKActivity(PropellerSDKActivity propellerSDKActivity)
	{
		PropellerSDK.sPropellerSDKActivity = propellerSDKActivity;
	}

	public static void setNotificationListener(PropellerSDKNotificationListener listener)
	{
		PropellerSDK.sNotificationListener = listener;
	}

	/**
	 * Compares the new token with the last token the host supplied, so passing the same token
	 * again does nothing. A non-empty token is registered only while push is enabled and nothing
	 * is registered yet; an empty one clears the registration only while push is disabled. In
	 * every other case, including replacing one registered token with another, the token is only
	 * cached. sdkOnNotificationEnabled registers the cached value later.
	 */
	public static void setNotificationToken(String token)
	{
		if (!TextUtils.equals(token, PropellerSDK.sNotificationTokenCache))
		{
			sNotificationTokenCache = token;

			// Scenario#1
			// sNotificationTokenCache is valid
			// Notification is enabled
			// No token is set yet

			// Scenario#2
			// sNotificationTokenCache is null
			// Notifications is not enabled
			// A token is still set

			boolean isEnabled = isNotificationEnabled(PropellerSDK.sActivity, PropellerSDKNotificationType.PUSH);
			boolean scenario1 = !TextUtils.isEmpty(PropellerSDK.sNotificationTokenCache) &&
								isEnabled &&
								TextUtils.isEmpty(sNotificationToken);
			boolean scenario2 = TextUtils.isEmpty(PropellerSDK.sNotificationTokenCache) &&
								!isEnabled &&
								!TextUtils.isEmpty(sNotificationToken);
			if (scenario1 || scenario2)
			{
				setInnerNotificationToken(PropellerSDK.sNotificationTokenCache);
			}
		}
	}

	/**
	 * Sends the change to the server straight away. When requestUpdatePushNotificationDetails
	 * returns false, for example before initialize when no instance exists, the retry flag is set
	 * so the next successful user info reply resends the token.
	 */
	private static void setInnerNotificationToken(String token)
	{
		if (!TextUtils.equals(token, PropellerSDK.sNotificationToken))
		{
			PropellerSDK.sNotificationToken = token;
			// The flag holds the inverse of the send result, so only a request that could not be
			// sent is retried.
			PropellerSDK.sRequestUpdatePushNotificationDetails = !requestUpdatePushNotificationDetails(PropellerSDK.sNotificationToken);
		}
	}

    /**
     * Expects an object whose "social" array holds entries with "provider" and "cap". A missing
     * provider name is passed on as null, a missing cap list gives an empty set, and null
     * capabilities are skipped. A JSON error stops parsing but keeps the providers already added,
     * so a bad third entry still leaves the first two.
     */
    private static PropellerSDKSocialProviderManager parseSocialProviderManager(String jsonString)
    {
    	PropellerSDKSocialProviderManager providerManager = new PropellerSDKSocialProviderManager();
    	if (!TextUtils.isEmpty(jsonString))
		{
			try
			{
				JSONObject attributes = new JSONObject(jsonString);
				// isNull is true both for a missing key and for an explicit JSON null.
				if (!attributes.isNull("social"))
				{
					JSONArray providerList = attributes.getJSONArray("social");
					int providerCount = providerList.length();
					for (int i=0; i<providerCount; i++)
					{
						JSONObject provider = providerList.getJSONObject(i);

						String providerName = null;
						if (!provider.isNull("provider"))
						{
							providerName = provider.getString("provider");
						}

						JSONArray capabilitiesList;
						if (!provider.isNull("cap"))
						{
							capabilitiesList = provider.getJSONArray("cap");
						}
						else
						{
							capabilitiesList = new JSONArray();
						}

						Set<String> capabilitySet = new HashSet<String>();

						int capabilityCount = capabilitiesList.length();
						for (int j=0; j<capabilityCount; j++)
						{
							String providerCapability = null;
							if (!capabilitiesList.isNull(j))
							{
								providerCapability = capabilitiesList.getString(j);
							}

							if (providerCapability != null)
							{
								capabilitySet.add(providerCapability);
							}
						}

						providerManager.add(providerName, capabilitySet);
					}
				}
			}
			catch (JSONException e)
			{
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing social provider data");
			}
		}
    	return providerManager;
    }

	private static boolean useDebugServers(String environmentName)
	{
		if (sEnvironment != null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to use a Debug configuration on an already defined " + sEnvironment.value() + " environment");
		}
		else
		if (!PropellerSDKEnvironment.setDebugEnvironment(environmentName))
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Failed to set the debug environment. Invalid or undefined environment name specified");
		}
		else
		{
			sEnvironment = PropellerSDKEnvironment.DEBUG;
			return true;
		}
		return false;
	}

	private static boolean useDebugServers(String onlineSdkUrl, String fuelApiUrl, String tournamentApiUrl, String challengeApiUrl, String cdnApiUrl, String transactionApiUrl, String analyticsId)
	{
		if (sEnvironment != null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to use a Debug configuration on an already defined " + sEnvironment.value() + " environment");
		}
		else
		if (!PropellerSDKEnvironment.setDebugEnvironment(onlineSdkUrl, fuelApiUrl, tournamentApiUrl, challengeApiUrl, cdnApiUrl, transactionApiUrl, analyticsId))
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Failed to set the debug environment. One or more debug server URLs is either invalid or undefined");
		}
		else
		{
			sEnvironment = PropellerSDKEnvironment.DEBUG;
			return true;
		}
		return false;
	}

	/**
	 * Makes sure a locally generated analytics id exists before analytics starts. It then sends an
	 * init app-run event and, when a valid user is stored, an active-user event. The game id
	 * arrives here as installationUID.
	 */
	private void initAnalytics(String installationUID, String analyticsId)
	{
		initDefaultUserAnalyticsId(sActivity);

		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "PropellerSDK Initialize starting Analytics");
		PropellerSDKAnalytics.init(installationUID, analyticsId, PropellerSDKConstant.OS_TYPE, mOSVersion, mPlatform, PropellerSDKConstant.LAUNCHER_VERSION, PropellerSDKConstant.BUILD_NUMBER);

		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "PropellerSDK sending analytics");
		PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();

		if (analytics.shouldSendAnalytics(sActivity))
		{
			// Send initialize application analytics event

			Map<PropellerSDKAnalytics.Property, Object> eventData = new HashMap<PropellerSDKAnalytics.Property, Object>();
			eventData.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "init");
			analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.APP_RUN, eventData);

			// Send misc analytics events

			if (PropellerSDKUtil.hasValidUser(sActivity))
			{
				// Send active user event

				Map<PropellerSDKAnalytics.Property, Object> userEventData = new HashMap<PropellerSDKAnalytics.Property, Object>();
				userEventData.put(PropellerSDKAnalytics.Property.CONTEXT, "init");
				analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.ACTIVE_USER, userEventData);
			}
		}
	}

	/**
	 * Restarts a cooldown saved by an earlier run when its end time is still in the future, capped
	 * at now plus the current limit. For example, with 600 seconds left in storage but a limit of
	 * 300 seconds, the restart delay becomes 300000 ms. An end time in the past, or zero, restarts
	 * nothing.
	 */
	private void initCooldown(Context context, PropellerSDKDynamicData cooldownDataKey)
	{
		long then = PropellerSDKStorage.loadCooldownData(sActivity, cooldownDataKey.key());

		long now = System.currentTimeMillis();
		if (then > now)
		{
			// Enforce the current cooldown limit on the exact remaining delay time

			long limit = now + ((Long) cooldownDataKey.value(context)).longValue() * DateUtils.SECOND_IN_MILLIS;
			if (then > limit)
			{
				then = limit;
			}

			// Restore the current cooldown delay

			long delay = then - now;
			PropellerSDKCooldownManager.instance().start(context, cooldownDataKey.key(), delay);
		}
	}

	private void initCooldowns()
	{
		initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO);
		initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA);
	}

	/**
	 * Generates a random UUID analytics id only when the stored user details lack one or hold an
	 * empty one, and keeps every other stored detail. getLaunchParams later sends this id to the
	 * online SDK.
	 */
	private void initDefaultUserAnalyticsId(Context context)
	{
		Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);

		String analyticsId = (userDetails != null) ? userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value()) : null;
		if (TextUtils.isEmpty(analyticsId))
		{
			if (userDetails == null)
			{
				userDetails = new Bundle();
			}

			String hostAnalyticsId = UUID.randomUUID().toString();
			userDetails.putString(PropellerSDKUserDetail.ANALYTICS_ID.value(), hostAnalyticsId);
			PropellerSDKStorage.storeUserDetails(context, userDetails);
		}
	}

	/**
	 * FuelAPI.init must run before requestDynamicData, which calls FuelAPI.instance().
	 */
	private void initFuelAPI(String installationUID, String installationSecret)
	{
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "PropellerSDK Initialize starting Fuel API");
		FuelAPI.init(installationUID, installationSecret);
		requestDynamicData();
	}

	private void initNotifications()
	{
		// We want to default to all notifications on

		if (PropellerSDKUtil.isApplicationFirstRun(sActivity) || !PropellerSDKStorage.hasEnabledNotificationsMask(sActivity))
		{
			// Passing the instance as listener makes the enable callbacks run here, including the
			// forced tournament sync for local notifications.
			PropellerSDKNotificationManager.setEnabled(sActivity, true, PropellerSDK.instance(), PropellerSDKNotificationType.ALL);
		}
	}

	/**
	 * Starts the SDK activity for result. All extras are keyed with the package name as prefix:
	 * the online SDK URL, the host's user data, the launch parameters, the action, the orientation
	 * and the host's volume stream. onActivityResult matches the same REQUEST_CODE, and onResume
	 * reads the result extra under the same prefix. A null action returns false before the
	 * listener is replaced.
	 */
	private boolean launch(PropellerSDKAction action, Bundle userData, PropellerSDKListener listener)
	{
		if (action == null)
		{
			return false;
		}

		mListener = listener;

		String packageName = PropellerSDK.sActivity.getApplicationContext().getPackageName();

		Intent intent = new Intent(PropellerSDK.sActivity, PropellerSDKActivity.class);
    	intent.putExtra(packageName + ".intent_extra_psdk_url", Uri.parse((String) PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity)));
    	// A null user data bundle is replaced by an empty one, so the extra is always present.
    	intent.putExtra(packageName + ".intent_extra_psdk_params", (userData != null) ? userData : new Bundle());
    	intent.putExtra(packageName + ".intent_extra_psdk_launch_params", getLaunchParams(action));
    	// The action is sent as its ordinal position in PropellerSDKAction, not as its value
    	// string.
    	intent.putExtra(packageName + ".intent_extra_psdk_launch_action", action.ordinal());
    	intent.putExtra(packageName + ".intent_extra_psdk_launch_orientation", (mGameOrientation != null) ? mGameOrientation.value() : PropellerSDKOrientation.CURRENT_AUTO.value());

        intent.putExtra(packageName + ".intent_extra_psdk_volume_control_stream", sActivity.getVolumeControlStream());

    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Set before startActivityForResult, because the host's onPause follows right after and
        // must not count as a move to the background.
        sIsStartingPropellerSDKActivity = true;

    	PropellerSDK.sActivity.startActivityForResult(intent, PropellerSDKConstant.REQUEST_CODE);
    	// Zero transition animations, together with FLAG_ACTIVITY_NO_ANIMATION, make the switch
    	// instant.
    	PropellerSDK.sActivity.overridePendingTransition(0, 0);

		if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY))
		{
			PropellerSDKUtil.dumpMemoryInfo(true);
		}
		return true;
	}

	/**
	 * Called only with a valid stored match result. It sends the launch-with-result analytics
	 * event and then launches with the RESULT action, passing the match data as the user data
	 * bundle; processDeepLinkForLaunch drops any pending deep link for this action.
	 */
	private boolean launchWithMatchResult(Bundle matchResultData, PropellerSDKListener listener)
	{
		// Log last match result metrics only when passing last match result

    	PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
    	if (analytics.shouldSendAnalytics(sActivity))
    	{
	    	Map<PropellerSDKAnalytics.Property, Object> eventData = new HashMap<PropellerSDKAnalytics.Property, Object>();
    		eventData.put(PropellerSDKAnalytics.Property.TOURNAMENT_ID, matchResultData.get(PropellerSDKParam.TOURNAMENT_ID.value()));
    		eventData.put(PropellerSDKAnalytics.Property.MATCH_ID, matchResultData.get(PropellerSDKParam.MATCH_ID.value()));
	    	analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.LAUNCH_WITH_RESULT, eventData);
    	}

		return launch(PropellerSDKAction.RESULT, matchResultData, listener);
	}

	/**
	 * Returns false while the SDK activity is already up. A valid stored online match result takes
	 * priority over everything else, and an invalid leftover one is erased. Otherwise a LAUNCH
	 * analytics event is sent, and when social login is offered but neither stored login data nor
	 * a user exists, a login prompt is tried first.
	 */
	public boolean launch(PropellerSDKListener listener)
	{
		if (isLaunched())
        {
			return false;
        }

		// Whenever possible we want to submit a match result using the online server

    	Bundle lastOnlineMatchResultData = PropellerSDKStorage.loadLastOnlineMatchResultData(PropellerSDK.sActivity);
    	if (isValidMatchResult(lastOnlineMatchResultData))
    	{
    		return launchWithMatchResult(lastOnlineMatchResultData, listener);
    	}

    	if (lastOnlineMatchResultData != null && !lastOnlineMatchResultData.isEmpty())
    	{
			// Erasing the invalid leftover stops it from being checked again on every later
			// launch.
			PropellerSDKStorage.storeLastOnlineMatchResultData(PropellerSDK.sActivity, null);
		}

    	// Log the launch metric only on a plain launch

    	PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
    	if (analytics.shouldSendAnalytics(sActivity))
    	{
	    	analytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.LAUNCH);
    	}

		// When delayedLaunch returns false, control falls through to the plain launch below.
		if (validateDelayedLaunch(PropellerSDK.sActivity))
		{
			if (delayedLaunch(listener))
			{
				return true;
			}
		}

		return launch(PropellerSDKAction.LAUNCH, null, listener);
	}

	private boolean validateDelayedLaunch(Context context)
	{
		// Only delay the launch when social login is available and there is neither social login data nor a user

		return hasSocialLogin() && (!validateSocialLoginData(PropellerSDKStorage.loadSocialLoginData(context)) && !PropellerSDKUtil.hasValidUser(context));
	}

	/**
	 * Returns false for a null listener, so launch proceeds at once. Otherwise it shows the
	 * permission dialog and returns true. Choosing yes asks the host to log in, with a plain
	 * launch when the host declines; choosing no, or cancelling, launches directly.
	 */
	private boolean delayedLaunch(final PropellerSDKListener listener)
	{
		mListener = listener;

		return (listener == null)
				 ? false
				 : requestSocialLoginPermission(sActivity,
						 new Runnable()
						 {
							@SuppressWarnings("synthetic-access")
							@Override
							public void run()
							{
				                // Only call launch if we fail to initiate social login here

								if (!PropellerSDK.this.socialLogin(true, listener))
								{
									PropellerSDK.this.launch(PropellerSDKAction.LAUNCH, null, listener);
								}
							}
						 },
						 new Runnable()
						 {
							@SuppressWarnings("synthetic-access")
							@Override
							public void run()
							{
								PropellerSDK.this.launch(PropellerSDKAction.LAUNCH, null, listener);
							}
						 });
	}

	/**
	 * Collects the identity, device, language and platform data that the online SDK receives on
	 * every launch. Push details are added only for a registered token with push enabled, and host
	 * login state only when social login is offered. A pending deep link is merged last, so its
	 * keys replace any of the entries above that share a name.
	 */
	private Bundle getLaunchParams(PropellerSDKAction action)
	{
		Bundle launchData = new Bundle();

		launchData.putString(PropellerSDKParam.LAUNCHER_VERSION.value(), PropellerSDKConstant.LAUNCHER_VERSION);
		launchData.putString(PropellerSDKParam.BUILD_NUMBER.value(), PropellerSDKConstant.BUILD_NUMBER);
		launchData.putString(PropellerSDKParam.SDK_ACTION.value(), action.value());
		launchData.putString(PropellerSDKParam.GAME_ID.value(), mGameId);
		launchData.putString(PropellerSDKParam.GAME_SECRET.value(), mGameSecret);
		launchData.putString(PropellerSDKParam.DEVICE_ID.value(), mDeviceId);
		launchData.putString(PropellerSDKParam.LANG_CODE.value(), mGameLangCode);
		launchData.putString(PropellerSDKParam.OS_TYPE.value(), PropellerSDKConstant.OS_TYPE);
		launchData.putString(PropellerSDKParam.OS_VERSION.value(), mOSVersion);
		launchData.putString(PropellerSDKParam.PLATFORM_VERSION.value(), mPlatform);

		// Needs both a registered token and push enabled; a token that is only cached is not sent.
		if (PropellerSDK.sNotificationToken != null && isNotificationEnabled(sActivity, PropellerSDKNotificationType.PUSH))
		{
			launchData.putString(PropellerSDKParam.NOTIFICATION_PROVIDER.value(), PropellerSDKConstant.PUSH_NOTIFICATION_PROVIDER);
			launchData.putString(PropellerSDKParam.NOTIFICATION_TOKEN.value(), PropellerSDK.sNotificationToken);
			launchData.putString(PropellerSDKParam.NOTIFICATION_VERSION.value(), PropellerSDKConstant.PUSH_NOTIFICATION_VERSION);
		}

		DisplayMetrics dm = PropellerSDK.sActivity.getResources().getDisplayMetrics();
		// Density is sent as text, for example "2.0" on a screen with density 2.
		String displayDensity = Float.toString(dm.density);
		launchData.putString(PropellerSDKParam.SCREEN_DENSITY.value(), displayDensity);

		// Marks the launch as a development launch when DEBUG has DEFAULT mode enabled.
		if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT))
		{
			launchData.putString(PropellerSDKParam.DEVELOPMENT.value(), "1");
		}

		if (hasSocialLogin())
		{
			JSONObject json = getHostLoginData();
			launchData.putString(PropellerSDKParam.HOST_LOGIN.value(), json.toString());
		}

		Bundle userDetails = PropellerSDKStorage.loadUserDetails(PropellerSDK.sActivity);
		String startDate = (userDetails != null) ? userDetails.getString(PropellerSDKUserDetail.START_DATE.value()) : null;
		// USER_PRESENT is "1" once the stored details hold a start date, which requestUserInfo
		// fills from the server's creation date.
		launchData.putString(PropellerSDKParam.USER_PRESENT.value(), (TextUtils.isEmpty(startDate)) ? "0" : "1");

		String analyticsId = (userDetails != null) ? userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value()) : null;
		// May be null when no analytics id is stored; putString accepts a null value.
		launchData.putString(PropellerSDKParam.ANALYTICS_ID.value(), analyticsId);

		processDeepLinkForLaunch(launchData);

		return launchData;
	}

	/**
	 * Builds an object that maps each login-capable provider name to the same sHasHostLoggedIn
	 * flag, skipping empty names. With two login providers, both get the same true or false.
	 */
	private JSONObject getHostLoginData()
	{
		// Handle social login data

		String[] requestedCapabilities = new String[] { PropellerSDKSocialAction.LOGIN.value() };
		Set<String> providers = mSocialProviderManager.getProviders(requestedCapabilities);
		JSONObject json = new JSONObject();

		for (String provider : providers)
		{
			if (!TextUtils.isEmpty(provider))
			{
				try
				{
					json.put(provider, PropellerSDK.sHasHostLoggedIn);
				}
				catch (JSONException e)
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem setting the host login data for " + provider);
				}
			}
		}

		return json;
	}

	/**
	 * For any action other than RESULT, merges the pending deep link into the launch data and
	 * clears it. A RESULT launch clears it without merging, and an empty action leaves it pending.
	 * Returns true only when the link was merged.
	 */
	private boolean processDeepLinkForLaunch(Bundle launchData)
	{
		if (PropellerSDK.sDeepLinkData != null)
		{
			String action = launchData.getString(PropellerSDKParam.SDK_ACTION.value());
			if (!TextUtils.isEmpty(action))
			{
				if (!action.equals(PropellerSDKAction.RESULT.value()))
				{
					Bundle deepLinkData = PropellerSDK.sDeepLinkData;
					PropellerSDK.sDeepLinkData = null;

					launchData.putAll(deepLinkData);

					if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK))
					{
						PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, PropellerSDKUtil.toString(PropellerSDKUtil.toMap(deepLinkData)));
					}
					return true;
				}

				// A launch with a match result discards the pending deep link

				PropellerSDK.sDeepLinkData = null;
			}
		}
		return false;
	}

	/**
	 * Clears the pending deep link before the call, so it is delivered at most once, then passes
	 * it as JSON to the page's deepLink function. Returns false when nothing was pending, when the
	 * conversion failed, or when the call did not report success. Callers check isLaunched first,
	 * because this uses sPropellerSDKActivity.
	 */
	private boolean processDeepLinkForWebView()
	{
		if (PropellerSDK.sDeepLinkData != null)
		{
			Bundle deepLinkData = PropellerSDK.sDeepLinkData;
			PropellerSDK.sDeepLinkData = null;

			if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK))
			{
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, PropellerSDKUtil.toString(PropellerSDKUtil.toMap(deepLinkData)));
			}

			JSONObject json = null;
			try
			{
				json = JSONHelper.toJSONObject(deepLinkData);
			}
			catch (JSONException e)
			{
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem coercing bundle into a JSON object");
			}

			if (json != null)
			{
				if (sPropellerSDKActivity.callJSFunction("deepLink", json.toString()))
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean setUserConditions(String userConditionsData)
    {
		return false;
    }

	public boolean setUserConditions(Map<String, Object> userConditionsData)
    {
		return false;
    }

	/**
	 * Takes the last non-blank login provider name, capitalises its first letter and shows a
	 * cancelable yes/no dialog on the UI thread. Yes runs clickRunnable; No and a back-press
	 * cancel both run cancelRunnable. Returns true as soon as the dialog is posted, before the
	 * user answers.
	 */
	@SuppressLint("DefaultLocale")
	private boolean requestSocialLoginPermission(Context context, final Runnable clickRunnable, final Runnable cancelRunnable)
    {
		String[] requestedCapabilities = new String[] { PropellerSDKSocialAction.LOGIN.value() };
		Set<String> providers = mSocialProviderManager.getProviders(requestedCapabilities);

		String providerName = "";
		for (String provider : providers)
        {
        	String processedProvider = provider.trim();
        	if (!TextUtils.isEmpty(processedProvider))
        	{
        		providerName = processedProvider;
        	}
        }

        if (providerName.length() > 0)
		{
			// For example "abc" becomes "Abc". An empty name stays empty and is still passed into
			// the message.
			providerName = providerName.substring(0, 1).toUpperCase() + providerName.substring(1, providerName.length());
		}

    	// Allow for potential async and only use the latest activity reference

        final String message = LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Connect_Social, providerName);
		sActivity.runOnUiThread(new Runnable()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void run()
			{
				// Uses the value of sActivity when the runnable runs, not when it was posted.
				AlertDialog.Builder alert = PropellerSDKUtil.createAlertDialogBuilder(sActivity);
				alert
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(message)
				.setPositiveButton(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						clickRunnable.run();
					}
				})
				.setNegativeButton(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_No), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						cancelRunnable.run();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						cancelRunnable.run();
					}
				}).show();
			}
		});
		return true;
    }

	/**
	 * Posts the next attempt after millis milliseconds. new Handler() binds to the calling
	 * thread's Looper, so this must be called on a thread that has one.
	 */
	private void performSubmitMatchResult(final Bundle matchResultData, final long count, long millis)
    {
		new Handler().postDelayed(new Runnable()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void run()
            {
            	PropellerSDK.this.performSubmitMatchResult(matchResultData, count);
            }
        }, millis);
    }

	/**
	 * Sends one attempt, where count is the number of earlier retries. A server reply, success or
	 * error, clears the stored backlog only if the backlog still holds this match id. Transport
	 * failures and non-recoverable errors schedule another attempt after the configured delay.
	 */
	private boolean performSubmitMatchResult(final Bundle matchResultData, final long count)
	{
		FuelAPI.RequestCallback callback = new FuelAPI.RequestCallback()
		{
			private void retrySubmitMatchResult()
			{
				long maxRetries = ((Long) PropellerSDKDynamicData.REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT.value(PropellerSDK.sActivity)).longValue();
				// A limit of zero or less allows unlimited retries. With a limit of 3, the failed
				// attempts with count 0, 1 and 2 each retry, so at most four requests go out, and
				// a failure at count 3 stops.
				if (maxRetries <= 0 || count < maxRetries)
				{
					long delay = ((Long) PropellerSDKDynamicData.REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT.value(PropellerSDK.sActivity)).longValue();
					PropellerSDK.this.performSubmitMatchResult(matchResultData, count + 1, delay);
				}
			}

			private void cleanupSubmitMatchResult()
			{
		    	// Compares match ids, so the reply to an older submission cannot erase a newer
		    	// result stored in the meantime.
		    	Bundle submittedMatchResultData = PropellerSDKStorage.loadLastMatchResultData(PropellerSDK.sActivity);
		    	if (submittedMatchResultData != null &&
		    		!submittedMatchResultData.isEmpty() &&
		    		TextUtils.equals(submittedMatchResultData.getString(PropellerSDKParam.MATCH_ID.value()), matchResultData.getString(PropellerSDKParam.MATCH_ID.value())))
		    	{
					PropellerSDKStorage.storeLastMatchResultData(PropellerSDK.sActivity, null);
		    	}
			}

			@Override
			public void onCompleted(FuelAPI.Request request, Map<String, Object> responseData)
			{
				// Each override calls super first, so the default handling in
				// FuelAPI.RequestCallback still runs before the extra steps.
				super.onCompleted(request, responseData);
				cleanupSubmitMatchResult();
			}

			@Override
			public void onError(FuelAPI.Request request, Map<String, Object> responseData)
			{
				super.onError(request, responseData);
				cleanupSubmitMatchResult();
			}

			@Override
			public void onFailed(FuelAPI.Request request, HttpResponse httpResponse)
			{
				super.onFailed(request, httpResponse);
				retrySubmitMatchResult();
			}

			@Override
			public void onNonRecoverableError(FuelAPI.Request request, Exception error)
			{
				super.onNonRecoverableError(request, error);
				retrySubmitMatchResult();
			}
		};
		return FuelAPI.instance().requestSubmitMatchResult(sActivity, matchResultData, callback);
	}

	/**
	 * Returns false without sending anything before the instance exists. A null token clears the
	 * registration and also sends null provider and version. The callback overrides nothing, so
	 * replies get only the default FuelAPI.RequestCallback handling.
	 */
	private static boolean requestUpdatePushNotificationDetails(String token)
    {
        boolean result = false;

        PropellerSDK sdk = PropellerSDK.sInstance;
        if (sdk != null)
        {
        	boolean isTokenUnset = (token == null);

        	String providerValue = isTokenUnset ? null : PropellerSDKConstant.PUSH_NOTIFICATION_PROVIDER;
        	String versionValue = isTokenUnset ? null : PropellerSDKConstant.PUSH_NOTIFICATION_VERSION;

			FuelAPI.RequestCallback callback = new FuelAPI.RequestCallback()
			{
			};
			result = FuelAPI.instance().requestUpdatePushNotificationDetails(PropellerSDK.sActivity, token, providerValue, versionValue, PropellerSDKUtil.getUID(PropellerSDK.sActivity), callback);
        }
        return result;
    }

	/**
	 * Adds up the count field of every result entry and broadcasts the total; each count is read
	 * as an Integer.
	 */
	private boolean requestChallengeCounts(List<String> tournamentIdList)
	{
		FuelAPI.RequestCallback callback = new FuelAPI.RequestCallback()
		{
			@SuppressWarnings({ "unchecked", "synthetic-access" })
			@Override
			public void onCompleted(FuelAPI.Request request, Map<String, Object> responseData)
			{
				super.onCompleted(request, responseData);

				List<Map<String, Object>> resultList = (List<Map<String, Object>>) responseData.get(FuelAPI.DataField.RESULT.value());

				int totalCount = 0;

				for (Map<String, Object> resultData : resultList)
				{
					int count = ((Integer) resultData.get(FuelAPI.DataField.COUNT.value())).intValue();
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "retrieveChallengeCount of " + count);

					totalCount += count;
				}

				PropellerSDK sdk = PropellerSDK.instance();
				if (sdk == null)
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Propeller SDK instance is null");
				}
				else
				{
					// Stored before broadcasting, so syncChallengeCounts can rebroadcast the same
					// total when a later request cannot be sent.
					PropellerSDK.this.mChallengeCount = totalCount;
				    sdk.broadcastChallengeCount(PropellerSDK.this.mChallengeCount);
				}
			}

		};
		return FuelAPI.instance().requestChallengeCounts(PropellerSDK.sActivity, tournamentIdList, callback);
	}

	/**
	 * Returns false without a request when no dynamic data is stored yet. The stored checksum is
	 * sent and later compared with the returned one in handleDynamicData. An error, failure or
	 * exception retries once through the fallback request.
	 */
	boolean requestDynamicData()
	{
		Bundle dynamicData = PropellerSDKStorage.loadDynamicData(sActivity);
		if (dynamicData == null)
		{
			return false;
		}

		// A stored bundle without a checksum sends null.
		final String checksum = dynamicData.getString(FuelAPI.DataField.CHECKSUM.value());
		FuelAPI.RequestCallback callback = new FuelAPI.RequestCallback()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void onCompleted(FuelAPI.Request request, Map<String, Object> responseData)
			{
				super.onCompleted(request, responseData);
				PropellerSDK.this.handleDynamicData(PropellerSDK.sActivity, responseData, checksum);
			}

			// On any failure, make a fallback request to retrieve the dynamic data

			@SuppressWarnings("synthetic-access")
			@Override
			public void onError(FuelAPI.Request request, Map<String, Object> responseData)
			{
				// The fallback runs only after a failed first request, and failures of the
				// fallback itself get only the default callback handling.
				PropellerSDK.this.requestDynamicDataFallback(checksum);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onFailed(FuelAPI.Request request, HttpResponse httpResponse)
			{
				PropellerSDK.this.requestDynamicDataFallback(checksum);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onNonRecoverableError(FuelAPI.Request request, Exception error)
			{
				PropellerSDK.this.requestDynamicDataFallback(checksum);
			}
		};
		return FuelAPI.instance().requestDynamicData(PropellerSDK.sActivity, checksum, callback);
	}

	private boolean requestDynamicDataFallback(final String checksum)
	{
		FuelAPI.RequestCallback callback = new FuelAPI.RequestCallback()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void onCompleted(FuelAPI.Request request, Map<String, Object> responseData)
			{
				super.onCompleted(request, responseData);
				PropellerSDK.this.handleDynamicData(PropellerSDK.sActivity, responseData, checksum);
			}
		};
		return FuelAPI.instance().requestDynamicDataFallback(PropellerSDK.sActivity, checksum, callback);
	}

	/**
	 * When the returned checksum differs from the one sent, each returned section becomes a JSON
	 * string under its key; empty or unconvertible sections are skipped, and the new checksum is
	 * stored with them. Equal checksums store nothing. Cached loading images are refreshed in both
	 * of those cases, but not when the checksum is missing.
	 */
	@SuppressWarnings("unchecked")
	private void handleDynamicData(Context context, Map<String, Object> responseData, String checksum)
	{
		Map<String, Object> resultData = (Map<String, Object>) responseData.get(FuelAPI.DataField.RESULT.value());

		String updateChecksum = (String) resultData.get(FuelAPI.DataField.CHECKSUM.value());
		if (TextUtils.isEmpty(updateChecksum))
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing expected checksum value from result");
		}
		else
		{
			if (!updateChecksum.equals(checksum))
			{
				Bundle updates = new Bundle();

				Map<String, Object> changesMap = (Map<String, Object>) resultData.get(FuelAPI.DataField.DATA.value());
				if (changesMap != null && !changesMap.isEmpty())
				{
					// The String field requires a JSON object rep
					// of the nested objects found in the map

					Set<String> keys = changesMap.keySet();
					for (String key : keys)
					{
						Map<String, Object> dataMap = (Map<String, Object>) changesMap.get(key);

						JSONObject json;
						try
						{
							json = JSONHelper.toJSONObject(dataMap);
						}
						catch (JSONException e)
						{
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data");
							continue;
						}

						// An empty section is left out of the stored update.
						if (json.length() != 0)
						{
							updates.putString(key, json.toString());
						}
					}
				}

				// Stored even when no section converted, so the next request sends the new
				// checksum.
				updates.putString(FuelAPI.DataField.CHECKSUM.value(), updateChecksum);

				// Update the stored dynamic data

				PropellerSDKStorage.storeDynamicData(context, updates);
			}

			// Cache loading screen images on the device to prevent
			// startup from having to display blank space screens

			updateCachedImages(context);
		}
	}

	/**
	 * Refreshes the landscape and portrait loading images, each under its own cache key, from the
	 * URLs in the current dynamic data.
	 */
	private void updateCachedImages(Context context)
	{
		updateCachedImage(context, PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.key(), (String) PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.value(context));
		updateCachedImage(context, PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.key(), (String) PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.value(context));
	}

	/**
	 * Keeps one downloaded file per cache key, named after the last URL path segment, so a URL
	 * with an unchanged file name is not downloaded again. A stored path whose file has
	 * disappeared is dropped. After a completed download the new path is saved and the old file
	 * deleted; a failed download deletes its partial file. Returns early when the cached image map
	 * cannot be loaded.
	 */
	private void updateCachedImage(final Context context, final String imagePathCacheKey, String url)
	{
		if (TextUtils.isEmpty(url))
		{
			return;
		}

		String[] urlParts = TextUtils.split(url, "/");
		if (urlParts.length == 0)
		{
			return;
		}

		// For example, a URL ending in /img/load.png gives the file name "load.png".
		String latestImageFilename = urlParts[urlParts.length - 1];

		Bundle cachedImageData = PropellerSDKStorage.loadCachedImageData(context);
		if (cachedImageData == null)
		{
			return;
		}

		final String currentImagePath = cachedImageData.getString(imagePathCacheKey);
		File currentImageFile = (currentImagePath != null) ? new File(currentImagePath) : null;
		// With no stored path there is nothing to compare, so the image is downloaded.
		if (currentImageFile != null)
		{
			if (currentImageFile.exists() && currentImageFile.isFile())
			{
				String currentImageName = currentImageFile.getName();
				if (currentImageName.equals(latestImageFilename))
				{
					// We already have this image cached
					return;
				}
			}
			else
			{
				// The cached image file is gone

				cachedImageData.remove(imagePathCacheKey);
				PropellerSDKStorage.storeCachedImageData(context, cachedImageData);
			}
		}

		final Bundle imageCacheMap = cachedImageData;

		PropellerSDKUtil.downloadFile(context, url, null, latestImageFilename,
				new PropellerSDKDownloader.PropellerSDKDownloaderListener()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public void onCompleted(PropellerSDKDownloader.PropellerSDKDownloaderItem... items)
					{
	    				if (items != null && items.length != 0)
	    				{
	    					PropellerSDKDownloader.PropellerSDKDownloaderItem item = items[0];
	    					if (item.completed())
	    					{
		    					imageCacheMap.putString(imagePathCacheKey, item.destinationFile().getAbsolutePath());
		    					PropellerSDKStorage.storeCachedImageData(context, imageCacheMap);

								// The previous file is deleted only after the new path has been
								// stored.
								if (currentImagePath != null)
				    			{
				    				if (!new File(currentImagePath).delete())
				    				{
				    					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem cleaning up previous cached image");
				    				}
				    			}
	    					}
	    					else
	    					{
	    						PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem downloading image to cache");

	            				if (!item.destinationFile().delete())
			    				{
			    					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem cleaning up cached image partial");
			    				}
	    					}
	    				}
					}
				});
	}

	/**
	 * On success, keeps only the tournaments meant for this player, converts their times to
	 * milliseconds, schedules local alarms when local notifications are enabled, and stores the
	 * list as JSON. When broadcast is true it also broadcasts the running tournament that ends
	 * soonest. Request failures get the default callback handling and leave the stored list as it
	 * was.
	 */
	@SuppressWarnings("unchecked")
	private boolean requestTournamentInfo(final boolean broadcast)
	{
		FuelAPI.RequestCallback callback = new FuelAPI.RequestCallback()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void onCompleted(FuelAPI.Request request, Map<String, Object> responseData)
			{
				super.onCompleted(request, responseData);

				// An empty reply logs and returns, leaving the stored tournament list untouched.
				if ((responseData == null) || responseData.isEmpty())
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing tournament info request result");
					return;
				}

				Object responseObj = responseData.get(FuelAPI.DataField.RESULT.value());

				if (responseObj == null)
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing tournament info result");
					return;
				}

				List<Map<String, Object>> tournamentList = (List<Map<String, Object>>) responseObj;

				List<Map<String, Object>> generalTournamentList = new ArrayList<Map<String, Object>>();
				List<Bundle> generalTournamentBundleList = new ArrayList<Bundle>();

				List<Map<String, Object>> testTournamentList = new ArrayList<Map<String, Object>>();
				List<Bundle> testTournamentBundleList = new ArrayList<Bundle>();

				// The device locale country is used unless the stored user details hold a country
				// other than "unknown".
				String deviceCountryCode = Locale.getDefault().getCountry();

				String localUserID = null;
				Bundle userDetail = PropellerSDKStorage.loadUserDetails(sActivity);

				if (userDetail != null)
				{
					String userCountryCode = userDetail.getString(PropellerSDKUserDetail.COUNTRY.value());
					if (userCountryCode != null && !userCountryCode.equals("unknown"))
					{
						deviceCountryCode = userCountryCode;
					}
					localUserID = userDetail.getString(PropellerSDKUserDetail.ID.value());
				}

				// Replaced by an empty string, so the equals check below cannot hit null; since
				// empty target ids are rejected, an empty local id matches no test tournament.
				if (localUserID == null)
				{
					localUserID = "";
				}

				// Checked before the loop, because the scheduling and broadcasting below go
				// through the instance.
				PropellerSDK sdk = PropellerSDK.instance();
				if (sdk == null)
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Propeller SDK instance is null");
					return;
				}

				for (Map<String, Object> tournamentMap : tournamentList)
				{
					// Tournaments are targeted to countries, or as test tournaments to specific players

					boolean isTestTournament = false;

					// A tournament with a non-empty country list is kept only when the country
					// matches. A tournament without countries is a test tournament and is kept
					// only when its user id list contains the local user id.
					List<String> countryCodes = (List<String>) tournamentMap.get(FuelAPI.DataField.COUNTRIES.value());
					if (countryCodes != null && !countryCodes.isEmpty())
					{
						boolean countryFound = false;

						for (String countryCode : countryCodes)
						{
							if (deviceCountryCode.equals(countryCode))
							{
								countryFound = true; break;
							}
						}

						if (!countryFound)
						{
							continue;
						}
					}
					else
					{
						String userIdListKey = FuelAPI.DataField.USER_ID_LIST.value();
						if (!tournamentMap.containsKey(userIdListKey))
						{
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing expected test tournament targets");
							continue;
						}

						// Users configured

						Object userIdListObj = tournamentMap.get(userIdListKey);
						if (!(userIdListObj instanceof List))
						{
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid test tournament targets");
							continue;
						}

						List<?> userIdList = (List<?>) userIdListObj;

						for (Object userIdObj : userIdList)
						{
							if (userIdObj == null)
							{
								PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Undefined test tournament target");
								continue;
							}

							if (!(userIdObj instanceof String))
							{
								PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid test tournament target type");
								continue;
							}

							String userId = (String) userIdObj;
							if (TextUtils.isEmpty(userId))
							{
								PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid test tournament target");
								continue;
							}

							if (localUserID.equals(userId))
							{
								isTestTournament = true; break;
							}
						}

						if (!isTestTournament)
						{
							continue;
						}
					}

					// Handle tournament data

					Map<String, Object> localTournamentMap = new HashMap<String, Object>();
					Bundle localTournamentBundle = new Bundle();

					// Only the id and the two dates go into the Bundle used for alarms; the name,
					// campaign, sponsor and logo go only into the map that is stored.
					String tournamentIDKey = FuelAPI.DataField.ID.value();
					if (tournamentMap.containsKey(tournamentIDKey))
					{
						String tournamentIDValue = (String) tournamentMap.get(tournamentIDKey);
						localTournamentMap.put("id", tournamentIDValue);
						localTournamentBundle.putString("id", tournamentIDValue);
					}

					String tournamentNameKey = FuelAPI.DataField.NAME.value();
					if (tournamentMap.containsKey(tournamentNameKey))
					{
						localTournamentMap.put("name", tournamentMap.get(tournamentNameKey));
					}

					String tournamentCampaignNameKey = FuelAPI.DataField.CAMPAIGN_NAME.value();
					if (tournamentMap.containsKey(tournamentCampaignNameKey))
					{
						localTournamentMap.put("campaignName", tournamentMap.get(tournamentCampaignNameKey));
					}

					String tournamentSponsorNameKey = FuelAPI.DataField.SPONSOR_NAME.value();
					if (tournamentMap.containsKey(tournamentSponsorNameKey))
					{
						localTournamentMap.put("sponsorName", tournamentMap.get(tournamentSponsorNameKey));
					}

					String tournamentStartDateKey = FuelAPI.DataField.START_DATE.value();
					if (tournamentMap.containsKey(tournamentStartDateKey))
					{
						try
						{
							// Server times are seconds held as text; for example "1500000000"
							// becomes 1500000000000 ms. Text that cannot be parsed only drops this
							// field.
							long start_date_time = Long.parseLong((String) tournamentMap.get(tournamentStartDateKey));
							localTournamentMap.put("startDate", (start_date_time * DateUtils.SECOND_IN_MILLIS));
							localTournamentBundle.putLong("startDate", (start_date_time * DateUtils.SECOND_IN_MILLIS));
						}
						catch (NumberFormatException e)
						{
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing start date");
						}
					}

					String tournamentEndDateKey = FuelAPI.DataField.END_DATE.value();
					if (tournamentMap.containsKey(tournamentEndDateKey))
					{
						try
						{
							long end_date_time = Long.parseLong((String) tournamentMap.get(tournamentEndDateKey));
							localTournamentMap.put("endDate", (end_date_time * DateUtils.SECOND_IN_MILLIS));
							localTournamentBundle.putLong("endDate", (end_date_time * DateUtils.SECOND_IN_MILLIS));
						}
						catch (NumberFormatException e)
						{
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing end date");
						}
					}

					String tournamentLogoKey = FuelAPI.DataField.SDK_LOGO.value();
					if (tournamentMap.containsKey(tournamentLogoKey))
					{
						localTournamentMap.put("logo", tournamentMap.get(tournamentLogoKey));
					}

					String tournamentNotificationsKey = FuelAPI.DataField.NOTIFICATIONS.value();
					if (tournamentMap.containsKey(tournamentNotificationsKey))
					{
						try
						{
							Bundle notificationBundle = PropellerSDKUtil.toBundle((Map<String, Object>) tournamentMap.get(tournamentNotificationsKey));
							// Host-supplied notification texts for each type, which
							// scheduleTournamentNotification reads back.
							localTournamentBundle.putBundle("notifications", notificationBundle);
						}
						catch (IllegalArgumentException e)
						{
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem converting tournament notifications data map to a bundle");
						}
					}

					if (isTestTournament)
					{
						testTournamentList.add(localTournamentMap);
						testTournamentBundleList.add(localTournamentBundle);
					}
					else
					{
						generalTournamentList.add(localTournamentMap);
						generalTournamentBundleList.add(localTournamentBundle);
					}
				}

				// When any test tournament matches, only the test tournaments are kept, and every
				// general tournament is dropped from both the alarms and the stored list.
				boolean hasTestTournaments = !testTournamentList.isEmpty();
				List<Map<String, Object>> filteredTournamentList = hasTestTournaments ? testTournamentList : generalTournamentList;
				List<Bundle> filteredTournamentBundleList = hasTestTournaments ? testTournamentBundleList : generalTournamentBundleList;

				if (isNotificationEnabled(PropellerSDK.sActivity, PropellerSDKNotificationType.LOCAL))
				{
					Class<?> localNotificationReceiverClass = PropellerSDKUtil.getLocalNotificationReceiverClass(sActivity);
					// Shared by every tournament and all four types in this sync, which limits
					// late notifications as scheduleTournamentNotification describes.
					Set<PropellerSDKLocalNotification> hourBasedNotifications = new HashSet<PropellerSDKLocalNotification>();
					for (Bundle bundle : filteredTournamentBundleList)
					{
						// All four types are tried for each tournament, and each call decides for
						// itself whether that type applies.
						sdk.scheduleTournamentNotification(sActivity, localNotificationReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_END, bundle, hourBasedNotifications);
						sdk.scheduleTournamentNotification(sActivity, localNotificationReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_END_WARN, bundle, hourBasedNotifications);
						sdk.scheduleTournamentNotification(sActivity, localNotificationReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_START, bundle, hourBasedNotifications);
						sdk.scheduleTournamentNotification(sActivity, localNotificationReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_START_WARN, bundle, hourBasedNotifications);
					}
				}

				JSONArray json;
				try
				{
					json = JSONHelper.toJSONArray(filteredTournamentList);
				}
				catch (JSONException e)
				{
					// An encoding failure returns before storing, so the previously stored list
					// stays in place.
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem encoding the tournament info");
					return;
				}

				// Stored times stay in milliseconds; getTournamentInfo converts the chosen
				// tournament back to seconds for its broadcast.
				PropellerSDKStorage.storeTournamentInfoData(sActivity, json.toString());

				if (broadcast)
				{
					// getTournamentInfo reads the list that was just stored.
					sdk.broadcastTournamentInfo(sdk.getTournamentInfo());
				}
			}
		};

		// Returns whether the request was sent; syncTournamentInfo broadcasts the stored info
		// itself when it was not.
		return FuelAPI.instance().requestTournamentInfo(PropellerSDK.sActivity, callback);
	}

	/**
	 * Schedules one alarm for one tournament and type, keyed by
	 * notificationType.notificationId(tournamentId) so that cancelTournamentNotifications can find
	 * it again. A host message of "" suppresses the type. Without a host message only
	 * TOURNAMENT_START and TOURNAMENT_END_WARN have a default text, so the other two types are
	 * scheduled only when the host supplies a message.
	 */
	private boolean scheduleTournamentNotification(
						Context context,
						Class<?> localNotificationReceiverClass,
						PropellerSDKLocalNotification notificationType,
						Bundle tournamentData,
						Set<PropellerSDKLocalNotification> hourBasedNotifications)
	{
		if (context == null ||
			notificationType == null ||
			tournamentData == null || tournamentData.isEmpty() ||
			hourBasedNotifications == null)
		{
			return false;
		}

		// Retrieve the tournament id

		String tournamentId = tournamentData.getString("id");
		if (tournamentId == null)
		{
			return false;
		}

		// Check if host provided notifications are specified for the tournament

		String message = null;

		Bundle notificationData = tournamentData.getBundle("notifications");
		if (notificationData != null && !notificationData.isEmpty())
		{
			message = notificationData.getString(notificationType.value());
			if (message != null)
			{
				if (message.equals(""))
				{
					return false;
				}
			}
		}

		// Only the start and end warning notifications have a default message

		if (message == null)
		{
			switch (notificationType)
			{
				case TOURNAMENT_START:
					message = LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Tournament_Start);
					break;

				case TOURNAMENT_END_WARN:
					message = LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Tournament_End_Warn);
					break;

				default:

					return false;
			}
		}

		long notificationTime;

		switch (notificationType)
		{
			case TOURNAMENT_START:
			case TOURNAMENT_START_WARN:
			{
				// A missing date reads as 0, which the check below rejects.
				notificationTime = tournamentData.getLong("startDate");
				break;
			}

			case TOURNAMENT_END:
			case TOURNAMENT_END_WARN:
			{
				notificationTime = tournamentData.getLong("endDate");
				break;
			}

			default:

				return false;
		}

		// Zero means the date was missing or could not be parsed when the list was built.
		if (notificationTime == 0)
		{
			return false;
		}

		switch (notificationType)
		{
			case TOURNAMENT_START:
			case TOURNAMENT_END:
			{
				break;
			}

			// The start warning fires one day before the start, and the end warning three hours
			// before the end; for a tournament ending at 20:00 the warning is set for 17:00.
			case TOURNAMENT_START_WARN:
			{
				notificationTime -= DateUtils.DAY_IN_MILLIS;
				break;
			}

			case TOURNAMENT_END_WARN:
			{
				notificationTime -= 3 * DateUtils.HOUR_IN_MILLIS;
				break;
			}

			default:

				return false;
		}

		// Check if adjust the notification time

		long originalNotificationTime = notificationTime;
		notificationTime = PropellerSDKUtil.normalizeLocalNotificationTime(notificationTime);

		// When normalizeLocalNotificationTime changes the time, the alarm is treated as late. Only
		// the first late notification of a sync is scheduled; the set is shared by all the
		// tournaments in requestTournamentInfo, so any later late notification returns false.
		boolean sendNow = originalNotificationTime != notificationTime;
		if (sendNow)
		{
			// We limit the scenario when "late" start/end tournament notifications are sent to only 1 per sync
			if (!hourBasedNotifications.add(notificationType) || hourBasedNotifications.size() > 1)
			{
				return false;
			}
		}

		// Build the local notification

	    Bundle notificationBundle = new Bundle();
	    // The same message is used both as the ticker and as the body text.
	    notificationBundle.putString(NOTIFICATION_KEY_TICKER, message);
	    notificationBundle.putString(NOTIFICATION_KEY_TITLE, PropellerSDKUtil.getApplicationLabel(context));
	    notificationBundle.putString(NOTIFICATION_KEY_TEXT, message);
	    // Read back by handleLocalNotification and passed where the push path passes its badge
	    // count.
	    notificationBundle.putInt(NOTIFICATION_KEY_NUMBER, 0);

		Bundle deepLinkBundle = new Bundle();
		// The deep link asks for the tournament action and names this notification type.
		// handleLocalNotification copies the bundle into the receiver intent, and
		// handleDeepLinkData reads it from there.
		deepLinkBundle.putString(PropellerSDKParam.SDK_ACTION.value(), "tournament");
		deepLinkBundle.putString(PropellerSDKParam.TYPE.value(), notificationType.value());

		notificationBundle.putBundle(NOTIFICATION_KEY_DEEP_LINK, deepLinkBundle);

		// Request the receiver to send the notification at the desired time

		return PropellerSDKUtil.scheduleAlarm(context, notificationType.notificationId(tournamentId), localNotificationReceiverClass, notificationBundle, notificationTime, Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Asks the server for user info with the device UID and the current push token, and returns
	 * false before the Activity or the instance exists. A reply that arrives while the SDK
	 * activity is shown is ignored. Otherwise each field is copied as text into a fresh bundle
	 * that replaces all stored user details.
	 */
	private static boolean requestUserInfo()
	{
		if (PropellerSDK.sActivity == null || PropellerSDK.sInstance == null)
		{
			return false;
		}

		FuelAPI.RequestCallback callback = new FuelAPI.RequestCallback()
		{
			// Maps and lists become JSON text, and other values their trimmed toString. Missing,
			// blank or unconvertible values are left out and reported as false; for example a
			// numeric id 42 is stored as "42".
			private boolean setUserDetail(Bundle bundle, PropellerSDKUserDetail userDetailKey, Map<String, Object> userInfoMap, FuelAPI.DataField dataFieldKey)
			{
				Object userKeyObj = userInfoMap.get(dataFieldKey.value());
				if (userKeyObj == null)
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing " + dataFieldKey.name() + " info field");
				}
				else
				{
					String userKeyValue;
					if (userKeyObj instanceof Map)
					{
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) userKeyObj;

						JSONObject json;
						try
						{
							json = JSONHelper.toJSONObject(map);
						}
						catch (JSONException e)
						{
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to coerce Map into JSONObject");
							return false;
						}

						userKeyValue = json.toString();
					}
					else
					if (userKeyObj instanceof List)
					{
						@SuppressWarnings("unchecked")
						List<Object> list = (List<Object>) userKeyObj;

						JSONArray json;
						try
						{
							json = JSONHelper.toJSONArray(list);
						}
						catch (JSONException e)
						{
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to coerce List into JSONArray");
							return false;
						}

						userKeyValue = json.toString();
					}
					else
					{
						userKeyValue = userKeyObj.toString().trim();
						if (TextUtils.isEmpty(userKeyValue))
						{
							PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid " + dataFieldKey.name() + " info field");
							return false;
						}
					}

					bundle.putString(userDetailKey.value(), userKeyValue);
					return true;
				}
				return false;
			}

			@SuppressWarnings({ "unchecked", "synthetic-access" })
			@Override
			public void onCompleted(FuelAPI.Request request, Map<String, Object> responseData)
			{
				super.onCompleted(request, responseData);

				// Do not pick up the user info once the SDK has been launched

				if (isLaunched())
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "SDK active ... user info request result ignored");
				}
				else
				{
					// RESULT is read as a map that holds a USER map. The player token comes from
					// RESULT itself, and the other fields from USER.
					Map<String, Object> result = (Map<String, Object>) responseData.get(FuelAPI.DataField.RESULT.value());
					Map<String, Object> userInfoMap = (Map<String, Object>) result.get(FuelAPI.DataField.USER.value());

					Bundle userDetails = new Bundle();
					{
						// Each field is optional; a missing one is logged and left out of the
						// replacement bundle.
						setUserDetail(userDetails, PropellerSDKUserDetail.ID, userInfoMap, FuelAPI.DataField.ID);
						setUserDetail(userDetails, PropellerSDKUserDetail.TOKEN, result, FuelAPI.DataField.PLAYER_TOKEN);
						setUserDetail(userDetails, PropellerSDKUserDetail.ANALYTICS_ID, userInfoMap, FuelAPI.DataField.ANALYTICS_ID);
						setUserDetail(userDetails, PropellerSDKUserDetail.TYPE, userInfoMap, FuelAPI.DataField.USER_TYPE);
						setUserDetail(userDetails, PropellerSDKUserDetail.START_DATE, userInfoMap, FuelAPI.DataField.CREATED_AT);
						setUserDetail(userDetails, PropellerSDKUserDetail.COUNTRY, userInfoMap, FuelAPI.DataField.COUNTRY_CODE);
						setUserDetail(userDetails, PropellerSDKUserDetail.ANALYTICS_PROPERTIES, userInfoMap, FuelAPI.DataField.ANALYTICS_PROPERTIES);
						setUserDetail(userDetails, PropellerSDKUserDetail.NICKNAME, userInfoMap, FuelAPI.DataField.NICKNAME);
						setUserDetail(userDetails, PropellerSDKUserDetail.AVATAR_URL, userInfoMap, FuelAPI.DataField.AVATAR_URL);
					}

					PropellerSDK sdk = PropellerSDK.instance();
					if (sdk == null)
					{
						PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null");
					}
					else
					if (!sdk.updateUserDetails(userDetails))
					{
						PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to update user details");
					}
					else
					{
						// Resends the token update that setInnerNotificationToken could not send.
						// The flag is cleared first, so it is tried once.
						if (sRequestUpdatePushNotificationDetails)
						{
							sRequestUpdatePushNotificationDetails = false;
							requestUpdatePushNotificationDetails(PropellerSDK.sNotificationToken);
						}

						PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Logged in user");

				    	PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
				    	if (analytics != null && analytics.shouldSendAnalytics(PropellerSDK.sActivity))
						{
							if (PropellerSDKUtil.hasValidUser(PropellerSDK.sActivity))
							{
					    		Map<PropellerSDKAnalytics.Property, Object> userEventData = new HashMap<PropellerSDKAnalytics.Property, Object>();
					    		userEventData.put(PropellerSDKAnalytics.Property.CONTEXT, "login");
								analytics.sendAnalytics(PropellerSDK.sActivity, PropellerSDKAnalytics.Event.ACTIVE_USER, userEventData);
							}
				    	}
					}
				}
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onError(FuelAPI.Request request, Map<String, Object> responseData)
			{
				// Reports the server's error code and the request URL to analytics; the stored
				// user details stay as they were.
				super.onError(request, responseData);

		    	PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
		    	if (analytics != null)
		    	{
		    		Map<String, Object> errorData = new HashMap<String, Object>();
		    		errorData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), responseData.get(FuelAPI.DataField.ERROR_CODE.value()));
		    		errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
		    		analytics.sendErrorAnalytics(PropellerSDK.sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_INFO, "Server application error", errorData);
		    	}
			}
		};

		String uid = PropellerSDKUtil.getUID(PropellerSDK.sActivity);
		return FuelAPI.instance().requestUserInfo(PropellerSDK.sActivity, uid, PropellerSDK.sNotificationToken, PropellerSDKConstant.PUSH_NOTIFICATION_VERSION, callback);
	}

	private boolean requestUpdateUserInfo(final Map<String, Object> userDetails)
	{
		boolean result = false;

		if (userDetails != null && !userDetails.isEmpty())
		{
			FuelAPI.RequestCallback callback = new FuelAPI.RequestCallback()
			{
				@SuppressWarnings("synthetic-access")
				@Override
				public void onCompleted(FuelAPI.Request request, Map<String, Object> responseData)
				{
					super.onCompleted(request, responseData);

					boolean updated = false;

					Bundle userDetailsBundle = PropellerSDKStorage.loadUserDetails(PropellerSDK.sActivity);

					Set<String> keys = userDetails.keySet();
					for (String key : keys)
					{
						if (userDetailsBundle.containsKey(key))
						{
							Object value = userDetails.get(key);
							if (value instanceof String)
							{
								userDetailsBundle.putString(key, (String) value);
								updated = true;
							}
						}
					}

					if (updated)
					{
						updated = PropellerSDKStorage.storeUserDetails(PropellerSDK.sActivity, userDetailsBundle);
					}

					PropellerSDK.this.broadcastUserInfoUpdated(updated);
				}

				@SuppressWarnings("synthetic-access")
				@Override
				public void onError(FuelAPI.Request request, Map<String, Object> responseData)
				{
					super.onError(request, responseData);

					PropellerSDK.this.broadcastUserInfoUpdated(false);
				}

				@SuppressWarnings("synthetic-access")
				@Override
				public void onFailed(FuelAPI.Request request, HttpResponse httpResponse)
				{
					super.onFailed(request, httpResponse);

					PropellerSDK.this.broadcastUserInfoUpdated(false);
				}

				@SuppressWarnings("synthetic-access")
				@Override
				public void onNonRecoverableError(FuelAPI.Request request, Exception error)
				{
					super.onNonRecoverableError(request, error);

					PropellerSDK.this.broadcastUserInfoUpdated(false);
				}
			};

			result = FuelAPI.instance().requestUpdateUserInfo(PropellerSDK.sActivity, userDetails, callback);
		}

		return result;
	}

	private boolean requestUserAvatars()
	{
		FuelAPI.RequestCallback callback = new FuelAPI.RequestCallback()
		{
			@SuppressWarnings({ "unchecked", "synthetic-access" })
			@Override
			public void onCompleted(FuelAPI.Request request, Map<String, Object> responseData)
			{
				super.onCompleted(request, responseData);

				List<String> avatarList = (List<String>) responseData.get(FuelAPI.DataField.RESULT.value());
				if (avatarList != null && !avatarList.isEmpty())
				{
					String[] avatarUrls = avatarList.toArray(new String[avatarList.size()]);
					Bundle avatarData = new Bundle();
					avatarData.putStringArray("avatarUrls", avatarUrls);
					PropellerSDK.this.broadcastUserAvatars(avatarData);
				}
				else
				{
					PropellerSDK.this.broadcastUserAvatars(null);
				}
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onError(FuelAPI.Request request, Map<String, Object> responseData)
			{
				super.onError(request, responseData);
				PropellerSDK.this.broadcastUserAvatars(null);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onFailed(FuelAPI.Request request, HttpResponse httpResponse)
			{
				super.onFailed(request, httpResponse);
				PropellerSDK.this.broadcastUserAvatars(null);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onNonRecoverableError(FuelAPI.Request request, Exception error)
			{
				super.onNonRecoverableError(request, error);
				PropellerSDK.this.broadcastUserAvatars(null);
			}
		};
		return FuelAPI.instance().requestUserAvatars(PropellerSDK.sActivity, callback);
	}

	public boolean syncUserValues()
	{
		return false;
	}

	@SuppressWarnings("unused")
	private boolean syncFuelData()
    {
		return false;
    }

	@SuppressWarnings("unused")
	private boolean requestUserValues(boolean broadcast)
    {
		return false;
    }

	final void broadcastUserValues(Bundle userValueData)
    {
    }

	@SuppressWarnings("unused")
	private boolean setUserConditionsAutos()
    {
		return false;
    }

	/**
	 * The sdkOn methods forward the SDK activity's lifecycle to the host listener set by the last
	 * launch, and do nothing while that listener is null.
	 */
	void sdkOnActivityResult(Context context, int requestCode, int resultCode, Intent data)
	{
		if (mListener != null)
		{
			mListener.sdkOnActivityResult(context, requestCode, resultCode, data);
		}
	}

	void sdkOnCreate(Context context, Bundle savedInstanceState)
	{
		if (mListener != null)
		{
			mListener.sdkOnCreate(context, savedInstanceState);
		}
	}

	void sdkOnDestroy(Context context)
	{
		if (mListener != null)
		{
			mListener.sdkOnDestroy(context);
		}
	}

	void sdkOnPause(Context context)
	{
		if (mListener != null)
		{
			mListener.sdkOnPause(context);
		}
	}

	void sdkOnRestart(Context context)
	{
		if (mListener != null)
		{
			mListener.sdkOnRestart(context);
		}
	}

	void sdkOnRestoreInstanceState(Context context, Bundle savedInstanceState)
	{
		if (mListener != null)
		{
			mListener.sdkOnRestoreInstanceState(context, savedInstanceState);
		}
	}

	void sdkOnResume(Context context)
	{
		if (mListener != null)
		{
			mListener.sdkOnResume(context);
		}
	}

	void sdkOnSaveInstanceState(Context context, Bundle outState)
	{
		if (mListener != null)
		{
			mListener.sdkOnSaveInstanceState(context, outState);
		}
	}

	void sdkOnStart(Context context)
	{
		if (mListener != null)
		{
			mListener.sdkOnStart(context);
		}
	}

	void sdkOnStop(Context context)
	{
		if (mListener != null)
		{
			mListener.sdkOnStop(context);
		}
	}

	/**
	 * Sends the local broadcast "PropellerSDKChallengeCountChanged" with an int "count" extra,
	 * which reaches receivers registered with LocalBroadcastManager in the same process.
	 */
	private void broadcastChallengeCount(int count)
	{
		Intent intent = new Intent("PropellerSDKChallengeCountChanged");
		intent.putExtra("count", count);
		LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
	}

	/**
	 * Tells the host that a notification asks for the SDK to be opened, passing the application
	 * state value as "applicationState". It is static because it needs no instance state.
	 */
	private static void broadcastImplicitLaunch(Context context, PropellerSDKApplicationState applicationState)
	{
		Intent intent = new Intent("PropellerSDKImplicitLaunch");
    	intent.putExtra("applicationState", applicationState.value());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS))
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Broadcasting implicit launch for application state: " + applicationState.value());
		}
	}

	/**
	 * Accepts a bundle only when its id field equals the expected constant. Null bundles, missing
	 * ids and different ids are rejected; the context is not used.
	 */
	private static boolean validateNotification(Context context, Bundle notification)
	{
		if (notification != null)
		{
			String grantooId = notification.getString(PropellerSDKConstant.FUEL_NOTIFICATION_KEY_ID);
			if (grantooId == null)
			{
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Notification ID is missing");
			}
			else
			if (!grantooId.equals(PropellerSDKConstant.FUEL_NOTIFICATION_VALUE_ID))
			{
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Notification ID is invalid");
			}
			else
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Stores the deepLink entry only when it is a Bundle, replacing any pending one, and returns
	 * whether it was stored. Any other type leaves the previous pending link in place.
	 */
	private static boolean handleDeepLinkData(Context context, Bundle notification)
	{
		if (notification != null && !notification.isEmpty())
		{
			Object deepLinkObj = notification.get(NOTIFICATION_KEY_DEEP_LINK);
			if (deepLinkObj instanceof Bundle)
			{
				// Keep the deep link until the SDK can process it

				PropellerSDK.sDeepLinkData = (Bundle) deepLinkObj;

				if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK))
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, PropellerSDKUtil.toString(PropellerSDKUtil.toMap(PropellerSDK.sDeepLinkData)));
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the payload extra as JSON into a Bundle and validates its id. While the app is
	 * running, only a deep link is handled, either sent to the open SDK page or broadcast as an
	 * implicit launch, and nothing is posted. Otherwise, with push enabled, it posts a
	 * notification built from the aps alert and badge; tapping it opens receiverIntent with the
	 * payload as extras.
	 */
	public static boolean handleGCMNotification(Context context, Intent intent, Intent receiverIntent)
	{
		if (context == null || intent == null)
		{
			return false;
		}

		JSONObject payloadJsonObj = JSONHelper.parseJSONObject(intent.getStringExtra(NOTIFICATION_KEY_PAYLOAD));
		if (payloadJsonObj == null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem parsing the GCM notification playload");
			return false;
		}

		Bundle notificationData;
		try
		{
			notificationData = JSONHelper.toBundle(payloadJsonObj);
		}
		catch (JSONException e)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem coercing JSON object to a Bundle");
			return false;
		}

		if (!validateNotification(context, notificationData))
		{
			return false;
		}

		if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS))
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "GCM notification: " + notificationData.toString());
		}

		// NOTE: Only handle GCM messages if:
		//		1- Application is running
		//		2- Push is enabled (If application is not running)

		boolean running = PropellerSDKUtil.isApplicationRunning(context, true);
		// While the app runs, the message is never shown, and the method returns true with or
		// without a deep link.
		if (running)
		{
			if (PropellerSDK.handleDeepLinkData(context, notificationData))
			{
				if (PropellerSDK.isLaunched())
				{
					PropellerSDK.instance().processDeepLinkForWebView();
				}
				else
				{
					PropellerSDK.broadcastImplicitLaunch(context, PropellerSDKApplicationState.RUNNING);
				}
			}
			return true;
		}
		else
		if (!PropellerSDK.isNotificationEnabled(context, PropellerSDKNotificationType.PUSH))
		{
			// With push disabled the message counts as handled, although nothing is shown.
			return true;
		}

		/* Build the default message */

		Bundle apsData = notificationData.getBundle(NOTIFICATION_KEY_APS);
		if (apsData == null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "GCM notification aps content is missing or invalid");
			return false;
		}

		// The alert may be null; it serves as both the message and the default ticker, and the
		// badge defaults to 0.
		String message = apsData.getString("alert");
		int badge = apsData.getInt("badge", 0);

		/* Determine the ticker and title */

		String ticker = null;
		String title = null;

        String customDataStr = intent.getStringExtra(NOTIFICATION_KEY_CUSTOM_DATA);
        if (!TextUtils.isEmpty(customDataStr))
		{
        	// Malformed custom data aborts the whole notification rather than falling back to the
        	// defaults.
        	JSONObject json = JSONHelper.parseJSONObject(customDataStr);
    		if (json == null)
    		{
        		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem parsing the GCM notification custom data");
    			return false;
    		}

            // optString with a null fallback keeps the defaults below for any field that is
            // missing.
            ticker = json.optString(NOTIFICATION_KEY_TICKER, null);
            title = json.optString(NOTIFICATION_KEY_TITLE, null);
		}

		if (ticker == null)
		{
			ticker = message;
		}

		if (title == null)
		{
			// Use application label for the title

			title = PropellerSDKUtil.getApplicationLabel(context);
		}

	    /* Complete the receiver handoff before posting the notification */

		// Packing this up in the receiver intent avoids us having to do this twice

		receiverIntent.putExtras(notificationData);
		receiverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		/* Use the Notification service to present the message and it's context */

		boolean posted = PropellerSDKUtil.postNotification(
							context,
							receiverIntent,
							PropellerSDKUtil.getNotificationSmallIconResId(context),
							ticker,
							PropellerSDKUtil.getNotificationLargeIconBitmap(context),
							title,
							message,
							badge);
		if (!posted)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem posting the GCM notification message");
			return false;
		}
		return true;
	}

	/**
	 * Follows the push path for alarms set by scheduleTournamentNotification. The Intent extras
	 * are the bundle built there, so ticker, title, text and number are read back under the same
	 * keys. While the app is not running, the LOCAL setting, not PUSH, decides whether to post.
	 */
	public static boolean handleLocalNotification(Context context, Intent intent, Intent receiverIntent)
	{
		if (context == null || intent == null)
		{
			return false;
		}

		Bundle bundle = intent.getExtras();

		// Null extras are rejected by validateNotification.
		if (!validateNotification(context, bundle))
		{
			return false;
		}

		if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS))
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Local notification: " + bundle.toString());
		}

		boolean running = PropellerSDKUtil.isApplicationRunning(context, true);
		if (running)
		{
			if (PropellerSDK.handleDeepLinkData(context, bundle))
			{
				if (PropellerSDK.isLaunched())
				{
					PropellerSDK.instance().processDeepLinkForWebView();
				}
				else
				{
					PropellerSDK.broadcastImplicitLaunch(context, PropellerSDKApplicationState.RUNNING);
				}
			}
			return true;
		}
		else
		if (!PropellerSDK.isNotificationEnabled(context, PropellerSDKNotificationType.LOCAL))
		{
			return true;
		}

	    /* Complete the receiver handoff before posting the notification */

		// Packing this up in the receiver intent avoids us having to do this twice

		receiverIntent.putExtras(bundle);
		receiverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    /* Use the Notification service to present the message and it's context */

		boolean posted = PropellerSDKUtil.postNotification(
							context,
							receiverIntent,
							PropellerSDKUtil.getNotificationSmallIconResId(context),
							bundle.getString(NOTIFICATION_KEY_TICKER),
							PropellerSDKUtil.getNotificationLargeIconBitmap(context),
							bundle.getString(NOTIFICATION_KEY_TITLE),
							bundle.getString(NOTIFICATION_KEY_TEXT),
							bundle.getInt(NOTIFICATION_KEY_NUMBER, 0));
		if (!posted)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem posting the local notification");
			return false;
		}
		return true;
	}

	/**
	 * Receives the bundle that opened the app from a notification. A deep link goes straight to an
	 * open SDK page; otherwise the state is saved for onResume to broadcast, STARTING for a fresh
	 * start and RESUMING otherwise. Returns true for any valid notification, with or without a
	 * deep link.
	 */
	public static boolean handleNotification(Context context, Bundle bundle, boolean isFreshStart)
	{
		if (!validateNotification(context, bundle))
		{
			return false;
		}

		if (PropellerSDK.handleDeepLinkData(context, bundle))
		{
			if (PropellerSDK.isLaunched())
			{
				PropellerSDK.instance().processDeepLinkForWebView();
			}
			else
			{
				sNotificationApplicationState = (isFreshStart)
											  ? PropellerSDKApplicationState.STARTING
											  : PropellerSDKApplicationState.RESUMING;
			}
		}

		return true;
	}

	/**
	 * Called by PropellerSDKNotificationManager when a type is turned off with this instance as
	 * listener. Disabling push unregisters the token; disabling local notifications cancels all
	 * four alarm types for every stored tournament. The host listener is told afterwards, while
	 * any other type is only logged and returns early.
	 */
	@Override
	public void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType type)
	{
		boolean delegatable = true;

		switch (type)
		{
			case PUSH:
			{
				// Null sends a clearing request, while the host's token stays cached for
				// re-enabling.
				setInnerNotificationToken(null);
				break;
			}

			case LOCAL:
			{
				Class<?> localNotificationReceiverClass = PropellerSDKUtil.getLocalNotificationReceiverClass(context);

				// Uses the stored list, so alarms are cancelled for the tournaments of the last
				// successful sync.
				List<Object> notificationTournamentList = getTournaments();

				cancelTournamentNotifications(context, localNotificationReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_END, notificationTournamentList);
				cancelTournamentNotifications(context, localNotificationReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_END_WARN, notificationTournamentList);
				cancelTournamentNotifications(context, localNotificationReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_START, notificationTournamentList);
				cancelTournamentNotifications(context, localNotificationReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_START_WARN, notificationTournamentList);

				break;
			}

			default:

				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unhandled notification type " + type.name());
				return;
		}

		if (delegatable)
		{
			if (sNotificationListener != null)
			{
				sNotificationListener.sdkOnNotificationDisabled(context, type);
			}
		}
		else
		{
			// Reset the notification change
			PropellerSDKNotificationManager.setEnabled(context, true, null, type);
		}
	}

	/**
	 * Enabling push registers the cached host token. Enabling local notifications clears the
	 * tournament sync cooldown in memory and in storage, then forces a sync whose reply
	 * reschedules the alarms.
	 */
	@Override
	public void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType type)
	{
		boolean delegatable = true;

		switch (type)
		{
			case PUSH:
			{
				// Registers whatever token the host last supplied, which may be null.
				setInnerNotificationToken(PropellerSDK.sNotificationTokenCache);
				break;
			}

			case LOCAL:
			{
				// Clear the last synchronization delay

				String cooldownDataKey = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key();

				PropellerSDKCooldownManager.instance().clear(cooldownDataKey);
				// Storing 0 means initCooldown restores nothing for this key on the next start.
				PropellerSDKStorage.storeCooldownData(context, cooldownDataKey, 0L);

				// Always force a tournament synchronization to reset the notifications

				syncTournamentInfo();

				break;
			}

			default:

				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unhandled notification type " + type.name());
				return;
		}

		if (delegatable)
		{
			if (sNotificationListener != null)
			{
				sNotificationListener.sdkOnNotificationEnabled(context, type);
			}
		}
		else
		{
			// Reset the notification change
			PropellerSDKNotificationManager.setEnabled(context, false, null, type);
		}
	}

	/**
	 * Stores the login data only after validation and JSON conversion. It then empties the stored
	 * user details and asks the server for the user info again, and the reply to that request
	 * fills the details back in.
	 */
	private boolean setSocialLoginData(Map<String, Object> socialLoginData)
	{
		if (PropellerSDK.sActivity != null && socialLoginData != null && validateSocialLoginData(socialLoginData))
		{

            // Cache the social login info only after we have validated that it contains
            // the required information to support it (host provider, id and token)

			JSONObject json;
			try
			{
				json = JSONHelper.toJSONObject(socialLoginData);
			}
			catch (JSONException e)
			{
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem coercing a Map into a JSON object");
				return false;
			}

			// Stored as JSON text, which validateSocialLoginData(String) checks again on a later
			// launch.
			PropellerSDKStorage.storeSocialLoginData(PropellerSDK.sActivity, json.toString());

			// Clear the stored user details and request the user info again

			updateUserDetails(new Bundle());

			requestUserInfo();

			return true;
		}

		return false;
	}

	/**
	 * Parses stored login text as JSON and applies the map check. Null, unparsable or
	 * unconvertible text is invalid.
	 */
	static boolean validateSocialLoginData(String socialLoginData)
	{
		if (socialLoginData == null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login data is undefined");
			return false;
		}

		JSONObject json = JSONHelper.parseJSONObject(socialLoginData);
		if (json == null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem parsing social login data");
			return false;
		}

		Map<String, Object> map;
		try
		{
			map = JSONHelper.toMap(json);
		}
		catch (JSONException e)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem coercing JSON object into a Map");
			return false;
		}

		return validateSocialLoginData(map);
	}

	/**
	 * Requires provider, id and token keys, each a non-empty String. For example
	 * {"provider":"p","id":"7","token":""} fails on the token, and a numeric id 7 fails on its
	 * type.
	 */
	private static boolean validateSocialLoginData(Map<String, Object> socialLoginData)
	{
		if (socialLoginData == null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login data is undefined");
		}
		else
		if (socialLoginData.isEmpty())
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login data is empty");
		}
		else
		{
			PropellerSDKSocialParam paramKeys[] = new PropellerSDKSocialParam[] { PropellerSDKSocialParam.PROVIDER, PropellerSDKSocialParam.ID, PropellerSDKSocialParam.TOKEN };
			for (PropellerSDKSocialParam paramKey : paramKeys)
			{
				String key = paramKey.value();
				if (!socialLoginData.containsKey(key))
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing expected required parameter: " + key);
					return false;
				}

				Object paramObj = socialLoginData.get(key);
				if (paramObj == null)
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid value for parameter: " + key);
					return false;
				}

				if (!(paramObj instanceof String))
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid value type for parameter: " + key);
					return false;
				}

				if (TextUtils.isEmpty((String) paramObj))
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Empty value for parameter: " + key);
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds each alarm id from the tournament id and type, the same way
	 * scheduleTournamentNotification did, and cancels it. Any null argument or an empty list
	 * returns false without cancelling anything. Entries are read as Bundles, and entries without
	 * an id are skipped.
	 */
	private boolean cancelTournamentNotifications(Context context, Class<?> localNotificationReceiverClass, PropellerSDKLocalNotification notificationType, List<Object> tournamentList)
	{
		if (context == null || localNotificationReceiverClass == null || notificationType == null || tournamentList == null || tournamentList.isEmpty())
		{
			return false;
		}

		for (Object tournamentObj : tournamentList)
		{
			if (tournamentObj != null)
			{
				Bundle tournamentData = (Bundle) tournamentObj;

				// Get the tournament id

				String tournamentId = tournamentData.getString("id");
				if (tournamentId != null)
				{
					String notificationId = notificationType.notificationId(tournamentId);
					PropellerSDKUtil.cancelAlarm(context, notificationId, localNotificationReceiverClass);
				}
			}
		}
		return true;
	}

	/**
	 * Requires initialize to have set mSocialProviderManager.
	 */
	boolean hasSocialLogin()
	{
		return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.LOGIN.value());
	}

	/**
	 * Records LOGIN as the pending action before asking the host, so the host's
	 * sdkSocialLoginCompleted call can relaunch the SDK. Returns the host's answer, or false when
	 * login is not offered or there is no listener.
	 */
	private boolean socialLogin(boolean allowCache, PropellerSDKListener listener)
	{
		if (hasSocialLogin() && listener != null)
		{
			mSocialActionInitiated = PropellerSDKSocialAction.LOGIN;
			return listener.sdkSocialLogin(allowCache);
		}
		return false;
	}

	boolean socialLogin(boolean allowCache)
	{
		// Uses the listener of the last launch.
		return socialLogin(allowCache, mListener);
	}

	/**
	 * Null login data is a valid outcome meaning no login, while non-null data must validate and
	 * be stored. Either way the SDK is relaunched if LOGIN was pending. The result is true only
	 * when both the relaunch step and the storing succeeded; the relaunch step also counts as
	 * successful when nothing was pending.
	 */
	public boolean sdkSocialLoginCompleted(Map<String, Object> loginData)
	{
		PropellerSDK.sHasHostLoggedIn = (loginData != null);

		boolean stored = true;

		if (loginData == null)
		{
			// Allow success when no social information is provided
		}
		else
		if (setSocialLoginData(loginData))
		{
			// Successfully stored the social information
		}
		else
		{
			stored = false;

			String message = PropellerSDKUtil.toString(loginData);
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store the social login data: " + message);
		}

		// Runs even when storing failed, so a pending login still relaunches the SDK.
		boolean result = sdkSocialActionCompleted(PropellerSDKSocialAction.LOGIN);

		return result && stored;
	}

	boolean hasSocialShare()
	{
		return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.SHARE.value());
	}

	boolean socialShare(Map<String, Object> socialData)
	{
		if (hasSocialShare() && mListener != null)
		{
			// Records SHARE as pending, so that sdkSocialShareCompleted relaunches the SDK.
			mSocialActionInitiated = PropellerSDKSocialAction.SHARE;
			return mListener.sdkSocialShare(socialData);
		}
		return false;
	}

	public boolean sdkSocialShareCompleted()
	{
		return sdkSocialActionCompleted(PropellerSDKSocialAction.SHARE);
	}

	boolean hasSocialInvite()
	{
		return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.INVITE.value());
	}

	boolean socialInvite(Map<String, Object> socialData)
	{
		if (hasSocialInvite() && mListener != null)
		{
			// Records INVITE as pending, so that sdkSocialInviteCompleted relaunches the SDK.
			mSocialActionInitiated = PropellerSDKSocialAction.INVITE;
			return mListener.sdkSocialInvite(socialData);
		}
		return false;
	}

	public boolean sdkSocialInviteCompleted()
	{
		return sdkSocialActionCompleted(PropellerSDKSocialAction.INVITE);
	}

	/**
	 * Returns true without launching when the completed action is not the pending one, for example
	 * a share completion while login is pending. A match clears the pending action and relaunches
	 * with the plain LAUNCH action and the current listener.
	 */
	private boolean sdkSocialActionCompleted(PropellerSDKSocialAction expectedSocialAction)
	{
		if (mSocialActionInitiated == expectedSocialAction)
		{
			mSocialActionInitiated = null;
			return launch(PropellerSDKAction.LAUNCH, null, mListener);
		}
		return true;
	}

	void setChallengeCounts(int challengeCount)
	{
		// Only replaces the cached total; nothing is broadcast.
		mChallengeCount = challengeCount;
	}

	/**
	 * Keeps the first two letters in lower case, so "EN_us" becomes "en". Null and one-letter
	 * codes are logged and ignored. The code is sent on the next launch and also switches
	 * LocalizedString.
	 */
	@SuppressLint("DefaultLocale")
	public void setLanguageCode(String langCode)
	{
		if (langCode == null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Undefined language code");
		}
		else
		if (langCode.length() < 2)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid language code: " + langCode);
		}
		else
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Setting language code to " + langCode);
			mGameLangCode = langCode.substring(0, 2).toLowerCase();
			LocalizedString.sharedInstance().setLanguage(mGameLangCode);
		}
	}

	public boolean setNotificationIcon(int iconResId)
	{
		return PropellerSDKUtil.setNotificationSmallIconResId(sActivity, iconResId);
	}

	/**
	 * Looks up a drawable by name in the host package. A name that resolves to no resource fails,
	 * while a null name passes 0 on to the int overload.
	 */
	public boolean setNotificationIcon(String iconName)
	{
		int iconResId = 0;
		if (iconName != null)
		{
			String packageName = sActivity.getPackageName();
			iconResId = sActivity.getResources().getIdentifier(iconName, "drawable", packageName);
			// getIdentifier returns 0 when no drawable with that name exists.
			if (iconResId == 0)
			{
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to retrieve the drawable resource ID for " + iconName);
				return false;
			}
		}
		return setNotificationIcon(iconResId);
	}

	/**
	 * Asserts that the value names a PropellerSDKOrientation, so an unknown string throws an
	 * AssertionFailedError instead of being ignored.
	 */
	public void setOrientation(String gameOrientation)
	{
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "setOrientation to " + gameOrientation);
		Assert.assertTrue("The gameOrientation format is invalid", isValidGameOrientation(gameOrientation));
		mGameOrientation = PropellerSDKOrientation.findByValue(gameOrientation);
	}

	/**
	 * A failure without data goes straight to the host. With data, the bundle must name the FAILED
	 * action. A missing or unknown action has already been reported by getResultAction, and any
	 * other action is reported as unhandled.
	 */
	private void handleActivityResultFailed(Context context, PropellerSDKResult result)
	{
		Bundle bundle = result.getData();
		String message = result.getMessage();

		// The bundle is null here, so the host receives a null data map.
		if (bundle == null)
		{
			handleSdkFailed(context, message, bundle);
		}
		else
		{
			PropellerSDKAction action = getResultAction(context, bundle);
			if (action != null)
			{
				switch (action)
				{
					case FAILED:

						handleSdkFailed(context, message, bundle);
						break;

					default:

						reportSdkFailed(context, "Invalid or unhandled failed result (" + action.name() + ")");
						break;
				}
			}
		}
	}

	/**
	 * Dispatches on the action named in the result. Social requests go back to the host, RESPOND
	 * delivers a match result, and LOGOUT and DISMISS tell the host the SDK has exited.
	 * getResultAction removes the action key first, so the handlers see only the remaining data.
	 */
	private void handleActivityResultSuccess(Context context, PropellerSDKResult result)
	{
		Bundle bundle = result.getData();
		PropellerSDKAction action = getResultAction(context, bundle);
		if (action != null)
		{
			switch (action)
			{
				case SOCIAL_LOGIN:

					handleSdkSocialLogin(bundle);
					break;

				case SOCIAL_INVITE:

					handleSdkSocialPost(bundle, PropellerSDKSocialAction.INVITE);
					break;

				case SOCIAL_SHARE:

					handleSdkSocialPost(bundle, PropellerSDKSocialAction.SHARE);
					break;

				case RESPOND:

					handleSdkCompletedWithMatch(context, bundle);
					break;

				case LOGOUT:
				case DISMISS:

					handleSdkCompletedWithExit(context);
					break;

				default:

					reportSdkFailed(context, "Invalid or unhandled success result (" + action.name() + ")");
					break;
			}
		}
	}

	/**
	 * The allow-cache value must be recognised as true or false text; anything else is logged and
	 * no login is started.
	 */
	private boolean handleSdkSocialLogin(Bundle bundle)
	{
		String key = PropellerSDKParam.ALLOW_CACHE.value();
		String value = bundle.getString(key);

		if (value == null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Missing expected query parameter " + key);
		}
		else
		if (!PropellerSDKUtil.isFalse(value) && !PropellerSDKUtil.isTrue(value))
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Invalid value for " + key + ": " + value);
		}
		else
		{
			return socialLogin(PropellerSDKUtil.isTrue(value));
		}
		return false;
	}

	/**
	 * Converts the result bundle to a map and hands it to the share or invite path; a null or
	 * empty map is logged and returns false.
	 */
	private boolean handleSdkSocialPost(Bundle bundle, PropellerSDKSocialAction action)
    {
		Map<String, Object> data = PropellerSDKUtil.toMap(bundle);
		if (data == null)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Invalid social post details");
		}
		else
		if (data.isEmpty())
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Missing social post details");
		}
		else
		{
			switch (action)
			{
				case SHARE:

					return socialShare(data);

				case INVITE:

					return socialInvite(data);

				default:

					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Social action is not a 'post' type: " + action.value());
					break;
			}
		}
		return false;
    }

	/**
	 * Only notifies the host; nothing stored is changed.
	 */
	private void handleSdkCompletedWithExit(Context context)
    {
		if (mListener != null)
		{
			mListener.sdkCompletedWithExit();
		}
    }

	/**
	 * Turns the result bundle into a map, replaces the "paramsJSON" string with a "params" map
	 * parsed from it, and turns a string round into an Integer. For example paramsJSON
	 * {"round":"3"} becomes params {round=3}. Without paramsJSON, params is an empty map.
	 */
	private void handleSdkCompletedWithMatch(Context context, Bundle bundle)
    {
		if (bundle == null)
		{
			reportSdkFailed(context, "Missing expected match result");
		}
		else
		{
			String paramsJsonKey = "paramsJSON";

			Map<String, Object> dataMap = new HashMap<String, Object>();
			try
			{
				// A bundle that the conversion rejects leaves dataMap holding only params.
				dataMap.putAll(PropellerSDKUtil.toMap(bundle));
			}
			catch (IllegalArgumentException e)
			{
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Problem converting sdk match result data bundle to a map");
			}

			Map<String, Object> paramsMap = new HashMap<String, Object>();
			// Added before parsing, so params is present even when no paramsJSON exists.
			dataMap.put("params", paramsMap);

			String paramsJson = (String) dataMap.remove(paramsJsonKey);
			JSONObject json = JSONHelper.parseJSONObject(paramsJson);
			if (json != null)
			{
				try
				{
					paramsMap.putAll(JSONHelper.toMap(json));
				}
				catch (JSONException e)
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing sdk match result params JSON to a map");
				}

				Object roundObj = paramsMap.get("round");
				if (roundObj instanceof String)
				{
					paramsMap.put("round", Integer.valueOf((String) roundObj));
				}
			}

			if (mListener != null)
			{
				mListener.sdkCompletedWithMatch(dataMap);
			}
		}
    }

	/**
	 * Passes the message and the bundle as a map to the host; the map is null when there is no
	 * bundle or the conversion fails. When DEBUG has DEFAULT mode enabled, it also shows an alert
	 * with the message.
	 */
	private void handleSdkFailed(Context context, String message, Bundle bundle)
    {
		Map<String, Object> dataMap = null;

		try
		{
			dataMap = PropellerSDKUtil.toMap(bundle);
		}
		catch (IllegalArgumentException e)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Problem converting sdk failure data bundle to a map");
		}
		if (mListener != null)
		{
			mListener.sdkFailed(message, dataMap);
		}
		if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT))
		{
			AlertDialog.Builder alert = PropellerSDKUtil.createAlertDialogBuilder(context);
			alert
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Propeller SDK Failure")
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.setCancelable(true)
			.create()
			.show();
		}
    }

	/**
	 * Returns the action named by the SDK_ACTION entry and removes that entry from the bundle. An
	 * empty bundle, a missing value or an unknown action is reported as an SDK failure and returns
	 * null, which callers treat as already handled.
	 */
	private PropellerSDKAction getResultAction(Context context, Bundle bundle)
	{
		PropellerSDKAction action = null;

		if (bundle == null || bundle.isEmpty())
		{
			reportSdkFailed(context, "Missing expected result data");
		}
		else
		{
			String key = PropellerSDKParam.SDK_ACTION.value();
			String value = bundle.getString(key);
			if (TextUtils.isEmpty(value))
			{
				reportSdkFailed(context, "Missing expected result data type " + key);
			}
			else
			{
				action = PropellerSDKAction.findByValue(value);
				if (action == null)
				{
					reportSdkFailed(context, "Invalid or unhandled result data action");
				}
				else
				{
					// Removed so that the handlers and the maps sent to the listener do not carry
					// the routing key.
					bundle.remove(key);
				}
			}
		}
		return action;
	}

	/**
	 * Logs the message at ERROR level and reports the text built by getLogString to the host
	 * through handleSdkFailed, with no data.
	 */
	private void reportSdkFailed(Context context, String message)
	{
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, message, 1);
		handleSdkFailed(context, PropellerSDKUtil.getLogString(message, 1), null);
	}

	/**
	 * Resubmits a match result that an earlier submitMatchResult stored and no server reply has
	 * cleared yet; an invalid leftover is erased instead.
	 */
	private void processMatchResultBacklog()
    {
    	Bundle matchResultData = PropellerSDKStorage.loadLastMatchResultData(PropellerSDK.sActivity);
    	if (isValidMatchResult(matchResultData))
    	{
    		// Starts again at count 0, so the retry limit applies afresh on every start.
    		performSubmitMatchResult(matchResultData, 0L);
    	}
    	else
    	if (matchResultData != null && !matchResultData.isEmpty())
    	{
    		PropellerSDKStorage.storeLastMatchResultData(PropellerSDK.sActivity, null);
    	}
    }

	/**
	 * Converts the host map to a Bundle. A value that the conversion rejects makes the call return
	 * false without storing anything.
	 */
	public boolean submitMatchResult(Map<String, Object> matchResult)
	{
		Bundle matchResultData;
		try
		{
			matchResultData = PropellerSDKUtil.toBundle(matchResult);
		}
		catch (IllegalArgumentException e)
		{
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "Problem converting match result data map to a bundle");
			return false;
		}
		return submitMatchResult(matchResultData);
	}

	/**
	 * Stores the result twice. The backlog copy is cleared when the server replies, while the
	 * online copy is what the next launch finds and sends to the online SDK with the RESULT
	 * action.
	 */
	private boolean submitMatchResult(Bundle matchResultData)
	{
		if (!isValidMatchResult(matchResultData))
		{
			return false;
		}

		// Persist the match result so it can be resubmitted and passed to the online SDK

		PropellerSDKStorage.storeLastMatchResultData(PropellerSDK.sActivity, matchResultData);
		PropellerSDKStorage.storeLastOnlineMatchResultData(PropellerSDK.sActivity, matchResultData);

		return performSubmitMatchResult(matchResultData, 0L);
	}

	/**
	 * Replaces all stored user details with data, and broadcasts a user change unless the old and
	 * new details share the same non-empty id. For example, stored id "a" and new id "a" broadcast
	 * nothing, while a new id "b" or no stored id broadcasts. Returns whether storing succeeded; a
	 * null bundle returns false and stores nothing.
	 */
	boolean updateUserDetails(Bundle data)
	{
		if (data == null)
		{
			return false;
		}

		// An empty bundle, as setSocialLoginData passes, also zeroes the cached challenge total.
		if (data.isEmpty())
		{
        	mChallengeCount = 0;
		}

        boolean userChanged = true;
		Bundle userDetails = PropellerSDKStorage.loadUserDetails(PropellerSDK.sActivity);
		if (userDetails != null)
		{
			String rawUserId = userDetails.getString(PropellerSDKUserDetail.ID.value());
			if (!TextUtils.isEmpty(rawUserId))
			{
				String rawReplacementUserId = data.getString(PropellerSDKUserDetail.ID.value());
				if (!TextUtils.isEmpty(rawReplacementUserId))
				{
					if (rawReplacementUserId.equals(rawUserId))
					{
			        	userChanged = false;
					}
				}
			}
		}

		// Stored before the broadcast, so receivers read the new details.
		boolean result = PropellerSDKStorage.storeUserDetails(PropellerSDK.sActivity, data);
		if (userChanged)
		{
			broadcastUserChange(null);
		}
		return result;
	}

	private void broadcastUserChange(Bundle data)
	{
		Intent intent = new Intent("PropellerSDKUserChanged");
		if (data != null)
		{
			intent.putExtras(data);
		}
		LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
	}

	private void broadcastUserInfoUpdated(boolean result)
	{
		Intent intent = new Intent("PropellerSDKUserInfoUpdated");
		intent.putExtra("updated", result);
		LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
	}

	private void broadcastUserAvatars(Bundle data)
	{
		Intent intent = new Intent("PropellerSDKUserAvatars");
		if (data != null)
		{
			intent.putExtras(data);
		}
		LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
	}

	/**
	 * Requests challenge counts for a one-element id list. When the request cannot be sent, the
	 * last known total is broadcast instead, so listeners still get an answer.
	 */
	public void syncChallengeCounts()
	{
		List<String> tournamentIdList = new ArrayList<String>();
		tournamentIdList.add("0");
		if (!requestChallengeCounts(tournamentIdList))
		{
	        broadcastChallengeCount(mChallengeCount);
		}
	}

	/**
	 * When the request cannot be sent, the tournament stored earlier is broadcast instead, so
	 * listeners still get an answer.
	 */
	public void syncTournamentInfo()
	{
		if (!requestTournamentInfo(true))
		{
	        broadcastTournamentInfo(getTournamentInfo());
		}
	}

	/**
	 * Picks the stored tournament whose end is soonest but still in the future, skipping entries
	 * without both dates, and returns it with both dates converted from milliseconds to seconds.
	 * For example, at now=1000 with ends at 500, 2000 and 3000 ms, the 2000 entry is chosen.
	 * Returns null when nothing is stored, parsing fails, or every tournament has ended.
	 */
	@SuppressWarnings("unchecked")
	private Bundle getTournamentInfo()
	{
		List<Object> tournamentList = getTournaments();
		if (tournamentList == null)
		{
			return null;
		}

		Bundle tournamentData = null;

		long timeNow = System.currentTimeMillis();
		// Starting at Long.MAX_VALUE lets any finite end time win the first comparison.
		long timeNearestTournamentEnd = Long.MAX_VALUE;
		long timeNearestTournamentStart = 0;

		for (Bundle data : (List<Bundle>) (Object) tournamentList)
		{
			long timeStart = data.getLong("startDate", -1);
			long timeEnd = data.getLong("endDate", -1);

			// -1 marks a missing date, and such tournaments cannot be chosen.
			if (timeStart == -1 || timeEnd == -1)
			{
				continue;
			}

			if (timeNow < timeEnd && timeEnd < timeNearestTournamentEnd)
			{
				timeNearestTournamentEnd = timeEnd;
				timeNearestTournamentStart = timeStart;

				tournamentData = data;
			}
		}

		if (tournamentData != null)
		{
			// Dividing by 1000 gives seconds. The Bundle comes from a fresh parse, so the stored
			// JSON keeps milliseconds.
			tournamentData.putLong("startDate", (timeNearestTournamentStart / 1000));
			tournamentData.putLong("endDate", (timeNearestTournamentEnd / 1000));
		}

		return tournamentData;
	}

	/**
	 * Parses the JSON that requestTournamentInfo stored; callers treat the entries as Bundles.
	 * Returns null when nothing is stored or parsing fails.
	 */
	private List<Object> getTournaments()
	{
		List<Object> tournamentList = null;

		String tournamentInfoData = PropellerSDKStorage.loadTournamentInfoData(sActivity);
		if (tournamentInfoData != null)
		{
			try
			{
				tournamentList = JSONHelper.toList(new JSONArray(tournamentInfoData), true);
			}
			catch (JSONException e)
			{
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing tournament info");
			}
		}
		return tournamentList;
	}

	/**
	 * A null bundle still sends the intent, just without extras, so receivers must handle an empty
	 * result.
	 */
	private void broadcastTournamentInfo(Bundle data)
	{
		Intent intent = new Intent("PropellerSDKTournamentInfo");
		if (data != null)
		{
			intent.putExtras(data);
		}
		LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
	}
	
	/**
	 * Starts a virtual goods transaction. It needs a network connection and no transaction already
	 * active, then queues the connect message on the UI thread. FuelTransactionAPI.init runs on
	 * each call with this instance as listener, so replies reach fuelTransactionAPICallback.
	 * Returns true once the connect is queued, before the server answers.
	 */
	public boolean syncVirtualGoods()
	{
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "syncVirtualGoods");
		
		if (!PropellerSDKUtil.hasNetworkConnection(sActivity))
		{
			// does not have network connection
			return false;
		}
		
		FuelTransactionAPI.init(sActivity, this, mGameId, mGameSecret);
		
		if (FuelTransactionAPI.instance().vgServerActive())
		{
			// vgServer is already running!
			return false;
		}
		
		sActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				requestVirtualGoods();
			}
		} );
		return true;
	}
	
	/**
	 * Accepted only for the transaction id that is currently active on the server connection. true
	 * sends the process message and false disconnects. Returns true once the message is queued on
	 * the UI thread.
	 */
	public boolean acknowledgeVirtualGoods(final String transactionID, final boolean ackValue)
	{
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "acknowledgeVirtualGoods");
		
		if (transactionID == null)
		{
			return false;
		}
		
		FuelTransactionAPI.init(sActivity, this, mGameId, mGameSecret);
		
		if (!FuelTransactionAPI.instance().vgServerActive() || !transactionID.equals(FuelTransactionAPI.instance().vgServerTransactionID()))
		{
			return false;
		}

		sActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				ackVirtualGoods(transactionID, ackValue);
			}
		} );
		return true;
	}

	/**
	 * A connect that cannot be sent is followed by a disconnect, leaving no half-open transaction.
	 */
	private void requestVirtualGoods()
	{
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "requestVirtualGoods");
		
		boolean result = FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_CONNECT);
		
		if (!result){
			FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
		}
	}
	
	/**
	 * When the process message cannot be sent, the host receives a rollback broadcast and the
	 * connection is closed.
	 */
	private void ackVirtualGoods(String transactionID, boolean ack)
	{
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "ackVirtualGoods");
		
		if (ack)
		{
			boolean result = FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_PROCESS);
			
			if (!result)
			{
				rollbackVirtualGoods(transactionID);
			}
		}
		else
		{
			FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
		}
	}
	
	/**
	 * Broadcasts "PropellerSDKVirtualGoodRollback" with the id under "transactionID", then
	 * disconnects from the transaction server.
	 */
	private void rollbackVirtualGoods(String transactionID)
	{
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "rollbackVirtualGoods");
		
		Bundle rollbackData = new Bundle();
		rollbackData.putString("transactionID", transactionID);
		broadcastVirtualGoodRollback(rollbackData);

		FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
	}

	private void broadcastVirtualGoodList(Bundle data)
	{
		// Carries "transactionID" and "virtualGoods" when the query result converted, and no
		// extras otherwise.
		Intent intent = new Intent("PropellerSDKVirtualGoodList");
		if (data != null)
		{
			intent.putExtras(data);
		}
		LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
	}
	
	private void broadcastVirtualGoodRollback(Bundle data)
	{
		Intent intent = new Intent("PropellerSDKVirtualGoodRollback");
		if (data != null)
		{
			intent.putExtras(data);
		}
		LocalBroadcastManager.getInstance(PropellerSDK.sActivity).sendBroadcast(intent);
	}
	
	/**
	 * Drives the transaction flow. A transport failure, empty payload, failed status or
	 * out-of-range type ends it through the error handler. CONNECTED leads to QUERY, QUERYRESULT
	 * broadcasts the goods list, and PROCESSED leads to DISCONNECT.
	 */
	@Override
	public void fuelTransactionAPICallback(boolean success, Bundle bundle)
	{
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "fuelTransactionAPICallback");

		// Read before any check, so every error path can roll back the current transaction.
		String transactionID = FuelTransactionAPI.instance().vgServerTransactionID();
		
		if (!success)
		{
			handleFuelTransactionAPICallbackResponseError(transactionID, PropellerSDKUtil.LogLevel.ERROR, "Transaction connection error");
			return;
		}
		
		if (bundle == null || bundle.isEmpty())
		{
			handleFuelTransactionAPICallbackResponseError(transactionID, PropellerSDKUtil.LogLevel.ERROR, "Missing expected transaction response payload");
			return;
		}
		
		boolean rSuccess = bundle.getBoolean("success", false);
		if (!rSuccess)
		{
			handleFuelTransactionAPICallbackResponseError(transactionID, PropellerSDKUtil.LogLevel.ERROR, "Transaction response failed status");
			return;
		}
		
		FuelTransactionAPI.VGServerResponse[] vgServerResponses = FuelTransactionAPI.VGServerResponse.values();
		
		// The type is an index into VGServerResponse.values(), so 1 selects the second declared
		// response. A missing type reads as -1 and fails the range check.
		int responseType = bundle.getInt("type", -1);
		if (responseType < 0 || responseType >= vgServerResponses.length)
		{
			handleFuelTransactionAPICallbackResponseError(transactionID, PropellerSDKUtil.LogLevel.ERROR, "Invalid transaction response type: " + responseType);
			return;
		}
		
		FuelTransactionAPI.VGServerResponse response = vgServerResponses[responseType];

		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Processing transaction response: " + response.name());

  		switch (response)
		{
			case VGSR_CONNECTED:

				// CONNECTED carries its own boolean "result" in addition to "success".
				rSuccess = bundle.getBoolean("result", false);
				if (!rSuccess)
				{
					handleFuelTransactionAPICallbackResponseError(transactionID, PropellerSDKUtil.LogLevel.WARN, "Connection result was unsuccessful");
				}
				else
				{
					boolean value = FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_QUERY);
					if (!value){
						handleFuelTransactionAPICallbackResponseError(transactionID, PropellerSDKUtil.LogLevel.WARN, "Problem sending the virtual goods query to the transaction server");
					}
				}
				break;

			case VGSR_QUERYRESULT:
			{
				Bundle listData = null;
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("transactionID", transactionID);		
				
				// A missing or unparsable list becomes an empty one, so the broadcast still has a
				// "virtualGoods" entry next to "transactionID", unless the conversion to a Bundle
				// fails.
				String jsonList = bundle.getString("result");
				if (jsonList == null)
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing expected query result field");
				}
				
				JSONArray json = JSONHelper.parseJSONArray(jsonList);
				if (json == null)
				{
					json = new JSONArray();
				}
				
				List<Object> array = null;
				try
				{
					array = JSONHelper.toList(json, false);
				}
				catch (JSONException e)
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem converting the JSON array into a native list");
				}
				
				if (array == null)
				{
					array = new ArrayList<Object>();
				}
				map.put("virtualGoods", array);
				
				try
				{
					listData = PropellerSDKUtil.toBundle(map);
				}
				catch (IllegalArgumentException e)
				{
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem converting virtual goods data map to a bundle");
				}
				
				broadcastVirtualGoodList(listData);
				
				// With no goods the connection is closed after the delay; with goods it stays open
				// until the host calls acknowledgeVirtualGoods.
				if (array.isEmpty())
				{
					// no virtual goods to process
					// we can send a disconnect message after a small delay
					Runnable task = new Runnable()
					{
						@Override
						public void run()
						{
							FuelTransactionAPI.instance().sendMessageToVGServer(PropellerSDK.sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
						}
					};
					// A new single-thread executor is created per empty query result; shut down
					// here, it still runs the scheduled task and then ends its thread.
					ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
					// The delay comes from dynamic data and is applied in milliseconds.
					executor.schedule(task, ((Long) PropellerSDKDynamicData.TRANSACTION_ACKNOWLEDGEMENT_AUTO_DISCONNECT_DELAY.value(sActivity)).longValue(), TimeUnit.MILLISECONDS);
					executor.shutdown();
				}
				break;
			}
			case VGSR_PROCESSED:
				
				// A failed process result rolls back through the error handler, while a successful
				// one closes the connection.
				rSuccess = bundle.getBoolean("result", false);
				if (!rSuccess)
				{
					handleFuelTransactionAPICallbackResponseError(transactionID, PropellerSDKUtil.LogLevel.WARN, "Process result was unsuccessful");
				}
				else
				{
					// we got a confirmation disconnect
					FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
				}
				break;

			case VGSR_CLOSED:

				// We simply ignore this ...
				break;
				
			default:
				
				PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unsupported transaction response type " + response.name());
				break;
		}
	}
	
	/**
	 * With a transaction id, the host gets a rollback broadcast followed by a disconnect; without
	 * one, only the disconnect is sent.
	 */
	private void handleFuelTransactionAPICallbackResponseError(String transactionID, PropellerSDKUtil.LogLevel logLevel, String logMessage)
	{
		PropellerSDKUtil.log(logLevel, logMessage);
		
		if (!TextUtils.isEmpty( transactionID ))
		{
			rollbackVirtualGoods(transactionID);
		}
		else
		{
			FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
		}
	}

    private Map<String, Object> getPropellerEnvironment(){

        Map<String, Object> environment = new HashMap<String, Object>();

        environment.put("onlineSdkUrl",PropellerSDK.getEnvironment().onlineSdkUrl());
        environment.put("fuelApiUrl",PropellerSDK.getEnvironment().fuelApiUrl());
        environment.put("tournamentApiUrl",PropellerSDK.getEnvironment().tournamentApiUrl());
        environment.put("challengeApiUrl",PropellerSDK.getEnvironment().challengeApiUrl());
        environment.put("cdnApiUrl",PropellerSDK.getEnvironment().cdnApiUrl());
        environment.put("transactionApiUrl",PropellerSDK.getEnvironment().transactionApiUrl());
        environment.put("igniteCorePath", PropellerSDKDynamicData.IGNITE_CORE_PATH.value(sActivity));
        environment.put("dynamicsCorePath", PropellerSDKDynamicData.DYNAMICS_CORE_PATH.value(sActivity));
        environment.put("analyticsApiUrl", PropellerSDKDynamicData.ANALYTICS_API_URL.value(sActivity));
        environment.put("analyticsSamplingFactor", PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(sActivity));
        environment.put("fuelV2ApiUrl",PropellerSDK.getEnvironment().dynamicsApiUrl());
        environment.put("analyticsId", PropellerSDK.getEnvironment().analyticsId());
        environment.put("osType", PropellerSDKConstant.OS_TYPE);
        environment.put("osVersion", mOSVersion);
        environment.put("platform", mPlatform);
        environment.put("competeHostVersion", PropellerSDKConstant.LAUNCHER_VERSION);
        environment.put("buildNumber", PropellerSDKConstant.BUILD_NUMBER);

        environment.put("localizationData", PropellerSDKDynamicData.LOCALIZATION_DATA.value(sActivity));

        return environment;
    }
}
