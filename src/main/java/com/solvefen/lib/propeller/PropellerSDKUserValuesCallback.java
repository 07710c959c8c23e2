/*
 * Handles the server reply to a user-values request. On success it converts the reply map to an
 * Android Bundle, stores any fuel data, and, for game-data requests, stores the game data and
 * broadcasts it through the owning PropellerSDK. The three failure callbacks each build a small
 * map of error details and send it to PropellerSDKAnalytics under the REQUEST_USER_VALUES event.
 * Each override calls the superclass handler first, and storage and analytics all use the static
 * PropellerSDK.sActivity as their context.
 */
package com.solvefen.lib.propeller;

import android.os.Bundle;

import com.solvefen.lib.propeller.FuelAPI.DataField;
import com.solvefen.lib.propeller.PropellerSDKAnalytics.ErrorDataField;
import com.solvefen.lib.propeller.PropellerSDKAnalytics.Event;
import com.solvefen.lib.propeller.PropellerSDKUtil.LogLevel;
import com.turbomanage.httpclient.HttpResponse;

import java.util.HashMap;
import java.util.Map;

class PropellerSDKUserValuesCallback extends FuelAPI.RequestCallback
{
	/**
	 * The SDK whose broadcastUserValues method receives the game data.
	 */
	final PropellerSDK propellerSDK;
	/**
	 * When false, only fuel data is stored and nothing is broadcast.
	 */
	final boolean isGameDataRequest;
	
	PropellerSDKUserValuesCallback(PropellerSDK propellerSDK, boolean isGameDataRequest)
	{
		this.propellerSDK = propellerSDK;
		this.isGameDataRequest = isGameDataRequest;
	}

	@Override
	public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult)
	{
		super.onCompleted(request, responseResult);
		// A null or empty map skips all storage and broadcasting and only logs a warning.
		if (responseResult != null && !responseResult.isEmpty())
		{
			Bundle responseBundle = null;

			try
			{
				responseBundle = PropellerSDKUtil.toBundle(responseResult);
			}
			catch (IllegalArgumentException e)
			{
				PropellerSDKUtil.log(LogLevel.ERROR, e, "Problem converting responseResult data map to a bundle");
				// Returning here leaves the stored values as they were and sends no broadcast.
				return;
			}

			Bundle dynamicsBundle = responseBundle.getBundle(DataField.DYNAMICS_RESULT.value());
			
			// Without the dynamics block, the error is reported to analytics but nothing is stored
			// or broadcast.
			if (dynamicsBundle == null)
			{
				PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity, Event.REQUEST_USER_VALUES, "Server returned result is null", null);
			}
			else
			{
				Bundle fuelDataBundle = dynamicsBundle.getBundle(DataField.FUEL_DATA.value());
				if (fuelDataBundle != null)
				{
					PropellerSDKStorage.storeFuelData(PropellerSDK.sActivity, fuelDataBundle);
				}
				
				if (this.isGameDataRequest)
				{
					Bundle userValuesBundle = dynamicsBundle.getBundle(DataField.GAME_DATA.value());
					if (userValuesBundle != null)
					{
						PropellerSDKStorage.storeUserValues(PropellerSDK.sActivity, userValuesBundle);
					}
					// Broadcast the user values, even when none were returned
					propellerSDK.broadcastUserValues(userValuesBundle);
				}
			}
		}
		else
		{
			PropellerSDKUtil.log(LogLevel.WARN, "Missing conditions info request result");
		}
	}

	@Override
	public void onError(FuelAPI.Request request, Map<String, Object> responseResult)
	{
		super.onError(request, responseResult);
		Map<String, Object> errorDataMap = new HashMap<String, Object>();
		// The code is read as a String; if the key is absent, null is stored under CODE, which
		// HashMap allows.
		String errorCode = (String) responseResult.get(DataField.ERROR_CODE.value());
		errorDataMap.put(ErrorDataField.CODE.value(), errorCode);
		errorDataMap.put(ErrorDataField.URL.value(), request.url);
		PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity, Event.REQUEST_USER_VALUES, "Server application error", errorDataMap);
	}

	@Override
	public void onFailed(FuelAPI.Request request, HttpResponse response)
	{
		super.onFailed(request, response);
		Map<String, Object> errorDataMap = new HashMap<String, Object>();
		// The HTTP status becomes the code as text, so a status of 503 is sent as "503".
		String errorCode = Integer.toString(response.getStatus());
		errorDataMap.put(ErrorDataField.CODE.value(), errorCode);
		errorDataMap.put(ErrorDataField.URL.value(), request.url);
		PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity, Event.REQUEST_USER_VALUES, "HTTP request error", errorDataMap);
	}

	@Override
	public void onNonRecoverableError(FuelAPI.Request request, Exception e)
	{		
		super.onNonRecoverableError(request, e);
		Map<String, Object> errorDataMap = new HashMap<String, Object>();
		// An exception carries no server code, so its toString text goes under DATA instead of
		// CODE.
		errorDataMap.put(ErrorDataField.DATA.value(), e.toString());
		errorDataMap.put(ErrorDataField.URL.value(), request.url);
		PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDK.sActivity, Event.REQUEST_USER_VALUES, "Request exception", errorDataMap);
	}
}
