/*
 * Builds HTTP requests for a game backend, sends them, and routes the JSON replies to callbacks.
 * Most public request methods first check a should-request gate (network, stored user, cooldown).
 * They then build a Request with a URL and a ParameterMap and pass it to requestOnUiThread, which
 * runs request on the activity's UI thread. request adds auth parameters, picks the HTTP verb,
 * parses the reply and calls onCompleted, onError, onFailed or onNonRecoverableError. An
 * INVALID_TOKEN error code starts token renewal, which stores the new token and replays the
 * original request. init must run before instance returns a non-null object holding the game ID
 * and secret.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.solvefen.lib.propeller.PropellerSDKAnalytics.ErrorDataField;
import com.solvefen.lib.propeller.PropellerSDKAnalytics.Event;
import com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FuelAPI
{
	/**
	 * Maps the value-type names used on the wire to constants. findByValue does the reverse lookup
	 * through a table filled once in the static block, and returns null for any string not listed,
	 * such as "float".
	 */
	public enum DataType
	{
		STRING("string"), INTEGER("integer"), DECIMAL("decimal"), BOOLEAN("boolean"),
			IMAGE("image"), VIDEO("video");

		private static Map<String, DataType> mValueEnumMap;
		/**
		 * Enum constants are built before this block runs, so values() is complete here. Each
		 * value string is distinct, so no entry overwrites another.
		 */
		static
		{
			mValueEnumMap = new HashMap<String, DataType>();
			for (final DataType value : DataType.values())
			{
				mValueEnumMap.put(value.value(), value);
			}
		}

		private String mValue;

		private DataType(final String value)
		{
			mValue = value;
		}

		public static DataType findByValue(final String value)
		{
			return mValueEnumMap.get(value);
		}

		public String value()
		{
			return mValue;
		}
	}

	/**
	 * JSON keys read from server replies. RESULT and DYNAMICS_RESULT both map to "result", so
	 * either constant reads the same key.
	 */
	public enum DataField
	{
		// Common etc.
		RESULT("result"),
		DATA("data"),
		DATA_TYPE("dataType"),
		DATA_VALUE("dataValue"),
		CHECKSUM("checksum"),
		SUCCESS("success"),
		ERROR("error"),
		ERROR_CODE("errorcode"),
		TOKEN("token"),
		COUNT("count"),
		// User info
		COUNTRIES("countries"),
		COUNTRY_CODE("countryCode"),
		NAME("name"),
		CAMPAIGN_NAME("campaignName"),
		SPONSOR_NAME("sponsorName"),
		START_DATE("startDate"),
		END_DATE("endDate"),
		SDK_LOGO("sdkLogo"),
		USER("user"),
		ID("id"),
		USER_TYPE("userType"),
		PLAYER_TOKEN("playerToken"),
		ANALYTICS_ID("analyticsId"),
		NOTIFICATIONS("notifications"),
		CREATED_AT("createdAt"),
		DAYS_SINCE_CREATED("daysSinceCreated"),
		TESTING_GROUP("testingGroup"),
		ANALYTICS_DIVISOR("analyticsDivisor"),
		ANALYTICS_PROPERTIES("analyticsProperties"),
		USER_ID_LIST("userIDList"),
		// User values
		DYNAMICS_RESULT("result"),
		GAME_DATA("gameData"),
		FUEL_DATA("fuelData"),
		VARIABLES("variables"),
		// User nickname and avatar
		NICKNAME("nickname"),
		AVATAR_URL("avatarURL");

		private String mValue;

		private DataField(final String value)
		{
			mValue = value;
		}

		public String value()
		{
			return mValue;
		}
	}

	/**
	 * Plain holder passed from the public builders to request(). method picks the verb. params go
	 * out with GET, POST and DELETE, while payload is only sent for POST_JSON. authUser and
	 * authToken become parameters only when both are non-empty.
	 */
	public static class Request
	{
		public RequestMethod method;
		public String url;
		public ParameterMap params;
		public String authUser;
		public String authToken;
		public byte[] payload;
	}

	/**
	 * Receives the outcome of request(). onCompleted is called when success is true, and onError
	 * when success is false and the error code is non-empty and not INVALID_TOKEN. onFailed covers
	 * a non-200 status, an empty or unparsable body, or a missing code, and onNonRecoverableError
	 * covers transport exceptions. The defaults only log, so subclasses override the cases they
	 * need.
	 */
	public static abstract class RequestCallback
	{
		public void onCompleted(final Request request,
			final Map<String, Object> resultData)
		{}

		public void onError(final Request request,
			final Map<String, Object> errorData)
		{
			PropellerSDKUtil.log(LogLevel.DEBUG,
				"Server responded with an error: " + errorData.toString());
		}

		public void onFailed(final Request request, final HttpResponse response)
		{
			PropellerSDKUtil.log(LogLevel.WARN, "Server request failed");
		}

		public void onNonRecoverableError(final Request request,
			final Exception exception)
		{
			PropellerSDKUtil.log(LogLevel.ERROR, exception,
				"Non-recoverable request error");
		}
	}

	/**
	 * Parameter names sent to the server; unlike DataField, these are used only inside this class.
	 */
	private enum Param
	{
		PID("pid"),
		GAME_ID("gid"),
		GAME_SECRET("secret"),
		DEVICE_ID("deviceID"),
		LOGIN("login"),
		PUSH_INFO("pushInfo"),
		PUSH_TOKEN("push_token"),
		PUSH_PROVIDER("push_provider"),
		PUSH_VERSION("push_version"),
		DEVICE_ID_ALT("device_id"),
		OLD_TOKEN("oldToken"),
		AUTH_USER("authuser"),
		AUTH_TOKEN("authtoken"),
		AUTH_GAME_ID("authgame"),
		FILTER("filter"),
		GLIST("glist"),
		PAGE("page"),
		SHOW("show"),
		PAGE_SIZE("page_size"),
		SIZE("size"),
		ORIENTATION("orientation"),
		CONDITIONS("conditions"),
		ANALYTICS_ID("analyticsID"),
		UPDATE("update");

		private String mValue;

		private Param(final String value)
		{
			mValue = value;
		}

		public String value()
		{
			return mValue;
		}
	}

	private enum RequestMethod
	{
		PUT, GET, DELETE, POST, POST_JSON
	}

	/**
	 * Shared instance set by init; it stays null until then, so instance() returns null before
	 * init.
	 */
	private static FuelAPI sInstance = null;

	private String mGameID;
	private String mGameSecret;

	private FuelAPI(final String gameID, final String gameSecret)
	{
		mGameID = gameID;
		mGameSecret = gameSecret;
	}

	/**
	 * Appends authuser, authtoken and authgame to the given map. request() calls it before
	 * sending, so the map must already exist on the Request.
	 */
	private void addAuthentication(final ParameterMap params,
		final String authUser, final String authToken)
	{
		params.add(Param.AUTH_USER.value(), authUser);
		params.add(Param.AUTH_TOKEN.value(), authToken);
		params.add(Param.AUTH_GAME_ID.value(), mGameID);
	}

	/**
	 * Builds the dynamic information URL. The flag chooses the built-in default CDN base instead
	 * of the current value; for example, base B and game G give B/games/G/dynamic_information.
	 */
	private String getDynamicDataUrl(final Context context,
		final boolean useDefaultFallback)
	{
		String fuelApiUrl;
		if (useDefaultFallback)
		{
			fuelApiUrl = (String) PropellerSDKDynamicData.CDN_API_URL.
				defaultValue();
		}
		else
		{
			fuelApiUrl = (String) PropellerSDKDynamicData.CDN_API_URL.value(context);
		}

		return fuelApiUrl + "/games/" + mGameID + "/dynamic_information";
	}

	/**
	 * Only the first call has an effect; later calls with another game ID or secret are ignored
	 * because the existing instance is kept.
	 */
	public static void init(final String gameID, final String gameSecret)
	{
		if (sInstance == null)
		{
			sInstance = new FuelAPI(gameID, gameSecret);
		}
	}

	public static FuelAPI instance()
	{
		return sInstance;
	}

	/**
	 * Central sender: it adds auth, gets a client for the URL's base, issues the call, and maps
	 * the async reply onto the RequestCallback. It returns as soon as the call is issued.
	 */
	private void request(final Activity activity, final Request request,
		final RequestCallback requestCallback)
	{
		// Add the authentication if a user and token are given
		if (!TextUtils.isEmpty(request.authUser) &&
			!TextUtils.isEmpty(request.authToken))
		{
			addAuthentication(request.params, request.authUser,
				request.authToken);
		}

		// Parse the URL and construct the HTTP client
		final Uri uri = Uri.parse(request.url);
		final String baseUrl = PropellerSDKUtil.getBaseUrl(uri);
		final String urlPath = PropellerSDKUtil.getUrlPath(uri);
		final AsyncHttpClient httpClient =
			PropellerSDKUtil.getHttpClient(activity, baseUrl);

		// Create the HTTP request callback
		final AsyncCallback asyncCallback = new AsyncCallback()
		{
			@Override
			public void onComplete(final HttpResponse response)
			{
				// Check the HTTP status code
				final int statusCode = response.getStatus();

				// Only 200 is treated as a reply to parse. Every other status, including other 2xx
				// codes such as 201, goes to the else branch and ends in onFailed.
				if (statusCode == HttpURLConnection.HTTP_OK)
				{
					// Parse the JSON result
					final String jsonResult = response.getBodyAsString();
					// A 200 reply with an empty body counts as a failure, not a completion.
					if (TextUtils.isEmpty(jsonResult))
					{
						requestCallback.onFailed(request, response);
					}
					else
					{
						Map<String, Object> resultDataMap = null;
						try
						{
							// A body that is not a JSON object throws JSONException. The map then
							// stays null, so after the analytics report the request ends in
							// onFailed.
							resultDataMap =
								JSONHelper.toMap(new JSONObject(jsonResult));
						}
						catch (final JSONException jsonException)
						{
							PropellerSDKUtil.log(LogLevel.ERROR, jsonException,
								"HTTP AsyncCallback JSON result parsing error");

							// Send error analytics
							final String exceptionClass =
								jsonException.getClass().getSimpleName();
							final String exceptionMessage =
								jsonException.getMessage();
							final Map<String, Object> analyticsData =
								new HashMap<String, Object>();
							analyticsData.put(ErrorDataField.URL.value(),
								request.url);
							PropellerSDKAnalytics.instance().
								sendErrorAnalytics(activity,
								Event.FUEL_API,
								exceptionClass + ": " + exceptionMessage,
								analyticsData);
						}

						if (resultDataMap == null)
						{
							requestCallback.onFailed(request, response);
						}
						else
						{
							// success is cast to Boolean and unboxed, so the reply is expected to
							// carry a boolean success field.
							final boolean success = (Boolean)
								resultDataMap.get(DataField.SUCCESS.value());
							if (success)
							{
								requestCallback.onCompleted(request,
									resultDataMap);
							}
							else
							{
								// Process the error data
								final String errorCode = (String)
									resultDataMap.get(DataField.ERROR_CODE.
									value());
								// Without an error code the failure cannot be classified, so it is
								// passed on as onFailed with the raw HTTP response.
								if (TextUtils.isEmpty(errorCode))
								{
									requestCallback.onFailed(request, response);
								}
								else if (errorCode.equals("INVALID_TOKEN"))
								{
									// Remember the original request and attempt
									// to renew the user token.
									requestTokenRenewal(activity, request,
										requestCallback);
								}
								else
								{
									// API specific error(s)
									requestCallback.onError(request,
										resultDataMap);
								}
							}
						}
					}
				}
				else
				{
					// Analytics are sent for statuses 400 to 599 and 204 to 206. For example, 404
					// reports and then fails, while 302 or 201 only fail.
					if (statusCode <= 599 && statusCode >= 400 ||
						statusCode <= 206 && statusCode >= 204)
					{
						// Send error analytics
						final Map<String, Object> analyticsData =
							new HashMap<String, Object>();
						analyticsData.put(ErrorDataField.CODE.value(),
							statusCode);
						analyticsData.put(ErrorDataField.URL.value(),
							request.url);
						PropellerSDKAnalytics.instance().sendErrorAnalytics(
							activity,
							Event.FUEL_API,
							"HTTP request error",
							analyticsData);
					}

					requestCallback.onFailed(request, response);
				}
			}

			@Override
			public void onError(final Exception exception)
			{
				// Transport errors skip status handling. The exception class and message, for
				// example "IOException: timeout", are reported with the URL before
				// onNonRecoverableError runs.
				PropellerSDKUtil.log(LogLevel.ERROR, exception,
					"HTTP AsyncCallback error");

				// Send error analytics
				final String exceptionClass =
					exception.getClass().getSimpleName();
				final String exceptionMessage = exception.getMessage();
				final Map<String, Object> analyticsData =
					new HashMap<String, Object>();
				analyticsData.put(ErrorDataField.URL.value(), request.url);
				PropellerSDKAnalytics.instance().sendErrorAnalytics(
					activity,
					Event.FUEL_API,
					exceptionClass + ": " + exceptionMessage,
					analyticsData);

				requestCallback.onNonRecoverableError(request, exception);
			}
		};

		// HTTP request depending on the specified method
		switch (request.method)
		{
			// GET, POST and DELETE send the parameter map. POST_JSON sends the payload bytes as
			// application/json and does not use params.
			case GET:
				httpClient.get(urlPath, request.params, asyncCallback);
				break;
			case POST:
				httpClient.post(urlPath, request.params, asyncCallback);
				break;
			case POST_JSON:
				httpClient.post(urlPath, "application/json", request.payload,
					asyncCallback);
				break;
			case PUT:
				break;
			case DELETE:
				httpClient.delete(urlPath, request.params, asyncCallback);
				break;
		}
	}

	/**
	 * Posts request() to the activity's UI thread, so every send starts there, including a replay
	 * after token renewal. Because of this, the public builders return before the request is
	 * issued.
	 */
	private void requestOnUiThread(final Activity activity,
		final Request request, final RequestCallback requestCallback)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				request(activity, request, requestCallback);
			}
		});
	}

	/**
	 * Handles INVALID_TOKEN by posting pid, game ID, secret and the stored token to the games
	 * endpoint. On success it stores the new token and replays the original request with its
	 * original callback.
	 */
	private void requestTokenRenewal(final Activity activity,
		final Request originalRequest, final RequestCallback originalCallback)
	{
		// Set up the callback after renewal (encapsulates the original request)
		final RequestCallback afterRenewalCallback = new RequestCallback()
		{
			// The new token is read from result.token. The original request is replayed only when
			// stored user details exist and storing them succeeds; otherwise the chain ends here.
			@SuppressWarnings("unchecked")
			@Override
			public void onCompleted(final Request request,
				final Map<String, Object> resultDataMap)
			{
				// Update stored user details
				final Map<String, Object> resultData = (Map<String, Object>)
					resultDataMap.get(DataField.RESULT.value());
				final String newToken = (String)
					resultData.get(DataField.TOKEN.value());
				final Bundle userDetails =
					PropellerSDKStorage.loadUserDetails(activity);
				if (userDetails != null)
				{
					userDetails.putString(PropellerSDKUserDetail.TOKEN.value(),
						newToken);
					if (PropellerSDKStorage.storeUserDetails(activity,
						userDetails))
					{
						// Replace the token in the original request
						originalRequest.authToken = newToken;

						// Repeat the original request
						requestOnUiThread(activity, originalRequest,
							originalCallback);
					}
				}
			}

			// The renewal's error and failure go to the original callback, but with the renewal
			// Request rather than the original one. onNonRecoverableError is not overridden here,
			// so it only logs.
			@Override
			public void onError(final Request request,
				final Map<String, Object> errorData)
			{
				originalCallback.onError(request, errorData);
			}

			@Override
			public void onFailed(final Request request,
				final HttpResponse errorResponse)
			{
				originalCallback.onFailed(request, errorResponse);
			}
		};

		// Retrieve the user details
		String pid = null;
		String oldToken = null;
		final Bundle userDetails =
			PropellerSDKStorage.loadUserDetails(activity);
		if (userDetails != null)
		{
			pid = userDetails.getString(PropellerSDKUserDetail.ID.value());
			oldToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.
				value());
		}

		// Renewal needs both a stored user ID and a stored token. If either is missing, only a
		// warning is logged and the original callback is not called.
		if (TextUtils.isEmpty(pid) || TextUtils.isEmpty(oldToken))
		{
			PropellerSDKUtil.log(LogLevel.WARN,
				"Undefined user ID and/or user token");
		}
		else
		{
			// Request URL
			final String requestUrl = (String) PropellerSDKDynamicData.FUEL_API_URL.
				value(activity) + "/games/";

			// Request parameters
			final ParameterMap params = new ParameterMap();
			params.add(Param.PID.value(), pid);
			params.add(Param.GAME_ID.value(), mGameID);
			params.add(Param.GAME_SECRET.value(), mGameSecret);
			params.add(Param.OLD_TOKEN.value(), oldToken);

			// Request object
			final Request request = new Request();
			// The renewal request has no authUser or authToken, so request() adds no auth
			// parameters; it carries the secret and old token as plain parameters instead.
			request.method = RequestMethod.POST;
			request.url = requestUrl;
			request.params = params;

			// Request the renewal
			requestOnUiThread(activity, request, afterRenewalCallback);
		}
	}

	/**
	 * Gate for challenge counts: the device needs network and the challenge-count cooldown must
	 * have expired. requestChallengeCounts starts that cooldown itself.
	 */
	private boolean shouldRequestChallengeCounts(final Context context)
	{
		boolean shouldRequest = false;

		if (PropellerSDKUtil.hasNetworkConnection(context))
		{
			final PropellerSDKCooldownManager cooldownManager =
				PropellerSDKCooldownManager.instance();
			if (cooldownManager.hasExpired(PropellerSDKDynamicData.
				COOLDOWN_SYNC_CHALLENGE_COUNTS.key()))
			{
				shouldRequest = true;
			}
		}

		return shouldRequest;
	}

	/**
	 * With network, dynamic data is requested at once when none is stored or its checksum is
	 * empty, ignoring the cooldown. Otherwise it is requested only after the cooldown has expired.
	 */
	private boolean shouldRequestDynamicData(final Context context)
	{
		boolean shouldRequest = false;

		if (PropellerSDKUtil.hasNetworkConnection(context))
		{
			final Bundle dynamicData =
				PropellerSDKStorage.loadDynamicData(context);

			if (dynamicData == null ||
				TextUtils.isEmpty(dynamicData.getString(DataField.CHECKSUM.
				value())))
			{
				shouldRequest = true;
			}
			else
			{
				final PropellerSDKCooldownManager cooldownManager =
					PropellerSDKCooldownManager.instance();
				if (cooldownManager.hasExpired(PropellerSDKDynamicData.
					COOLDOWN_REQUEST_DYNAMIC_DATA.key()))
				{
					shouldRequest = true;
				}
			}
		}

		return shouldRequest;
	}

	/**
	 * The fallback depends only on connectivity; it has no cooldown.
	 */
	private boolean shouldRequestDynamicDataFallback(final Context context)
	{
		boolean shouldRequest = false;

		if (PropellerSDKUtil.hasNetworkConnection(context))
		{
			shouldRequest = true;
		}

		return shouldRequest;
	}

	/**
	 * Requires network and a stored user whose ID and token are both non-empty.
	 */
	private boolean shouldRequestSubmitMatchResults(final Context context)
	{
		boolean shouldRequest = false;

		if (PropellerSDKUtil.hasNetworkConnection(context))
		{
			final Bundle userDetails =
				PropellerSDKStorage.loadUserDetails(context);
			if (userDetails != null)
			{
				final String pid = userDetails.getString(PropellerSDKUserDetail.
					ID.value());
				final String oldToken = userDetails.
					getString(PropellerSDKUserDetail.TOKEN.value());
				if (!TextUtils.isEmpty(pid) && !TextUtils.isEmpty(oldToken))
				{
					shouldRequest = true;
				}
			}
		}

		return shouldRequest;
	}

	/**
	 * Same test as for challenge counts, but using the tournament info cooldown key.
	 */
	private boolean shouldRequestTournamentInfo(final Context context)
	{
		boolean shouldRequest = false;

		if (PropellerSDKUtil.hasNetworkConnection(context))
		{
			final PropellerSDKCooldownManager cooldownManager =
				PropellerSDKCooldownManager.instance();
			if (cooldownManager.hasExpired(PropellerSDKDynamicData.
				COOLDOWN_SYNC_TOURNAMENT_INFO.key()))
			{
				shouldRequest = true;
			}
		}

		return shouldRequest;
	}

	/**
	 * Same test as shouldRequestSubmitMatchResults: network plus a stored non-empty ID and token.
	 */
	private boolean shouldRequestUpdatePushNotificationDetails(
		final Context context)
	{
		boolean shouldRequest = false;

		if (PropellerSDKUtil.hasNetworkConnection(context))
		{
			final Bundle userDetails =
				PropellerSDKStorage.loadUserDetails(context);
			if (userDetails != null)
			{
				final String pid = userDetails.getString(PropellerSDKUserDetail.
					ID.value());
				final String oldToken = userDetails.
					getString(PropellerSDKUserDetail.TOKEN.value());
				if (!TextUtils.isEmpty(pid) && !TextUtils.isEmpty(oldToken))
				{
					shouldRequest = true;
				}
			}
		}

		return shouldRequest;
	}

	/**
	 * This gate and the next two depend only on network connectivity.
	 */
	private boolean shouldRequestUpdateUserInfo(final Context context)
	{
		return PropellerSDKUtil.hasNetworkConnection(context);
	}

	private boolean shouldRequestUserAvatars(final Context context)
	{
		return PropellerSDKUtil.hasNetworkConnection(context);
	}

	private boolean shouldRequestUserInfo(final Context context)
	{
		return PropellerSDKUtil.hasNetworkConnection(context);
	}

	/**
	 * When isCooldownExpected is false, the cooldown check is skipped. When it is true, the user
	 * values cooldown must have expired.
	 */
	private boolean shouldRequestUserValues(final Context context,
		final boolean isCooldownExpected)
	{
		boolean shouldRequest = false;

		if (PropellerSDKUtil.hasNetworkConnection(context))
		{
			if (!isCooldownExpected)
			{
				shouldRequest = true;
			}
			else
			{
				final PropellerSDKCooldownManager cooldownManager =
					PropellerSDKCooldownManager.instance();
				if (cooldownManager.hasExpired(PropellerSDKDynamicData.
					COOLDOWN_SYNC_USER_VALUES.key()))
				{
					shouldRequest = true;
				}
			}
		}

		return shouldRequest;
	}

	/**
	 * Returns true only when a request was queued. The cooldown starts before the send, so a
	 * failed send still blocks the next attempt until the cooldown expires.
	 */
	public boolean requestChallengeCounts(final Activity activity,
		final List<String> groupList, final RequestCallback requestCallback)
	{
		boolean invoked = false;

		if (shouldRequestChallengeCounts(activity))
		{
			// Retrieve user details
			final Bundle userDetails =
				PropellerSDKStorage.loadUserDetails(activity);
			if (PropellerSDKUtil.hasValidUser(userDetails))
			{
				// Start cooldown
				final PropellerSDKCooldownManager cooldownManager =
					PropellerSDKCooldownManager.instance();
				final PropellerSDKDynamicData cooldownData =
					PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS;
				// The dynamic value is multiplied by 1000 before start; for example, 120 becomes
				// 120000. Unlike the dynamic data and tournament paths, no end date is stored
				// here.
				cooldownManager.start(activity, cooldownData.key(),
					(Long)cooldownData.value(activity) * 1000L);

				// Construct the URL, parameters etc.
				final String pid = userDetails.getString(PropellerSDKUserDetail.
					ID.value());
				final String authToken =
					userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
				final String fuelApiUrl = (String) PropellerSDKDynamicData.
					CHALLENGE_API_URL.value(activity);
				final String requestUrl = fuelApiUrl + "/games/" + mGameID +
					"/groups/count/";
				final ParameterMap params = new ParameterMap();
				params.add(Param.PID.value(), pid);

				// Add the groupList as an array in the JSON format
				final JSONArray jsonGroupListArray = new JSONArray(groupList);
				params.add(Param.GLIST.value(), jsonGroupListArray.toString());

				// Add the isTurn and open parameters
				final Map<String, Boolean> jsonFilterMap = new
					HashMap<String, Boolean>();
				jsonFilterMap.put("isTurn", true);
				jsonFilterMap.put("open", true);
				final JSONObject jsonFilterObject = new JSONObject(jsonFilterMap);
				params.add(Param.FILTER.value(), jsonFilterObject.toString());

				// Construct the request object
				final Request request = new Request();
				request.method = RequestMethod.POST;
				request.url = requestUrl;
				request.authUser = pid;
				request.authToken = authToken;
				request.params = params;

				// Request on the UI thread
				requestOnUiThread(activity, request, requestCallback);

				invoked = true;
			}
		}

		return invoked;
	}

	/**
	 * Returns false with no side effects when the gate refuses. Otherwise the cooldown runs even
	 * if the reply later fails.
	 */
	public boolean requestDynamicData(final Activity activity,
		final String checksum, final RequestCallback requestCallback)
	{
		boolean invoked = false;

		if (shouldRequestDynamicData(activity))
		{
			// Start the cooldown and store its end time before the request
			// is made.
			final PropellerSDKCooldownManager cooldownManager =
				PropellerSDKCooldownManager.instance();
			final PropellerSDKDynamicData cooldownData =
				PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA;
			final String cooldownId = cooldownData.key();
			cooldownManager.start(activity, cooldownData.key(),
				(Long)cooldownData.value(activity) * 1000L);
			PropellerSDKStorage.storeCooldownData(activity, cooldownId,
				cooldownManager.getEndDate(cooldownId));

			// Construct the request URL, parameters etc.
			final String requestUrl = getDynamicDataUrl(activity, false);
			final ParameterMap params = new ParameterMap();
			// A null or empty checksum sends no checksum parameter at all.
			if (!TextUtils.isEmpty(checksum))
			{
				params.add(DataField.CHECKSUM.value(), checksum);
			}

			// Construct the request object
			final Request request = new Request();
			request.method = RequestMethod.GET;
			request.url = requestUrl;
			request.params = params;

			// Request on the UI thread
			requestOnUiThread(activity, request, requestCallback);

			invoked = true;
		}

		return invoked;
	}

	/**
	 * Same request as requestDynamicData, but against the default CDN base and with no cooldown.
	 * It can therefore be sent whenever there is a connection.
	 */
	public boolean requestDynamicDataFallback(final Activity activity,
		final String checksum, final RequestCallback requestCallback)
	{
		boolean invoked = false;

		if (shouldRequestDynamicDataFallback(activity))
		{
			// Construct the request URL, parameters etc.
			final String requestUrl = getDynamicDataUrl(activity, true);
			final ParameterMap params = new ParameterMap();
			if (!TextUtils.isEmpty(checksum))
			{
				params.add(DataField.CHECKSUM.value(), checksum);
			}

			// Construct the request object
			final Request request = new Request();
			request.method = RequestMethod.GET;
			request.url = requestUrl;
			request.params = params;

			// Request on the UI thread
			requestOnUiThread(activity, request, requestCallback);

			invoked = true;
		}

		return invoked;
	}

	/**
	 * The match ID from scoreData becomes part of the URL; for example, match M gives
	 * .../matches/M/submit_score. All of scoreData is appended to the params alongside the SDK
	 * action.
	 */
	public boolean requestSubmitMatchResult(final Activity activity,
		final Bundle scoreData, final RequestCallback requestCallback)
	{
		boolean invoked = false;

		if (shouldRequestSubmitMatchResults(activity))
		{
			final String matchID = scoreData.
				getString(PropellerSDKParam.MATCH_ID.value());

			// Retrieve user details
			final Bundle userDetails =
				PropellerSDKStorage.loadUserDetails(activity);
			// The gate already checked for a stored ID and token; this load reads them again to
			// build the request.
			if (userDetails != null)
			{
				// Construct the URL, parameters etc.
				final String pid = userDetails.getString(PropellerSDKUserDetail.
					ID.value());
				final String authToken =
					userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
				final String fuelApiUrl = (String) PropellerSDKDynamicData.FUEL_API_URL.
					value(activity);
				final String requestUrl = fuelApiUrl + "/games/" + mGameID +
					"/matches/" + matchID + "/submit_score";
				final ParameterMap params = new ParameterMap();
				params.add(PropellerSDKParam.SDK_ACTION.value(),
					PropellerSDKAction.RESULT.value());
				PropellerSDKUtil.appendToParameterMap(params, scoreData);

				// Construct the request object
				final Request request = new Request();
				request.method = RequestMethod.POST;
				request.url = requestUrl;
				request.authUser = pid;
				request.authToken = authToken;
				request.params = params;

				// Request on the UI thread
				requestOnUiThread(activity, request, requestCallback);

				invoked = true;
			}
		}

		return invoked;
	}

	/**
	 * Requests tournament presence from the CDN base with empty params and no auth user. The
	 * cooldown end date is stored before sending.
	 */
	public boolean requestTournamentInfo(final Activity activity,
		final RequestCallback requestCallback)
	{
		boolean invoked = false;

		if (shouldRequestTournamentInfo(activity))
		{
			// Start the cooldown and store its end time before the request
			// is made.
			final PropellerSDKCooldownManager cooldownManager =
				PropellerSDKCooldownManager.instance();
			final PropellerSDKDynamicData cooldownData =
				PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO;
			final String cooldownId = cooldownData.key();
			cooldownManager.start(activity, cooldownId,
				(Long)cooldownData.value(activity) * 1000L);
			PropellerSDKStorage.storeCooldownData(activity, cooldownId,
				cooldownManager.getEndDate(cooldownId));

			// Construct the request URL, parameters etc.
			final String cdnApiUrl = (String) PropellerSDKDynamicData.CDN_API_URL.
				value(activity);
			final String requestUrl = cdnApiUrl + "/games/" + mGameID +
				"/tournaments/presence";
			final ParameterMap params = new ParameterMap();

			// Construct the request object
			final Request request = new Request();
			request.method = RequestMethod.GET;
			request.url = requestUrl;
			request.params = params;

			// Request on the UI thread
			requestOnUiThread(activity, request, requestCallback);

			invoked = true;
		}

		return invoked;
	}

	/**
	 * Registers the device for push. A device ID is required, while token, provider and version
	 * are each sent only when non-empty.
	 */
	public boolean requestUpdatePushNotificationDetails(
		final Activity activity, final String pushToken,
		final String pushProvider, final String pushVersion,
		final String deviceID, final RequestCallback requestCallback)
	{
		boolean invoked = false;

		if (shouldRequestUpdatePushNotificationDetails(activity))
		{
			// Device ID is required
			if (!TextUtils.isEmpty(deviceID))
			{
				// Retrieve user details
				final Bundle userDetails =
					PropellerSDKStorage.loadUserDetails(activity);
				if (userDetails != null)
				{
					// Construct the URL, parameters etc.
					final String pid = userDetails.
						getString(PropellerSDKUserDetail.ID.value());
					final String authToken = userDetails.
						getString(PropellerSDKUserDetail.TOKEN.value());
					final String fuelApiUrl = (String) PropellerSDKDynamicData.
						FUEL_API_URL.value(activity);
					// The URL embeds the stored pid; for example, user P gives
					// .../games/G/users/P/devices.
					final String requestUrl = fuelApiUrl + "/games/" + mGameID +
						"/users/" + pid + "/devices";
					final ParameterMap params = new ParameterMap();
					if (!TextUtils.isEmpty(pushToken))
					{
						params.add(Param.PUSH_TOKEN.value(), pushToken);
					}
					if (!TextUtils.isEmpty(pushProvider))
					{
						params.add(Param.PUSH_PROVIDER.value(), pushProvider);
					}
					if (!TextUtils.isEmpty(pushVersion))
					{
						params.add(Param.PUSH_VERSION.value(), pushVersion);
					}
					params.add(Param.DEVICE_ID_ALT.value(), deviceID);

					// Construct the request object
					final Request request = new Request();
					request.method = RequestMethod.POST;
					request.url = requestUrl;
					request.authUser = pid;
					request.authToken = authToken;
					request.params = params;

					// Request on the UI thread
					requestOnUiThread(activity, request, requestCallback);

					invoked = true;
				}
			}
		}

		return invoked;
	}

	/**
	 * Sends only non-empty String values, each as update[key]. For example, nickname "Ace" becomes
	 * update[nickname]=Ace, while an Integer or an empty string is dropped.
	 */
	public boolean requestUpdateUserInfo(final Activity activity,
		final Map<String, Object> values, final RequestCallback requestCallback)
	{
		boolean invoked = false;

		if (shouldRequestUpdateUserInfo(activity))
		{
			// Retrieve user details
			final Bundle userDetails =
				PropellerSDKStorage.loadUserDetails(activity);
			if (userDetails != null)
			{
				// Construct the URL, parameters etc.
				final String pid = userDetails.getString(PropellerSDKUserDetail.
					ID.value());
				final String authToken =
					userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
				final String fuelApiUrl = (String) PropellerSDKDynamicData.FUEL_API_URL.
					value(activity);
				// Unlike most calls here, the path has no game segment; the pid goes as a
				// parameter and also as the auth user.
				final String requestUrl = fuelApiUrl + "/update_details_for_pid";
				final ParameterMap params = new ParameterMap();
				params.add(Param.PID.value(), pid);

				// Add the values
				for (final String key : values.keySet())
				{
					final Object value = values.get(key);

					if (value instanceof String)
					{
						final String valueString = (String)value;
						if (!TextUtils.isEmpty(valueString))
						{
							params.add(Param.UPDATE.value() +
								"[" + key + "]", valueString);
						}
					}
				}

				// Construct the request object
				final Request request = new Request();
				request.method = RequestMethod.POST;
				request.url = requestUrl;
				request.authUser = pid;
				request.authToken = authToken;
				request.params = params;

				// Request on the UI thread
				requestOnUiThread(activity, request, requestCallback);

				invoked = true;
			}
		}

		return invoked;
	}

	public boolean requestUserAvatars(final Activity activity,
		final RequestCallback requestCallback)
	{
		boolean invoked = false;

		if (shouldRequestUserAvatars(activity))
		{
			// Retrieve user details
			final Bundle userDetails =
				PropellerSDKStorage.loadUserDetails(activity);
			if (userDetails != null)
			{
				// Construct the URL, parameters etc.
				final String pid = userDetails.getString(PropellerSDKUserDetail.
					ID.value());
				final String authToken =
					userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
				final String fuelApiUrl = (String) PropellerSDKDynamicData.FUEL_API_URL.
					value(activity);
				// GET on the base avatars path, with the pid passed both as a parameter and as the
				// auth user.
				final String requestUrl = fuelApiUrl + "/get_base_avatars";
				final ParameterMap params = new ParameterMap();
				params.add(Param.PID.value(), pid);

				// Construct the request object
				final Request request = new Request();
				request.method = RequestMethod.GET;
				request.url = requestUrl;
				request.authUser = pid;
				request.authToken = authToken;
				request.params = params;

				// Request on the UI thread
				requestOnUiThread(activity, request, requestCallback);

				invoked = true;
			}
		}

		return invoked;
	}

	/**
	 * Login request. It carries the game secret and device ID but no auth user or token, and
	 * returns false without sending when no login data can be found.
	 */
	public boolean requestUserInfo(final Activity activity, final String deviceID,
		final String pushToken, final String pushVersion,
		final RequestCallback requestCallback)
	{
		boolean invoked = false;

		if (shouldRequestUserInfo(activity))
		{
			// Construct the URL, parameters etc.
			final String fuelApiUrl =
				(String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
			final String requestUrl = fuelApiUrl + "/games/" + mGameID +
				"/login";
			final ParameterMap params = new ParameterMap();
			params.add(Param.GAME_SECRET.value(), mGameSecret);
			params.add(Param.DEVICE_ID.value(), deviceID);

			// Login parameter
			String loginParam =
				PropellerSDKStorage.loadSocialLoginData(activity);
			// Stored social login data takes precedence; the default credentials are used only
			// when it is null.
			if (loginParam == null)
			{
				// Retrieve default login credentials
				loginParam =
					PropellerSDKUtil.getDefaultCredentials(activity);

				if (loginParam == null)
				{
					return invoked;
				}
			}

			// Construct the push information string
			final JSONObject pushInformation = new JSONObject();
			
			// The push fields are filled only when both token and version exist; otherwise
			// pushInfo is sent as {}.
			if (!TextUtils.isEmpty(pushToken) && !TextUtils.isEmpty(pushVersion))
			{
				// Push notifications registered
				try
				{
					pushInformation.put("pushProvider", PropellerSDKConstant.PUSH_NOTIFICATION_PROVIDER);
					pushInformation.put("pushToken", pushToken);
					pushInformation.put("pushVersion", pushVersion);
				}
				catch (final JSONException jsonException)
				{
					PropellerSDKUtil.log(LogLevel.WARN, jsonException,
						"Unable to construct the push information");
					return invoked;
				}
			}
			final String strPushInformation = pushInformation.toString();

			params.add(Param.LOGIN.value(), loginParam);
			params.add(Param.PUSH_INFO.value(), strPushInformation);

			// User details
			final Bundle userDetails =
				PropellerSDKStorage.loadUserDetails(activity);
			// Missing user details or a missing analytics ID are reported to analytics but do not
			// stop the login; the analytics ID is simply left out.
			if (userDetails == null)
			{
				// Send error analytics
				PropellerSDKAnalytics.instance().sendErrorAnalytics(activity,
					Event.LOGIN,
					"Undefined user details");
			}
			else
			{
				final String analyticsId = userDetails
					.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
				if (TextUtils.isEmpty(analyticsId))
				{
					// Send error analytics
					PropellerSDKAnalytics.instance().sendErrorAnalytics(
						activity,
						Event.LOGIN,
						"Undefined user analytics ID");
				}
				else
				{
					params.add(Param.ANALYTICS_ID.value(), analyticsId);
				}
			}

			// Construct the request object
			final Request request = new Request();
			request.method = RequestMethod.POST;
			request.url = requestUrl;
			request.params = params;

			// Request on the UI thread
			requestOnUiThread(activity, request, requestCallback);

			invoked = true;
		}

		return invoked;
	}

	/**
	 * Always returns false and sends nothing, so callers treat the user values request as not
	 * invoked.
	 */
	public boolean requestUserValues(final Activity activity,
		final RequestCallback requestCallback, final boolean isCooldownExpected)
	{
		return false;
	}
}
