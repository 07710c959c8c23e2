/*
 * An Android activity that shows a full-screen WebView aimed at a server URL taken from its launch
 * intent extras, and bridges that page to native code. onCreate first validates the extras and
 * builds the query parameters, then sets up the window, orientation, content view, cookies, URL
 * whitelist, connectivity receiver and two loading timers, and finally loads the page. The page
 * asks for native work through query strings carrying an action key; handleProtocolAction decodes
 * them into a Bundle and dispatches each action to its own handler. Native code answers the page
 * through callJSFunction, which injects javascript: URLs. Terminal actions and fatal errors end
 * the activity through onPropellerSDKCompleted, which returns a SUCCESS or FAILED result to the
 * caller.
 */
package com.solvefen.lib.propeller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PropellerSDKActivity extends Activity {
    /**
     * Keys kept when reloadWebView flushes the query parameters. The field is static, so every
     * instance shares it. buildLaunchServerUrlParamKeys replaces the set, and
     * initializeOrientation adds to it afterwards.
     */
    private static Set<String> mLaunchServerUrlParamKeys;
    /**
     * Matches the WebView console warning that an https page loaded http content. The chrome
     * client swallows these warnings when JavaScript debugging is off.
     */
    private static final Pattern PATTERN_INSECURE_HTTPS_CONTENT = Pattern
            .compile("^(?:The page at https://).+(?: displayed insecure content from http://).+$");
    /**
     * These constants are only suffixes. The real extra key is getPackageName() plus the suffix,
     * as validateIntentExtras and onPropellerSDKCompleted build it.
     */
    public static final String INTENT_EXTRA_PSDK_LAUNCH_ACTION = ".intent_extra_psdk_launch_action";
    public static final String INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION = ".intent_extra_psdk_launch_orientation";
    public static final String INTENT_EXTRA_PSDK_LAUNCH_PARAMS = ".intent_extra_psdk_launch_params";
    public static final String INTENT_EXTRA_PSDK_PARAMS = ".intent_extra_psdk_params";
    public static final String INTENT_EXTRA_PSDK_RESULT = ".intent_extra_psdk_result";
    public static final String INTENT_EXTRA_PSDK_URL = ".intent_extra_psdk_url";
    public static final String INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM = ".intent_extra_psdk_volume_control_stream";

    private BroadcastReceiver mConnectivityBroadcastReceiver;
    private IntentFilter mConnectivityIntentFilter;
    private View mContentView;
    /**
     * Starts false, so the back and menu buttons do nothing until the page sends the interruptible
     * action with a true value.
     */
    private boolean mHardwareButtonsEnabled;
    /**
     * Taken from the launch extras and echoed back in the result intent, so the caller can match
     * the result to the action it launched.
     */
    private Integer mLaunchActionId;
    private PropellerSDKOrientation mLaunchOrientation;
    /**
     * Fires once when loading takes too long and shows the retry dialog. The loaded action stops
     * it.
     */
    private PropellerSDKTimer mLoadingScreenTimer;
    /**
     * Replaced in initializeLoadingScreenUpdateTimer; loadWebView and handleProtocolActionLoaded
     * still null-check it before use.
     */
    private PropellerSDKTimer mLoadingScreenUpdateTimer = null;
    /**
     * The percentage value at the last push. If mPercentLoaded still equals it when loadingUpdate
     * pushes again, no server update arrived in between, so one percent is added artificially.
     */
    private int mLastPercentLoaded;
    private float mLoadPushTime;
    private float mLoadPushTimeLimit;
    private int mPercentLoaded;
    private Random mRandom;
    /**
     * Zero means no load-update action has arrived yet. The first update sets it to the share of
     * the bar still left to fill, and later server percentages are scaled into that share.
     */
    private int mRemainingPercentToLoad;
    private PropellerSDKResources mResources;
    /**
     * The raw percentage last reported by the server. While it is below 100, loadingUpdate stops
     * the artificial progress at 99.
     */
    private int mSdkActionPercentLoaded;
    private Uri mServerUrl;
    /**
     * Query parameters sent with every page load: screen size, orientation, the caller's params
     * and launch params, plus a cache-bust value and, during reloads, the action key.
     */
    private ParameterMap mServerUrlParams;
    private float mSpinnerAngle;
    /**
     * Each entry is a Bundle of string fields; validateWhitelist only reads its "regex" field.
     */
    private List<Bundle> mWhitelist;

    /**
     * Rebuilds the static key set from the two screen-dimension keys plus every key of the launch
     * params. A null bundle leaves only the dimension keys.
     */
    private void buildLaunchServerUrlParamKeys(Bundle launchServerUrlParams) {
        mLaunchServerUrlParamKeys = new HashSet<String>();
        mLaunchServerUrlParamKeys.add(PropellerSDKParam.SCREEN_DIMENSION_1.value());
        mLaunchServerUrlParamKeys.add(PropellerSDKParam.SCREEN_DIMENSION_2.value());
        if (launchServerUrlParams != null) {
            mLaunchServerUrlParamKeys.addAll(launchServerUrlParams.keySet());
        }
    }

    /**
     * Starts a fresh parameter map that holds the display width and height. Run this before the
     * intent params and the orientation are added, because those go into the same map.
     */
    private void buildServerUrlParams() {
        mServerUrlParams = new ParameterMap();
        Point dimensions = PropellerSDKUtil.getDisplaySize(this);
        mServerUrlParams.add(PropellerSDKParam.SCREEN_DIMENSION_1.value(), Integer.toString(dimensions.x));
        mServerUrlParams.add(PropellerSDKParam.SCREEN_DIMENSION_2.value(), Integer.toString(dimensions.y));
    }

    /**
     * Returns the VARIABLES bundle from the stored dynamics data as a JSON string. It returns null
     * when nothing is stored, when there are no variables, or when conversion fails.
     * callJSFunction drops a null parameter, so the page's callback is then called with no
     * argument.
     */
    private String getConfiguration() {
        Bundle variables = null;
        String result = null;
        Bundle dynamicFuelData = PropellerSDKStorage.loadDynamicsFuelData(this);
        if (dynamicFuelData != null) {
            variables = dynamicFuelData.getBundle(FuelAPI.DataField.VARIABLES.value());
            if (variables != null) {
                try {
                    JSONObject jsonObject = JSONHelper.toJSONObject(variables);
                    result = jsonObject.toString();
                } catch (JSONException e) {
                    logMessage(PropellerSDKUtil.LogLevel.WARN, e, "Problem constructing fuel configuration", false);
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Runs on every connectivity broadcast. A null active network, or one that is not connected,
     * counts as offline. Offline shows a toast and ends the activity with a FAILED result; a
     * connected network does nothing. The receiver is registered in onStart and unregistered in
     * onStop.
     */
    private BroadcastReceiver getConnectivityBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connected = true;
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork == null) {
                    connected = false;
                } else if (!activeNetwork.isConnected()) {
                    connected = false;
                }

                if (!connected) {
                    String text = "Data network connection is unavailable";
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    logMessage(PropellerSDKUtil.LogLevel.ERROR, text, true);
                }
            }
        };
    }

    /**
     * Stored social login data is preferred when validateSocialLoginData accepts it. Otherwise a
     * {"userId","userToken"} JSON object is built from the stored user details when both values
     * are non-empty. In every other case the method returns null.
     */
    private String getCredentials() {
        String credentials = PropellerSDKStorage.loadSocialLoginData(this);
        if (!PropellerSDK.validateSocialLoginData(credentials)) {
            Bundle userDetails = PropellerSDKStorage.loadUserDetails(this);
            if (userDetails != null) {
                String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
                String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userToken)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("userId", userId);
                        jsonObject.put("userToken", userToken);
                    } catch (JSONException e) {
                        logMessage(
                                PropellerSDKUtil.LogLevel.WARN,
                                e,
                                "Problem constructing user details credentials",
                                false);
                    }
                    return jsonObject.toString();
                }
            }
            // Also discards social data that failed validation, so an invalid stored string is
            // never passed to the page.
            credentials = null;
        }
        return credentials;
    }

    private WebChromeClient getWebChromeClient() {
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
                String message = consoleMessage.message();

                boolean result;
                // With JavaScript debugging off, console output takes the default path, except the
                // mixed-content warning. Returning true for that warning marks it as handled so
                // nothing is printed. With debugging on, every message is also sent to the SDK log
                // at a mapped level.
                if (!isDebuggingWebViewJS()) {
                    if (messageLevel == ConsoleMessage.MessageLevel.WARNING
                            && PATTERN_INSECURE_HTTPS_CONTENT.matcher(message).find()) {
                        // Bypass annoying insecure content warnings
                        result = true;
                    } else {
                        result = super.onConsoleMessage(consoleMessage);
                    }
                } else {
                    PropellerSDKUtil.LogLevel logLevel;
                    // LOG maps to INFO and TIP to VERBOSE. Any level not listed falls back to
                    // VERBOSE.
                    switch (messageLevel) {
                        case DEBUG:
                            logLevel = PropellerSDKUtil.LogLevel.DEBUG;
                            break;
                        case ERROR:
                            logLevel = PropellerSDKUtil.LogLevel.ERROR;
                            break;
                        case LOG:
                            logLevel = PropellerSDKUtil.LogLevel.INFO;
                            break;
                        case TIP:
                            logLevel = PropellerSDKUtil.LogLevel.VERBOSE;
                            break;
                        case WARNING:
                            logLevel = PropellerSDKUtil.LogLevel.WARN;
                            break;
                        default:
                            logLevel = PropellerSDKUtil.LogLevel.VERBOSE;
                    }
                    PropellerSDKUtil.log(logLevel, message);
                    result = super.onConsoleMessage(consoleMessage);
                }

                return result;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows a native dialog in place of the WebView's own. Returning true means the
                // page's alert() stays blocked until the JsResult is settled, so cancelling the
                // dialog must also settle it through result.cancel().
                AlertDialog.Builder dialogBuilder = PropellerSDKUtil.createAlertDialogBuilder(PropellerSDKActivity.this);
                dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                dialogBuilder.setMessage(message);
                dialogBuilder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                dialogBuilder.setCancelable(true);
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });

                Dialog dialog = dialogBuilder.create();
                dialog.show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder dialogBuilder = PropellerSDKUtil.createAlertDialogBuilder(PropellerSDKActivity.this);
                dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
                dialogBuilder.setMessage(message);
                dialogBuilder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                dialogBuilder.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                dialogBuilder.setCancelable(true);
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });

                Dialog dialog = dialogBuilder.create();
                dialog.show();

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                      final JsPromptResult result) {
                PropellerSDKActivity context = PropellerSDKActivity.this;
                // The input is pre-filled with the page's default value, and the cursor is moved
                // to its end when that value is non-empty. OK hands the typed text back as the
                // result of prompt(), and Cancel or back makes prompt() return null.
                final EditText input = new EditText(PropellerSDKActivity.this);
                input.setText(defaultValue);
                if (!TextUtils.isEmpty(defaultValue)) {
                    input.setSelection(defaultValue.length());
                }

                AlertDialog.Builder dialogBuilder = PropellerSDKUtil.createAlertDialogBuilder(context);
                dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
                dialogBuilder.setMessage(message);
                dialogBuilder.setView(input);
                dialogBuilder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm(input.getText().toString());
                    }
                });
                dialogBuilder.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                dialogBuilder.setCancelable(true);
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });

                Dialog dialog = dialogBuilder.create();
                dialog.show();

                return true;
            }
        };

        return webChromeClient;
    }

    private WebViewClient getWebViewClient() {
        // Prepared before the client exists, because shouldInterceptRequest calls
        // FuelCacheManager.instance() on every GET.
        FuelCacheManager.init(this);

        WebViewClient webViewClient = new WebViewClient() {
            // Set when shouldOverrideUrlLoading runs and cleared when a page finishes. Only the
            // pre-Honeycomb path in onPageStarted reads it, to avoid checking the same load twice.
            private boolean mShouldOverrideUrlLoadingCalled;

            @Override
            public void onPageFinished(WebView view, String url) {
                mShouldOverrideUrlLoadingCalled = false;

                // Saves the cookies the page just set before the navigation history is cleared.
                PropellerSDKCookieManager.sync();

                // Clear the navigation history after every page load
                view.clearHistory();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // From Honeycomb on, the default behaviour is used. On older versions,
                // data:text/html loads and loads that were already checked pass. Any other load
                // goes through shouldOverrideUrlLoading, and a true result stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    super.onPageStarted(view, url, favicon);
                } else {
                    // Older APIs may not route the load through shouldOverrideUrlLoading, so check it here
                    if (url.startsWith("data:text/html;") || mShouldOverrideUrlLoadingCalled
                            || !shouldOverrideUrlLoading(view, url)) {
                        super.onPageStarted(view, url, favicon);
                    } else {
                        view.stopLoading();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any page load error is logged with endActivity set, so the activity finishes
                // with FAILED. The error analytics with the code and failing URL are still sent
                // afterwards, because finish() does not stop this method.
                String message = "Problem loading " + failingUrl + ": " + description + " (code " + errorCode + ")";
                logMessage(
                        PropellerSDKUtil.LogLevel.ERROR,
                        message,
                        true);

                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), errorCode);
                parameters.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), failingUrl);
                PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDKActivity.this,
                        PropellerSDKAnalytics.Event.WEBVIEW_LOADING, description, parameters);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = null;

                String method = request.getMethod();

                if (method.equals("GET")) {
                    String url = request.getUrl().toString();

                    boolean isRequestNotCached = false;
                    for (String notCachedString : PropellerSDKConstant.NOT_CACHED_ARRAY) {
                        if (url.indexOf(notCachedString) > -1) {
                            isRequestNotCached = true;
                            break;
                        }
                    }

                    if (!isRequestNotCached) {
                        String fileName = url.substring(url.lastIndexOf('/') + 1);
                        response = FuelCacheManager.instance().load(PropellerSDKActivity.this, request.getUrl().toString(), fileName, "");
                    }
                }

                return response;
            }

            // Returns true, which blocks the load, for about:blank, for custom-scheme URLs and for
            // URLs that no whitelist entry matches. Custom-scheme URLs are passed to
            // handleProtocolAction with the scheme prefix removed. A non-whitelisted URL has
            // already ended the activity inside validateWhitelist, and it is also reported to
            // analytics. Whitelisted URLs defer to the default behaviour.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = true;
                mShouldOverrideUrlLoadingCalled = true;

                if (!url.equals("about:blank")) {
                    if (url.startsWith(PropellerSDKConstant.FUEL_URL_SCHEME)) {
                        // A custom protocol URL was loaded, this should not happen
                        logMessage(PropellerSDKUtil.LogLevel.WARN, "Unexpected Fuel custom URL: " + url, false);
                        handleProtocolAction(url.substring(PropellerSDKConstant.FUEL_URL_SCHEME.length()));
                    } else {
                        Bundle whitelistItem = validateWhitelist(url);
                        if (whitelistItem == null) {
                            Map<String, Object> parameters = new HashMap<String, Object>();
                            parameters.put("url", url);
                            PropellerSDKAnalytics.instance().sendErrorAnalytics(PropellerSDKActivity.this, PropellerSDKAnalytics.Event.WEBVIEW_LOADING, "Invalid WebView URL", parameters);
                        } else {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.VERBOSE, "Loading " + url);
                            result = super.shouldOverrideUrlLoading(view, url);
                        }
                    }
                }

                return result;
            }
        };


        return webViewClient;
    }

    /**
     * Needs the MY_TURN parameter as a whole number. For example, "3" sets the count to 3, while
     * "3.5" or a missing value ends the activity with FAILED. So does a missing SDK instance.
     */
    private boolean handleProtocolActionChallengeCount(Bundle queryParams) {
        boolean result = false;
        String key = PropellerSDKParam.MY_TURN.value();
        String value = queryParams.getString(key);
        if (value == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Missing expected query parameter " + key,
                    true);
        } else {
            PropellerSDK propellerSDK = PropellerSDK.instance();
            if (propellerSDK == null) {
                logMessage(
                        PropellerSDKUtil.LogLevel.ERROR,
                        "Propeller SDK instance is null",
                        true);
            } else {
                try {
                    propellerSDK.setChallengeCounts(Integer.parseInt(value));
                    result = true;
                } catch (NumberFormatException e) {
                    logMessage(
                            PropellerSDKUtil.LogLevel.ERROR,
                            e,
                            "Problem parsing the challenge count: " + value,
                            true);
                }
            }
        }
        return result;
    }

    /**
     * The CALLBACK parameter names a page function, which receives the configuration JSON as its
     * only argument. A null configuration leads to a call with no argument.
     */
    private boolean handleProtocolActionConfiguration(Bundle queryParams) {
        boolean result = false;
        String key = PropellerSDKParam.CALLBACK.value();
        String value = queryParams.getString(key);
        if (value == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Missing expected query parameter " + key,
                    true);
        } else {
            result = callJSFunction(
                    value,
                    getConfiguration());
        }
        return result;
    }

    /**
     * Works like the configuration action, but passes the credentials JSON from getCredentials.
     */
    private boolean handleProtocolActionCredentials(Bundle queryParams) {
        boolean result = false;
        String key = PropellerSDKParam.CALLBACK.value();
        String value = queryParams.getString(key);
        if (value == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Missing expected query parameter " + key,
                    true);
        } else {
            result = callJSFunction(
                    value,
                    getCredentials());
        }
        return result;
    }

    /**
     * Finishes with SUCCESS, and the result carries every decoded query parameter, including the
     * action key itself.
     */
    private boolean handleProtocolActionDismiss(Bundle queryParams) {
        boolean result;

        PropellerSDKResult propellerSDKResult = new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, queryParams);
        onPropellerSDKCompleted(propellerSDKResult);
        result = true;

        return result;
    }

    /**
     * EXTRA_EMAIL is always set to an array, empty when there is no target. Subject and body are
     * added only when non-empty. The activity stays open while the chooser is shown.
     */
    private boolean handleProtocolActionEmail(Bundle queryParams) {
        String target = queryParams.getString(PropellerSDKParam.EMAIL_TARGET.value());
        String subject = queryParams.getString(PropellerSDKParam.EMAIL_SUBJECT.value());
        String body = queryParams.getString(PropellerSDKParam.EMAIL_BODY.value());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (TextUtils.isEmpty(target)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
        } else {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ target });
        }
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }

        startActivity(Intent.createChooser(intent, null));
        return true;
    }

    private boolean handleProtocolActionFailed(Bundle queryParams) {
        boolean result;

        PropellerSDKResult propellerSDKResult =
                new PropellerSDKResult(PropellerSDKResult.State.FAILED, "Propeller SDK server error", queryParams);
        onPropellerSDKCompleted(propellerSDKResult);
        result = true;

        return result;
    }

    /**
     * The ENABLE value must be recognised by isTrue or isFalse. A missing or unrecognised value
     * ends the activity with FAILED and leaves the button state unchanged.
     */
    private boolean handleProtocolActionInterruptible(Bundle queryParams) {
        boolean result = false;

        String key = PropellerSDKParam.ENABLE.value();
        String value = queryParams.getString(key);

        if (value == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Missing expected query parameter " + key,
                    true);
        } else if (!PropellerSDKUtil.isFalse(value) && !PropellerSDKUtil.isTrue(value)) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Invalid value for " + key + ": " + value,
                    true);
        } else {
            mHardwareButtonsEnabled = PropellerSDKUtil.isTrue(value);
            result = true;
        }

        return result;
    }

    /**
     * The server's AMOUNT is parsed as a float and truncated, so "49.9" becomes 49. A missing
     * amount changes nothing and still returns true.
     */
    private boolean handleProtocolActionLoadUpdate(Bundle queryParams) {
        boolean result = false;

        // Parse the percentage amount.
        String amount = queryParams.getString(PropellerSDKParam.AMOUNT.value());
        logMessage(
                PropellerSDKUtil.LogLevel.DEBUG,
                "handleProtocolActionLoadUpdate: " + amount,
                false);
        try {
            if (amount != null) {
                mSdkActionPercentLoaded = (int) Float.parseFloat(amount);
                // If first time or reset, set initial values from the load-update data
                if (mRemainingPercentToLoad == 0) {
                    mRemainingPercentToLoad = 100 - mPercentLoaded;
                    mLoadPushTimeLimit = 100f;
                } else {
                    // Update % loaded to server update value
                    int loadValue = 100 - mRemainingPercentToLoad + (mRemainingPercentToLoad * mSdkActionPercentLoaded) / 100;
                    // Loading % must never go backwards, later updates may be out of sequence
                    if (loadValue > mPercentLoaded) {
                        mPercentLoaded = loadValue;
                        mLastPercentLoaded = mPercentLoaded;
                    }
                }

                if (mPercentLoaded >= 100) {
                    mPercentLoaded = 100;
                }

                logMessage(
                        PropellerSDKUtil.LogLevel.DEBUG,
                        "mPercentLoaded = " + mPercentLoaded,
                        false);
            }

            result = true;
        } catch (NumberFormatException e) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    e,
                    "Invalid content width value supplied by the server",
                    true);
        }

        return result;
    }

    /**
     * Stops both timers first, so neither the timeout dialog nor another progress tick can follow
     * the load. WIDTH and HEIGHT parse as integers and SCALE as a float, and any missing one stays
     * 0. A malformed value ends the activity with FAILED and returns before the loading screen is
     * hidden.
     */
    private boolean handleProtocolActionLoaded(Bundle queryParams) {
        boolean result = false;

        // load complete event occurred, kill the loading update timer
        mLoadingScreenTimer.stop();
        if (mLoadingScreenUpdateTimer != null) {
            mLoadingScreenUpdateTimer.stop();
        }

        // parse the new content view dimensions
        int nWidth = 0, nHeight = 0;
        float scale = 0.0f;
        String width = queryParams.getString(PropellerSDKParam.WIDTH.value());
        if (width != null) {
            try {
                nWidth = Integer.parseInt(width);
            } catch (NumberFormatException e) {
                logMessage(
                        PropellerSDKUtil.LogLevel.ERROR,
                        e,
                        "Invalid content width value supplied by the server",
                        true);
                return result;
            }
        }

        String height = queryParams.getString(PropellerSDKParam.HEIGHT.value());
        if (height != null) {
            try {
                nHeight = Integer.parseInt(height);
            } catch (NumberFormatException e) {
                logMessage(
                        PropellerSDKUtil.LogLevel.ERROR,
                        e,
                        "Invalid content height value supplied by the server",
                        true);
                return result;
            }
        }

        String scaleString = queryParams.getString(PropellerSDKParam.SCALE.value());
        if (scaleString != null) {
            try {
                scale = Float.parseFloat(scaleString);
            } catch (NumberFormatException e) {
                logMessage(
                        PropellerSDKUtil.LogLevel.ERROR,
                        e,
                        "Invalid content scale value supplied the server",
                        true);
                return result;
            }
        }

        // Update the site container view
        if (mResources.updateResourceViews(this, nWidth, nHeight, scale)) {
            // A new layout is requested only when updateResourceViews reports that the views
            // changed.
            mContentView.requestLayout();
        }

        // Stored social login data is cleared once the page has loaded, before the loading screen
        // is hidden.
        PropellerSDKStorage.storeSocialLoginData(this, null);
        mResources.hideLoadingScreen();

        return true;
    }

    private boolean handleProtocolActionLog(Bundle queryParams)
    {
        boolean result = true;
        String key = PropellerSDKParam.MESSAGE.value();
        String message = queryParams.getString(key);
        if (message == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Missing expected query parameter " + key,
                    true);
            result = false;
        } else {
            // Goes to standard output, not through the SDK logger, so the log level and stack
            // offset do not apply.
            System.out.println(message);
        }
        return result;
    }

    /**
     * Cookies are cleared and synced first, whatever happens next. The stored user details are
     * then replaced with an empty Bundle. Only when that succeeds does the activity finish with
     * SUCCESS; a missing SDK or a failed store ends it with FAILED instead.
     */
    private boolean handleProtocolActionLogout(Bundle queryParams) {
        boolean result = false;

        PropellerSDKCookieManager.removeAllCookies();
        PropellerSDKCookieManager.removeExpiredCookies();
        PropellerSDKCookieManager.removeSessionCookies();
        PropellerSDKCookieManager.sync();



        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
        } else if (!propellerSDK.updateUserDetails(new Bundle())) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Unable to store user details",
                    true);
        } else {
            PropellerSDKResult propellerSDKResult = new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, queryParams);
            onPropellerSDKCompleted(propellerSDKResult);
            result = true;
        }

        return result;
    }

    /**
     * The value must be recognised by isTrue or isFalse, or the activity ends with FAILED. Whether
     * it is true is passed to dumpMemoryInfo.
     */
    private boolean handleProtocolActionMemoryDump(Bundle queryParams) {
        boolean result;

        String key = PropellerSDKParam.REQUEST_GARBAGE_COLLECTION.value();
        String value =  queryParams.getString(key);
        if (!PropellerSDKUtil.isFalse(value) && !PropellerSDKUtil.isTrue(value)) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Invalid value for " + key + ": " + value,
                    true);
            result = false;
        } else {
            PropellerSDKUtil.dumpMemoryInfo(PropellerSDKUtil.isTrue(value));
            result = true;
        }

        return result;
    }

    /**
     * "click" plays the content view's click effect, and "notify1" and "notify2" both play the
     * default notification ringtone. Any other ID, a missing ID or an unavailable ringtone only
     * logs a warning and returns false; the activity stays open.
     */
    private boolean handleProtocolActionPlaySound(Bundle queryParams) {
        boolean result = false;

        String soundId = queryParams.getString(PropellerSDKParam.SOUND_ID.value());
        if (soundId == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.WARN,
                    "Unable to play undefined sound ID",
                    false);
        } else {
            if (soundId.equals("click")) {
                mContentView.playSoundEffect(SoundEffectConstants.CLICK);
                result = true;
            } else if (soundId.equals("notify1") || soundId.equals("notify2")) {
                int type = RingtoneManager.TYPE_NOTIFICATION;
                Ringtone notification = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(type));
                if (notification == null) {
                    logMessage(
                            PropellerSDKUtil.LogLevel.WARN,
                            "Unable to obtain the ringtone type: " + type,
                            false);
                } else {
                    notification.play();
                    result = true;
                }
            } else {
                logMessage(
                        PropellerSDKUtil.LogLevel.WARN,
                        "Unable to play unhandled sound ID: " + soundId,
                        false);
            }
        }

        return result;
    }

    private boolean handleProtocolActionReady(Bundle queryParams) {
        boolean result;

        // Turns back on the scroll bars that initializeWebView hid before the page was ready.
        WebView webView = mResources.getWebView();
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
            result = false;
        } else {
            // The action's result is whatever the SDK's dynamic-data request returns.
            result = propellerSDK.requestDynamicData();
        }

        return result;
    }

    private boolean handleProtocolActionRespond(Bundle queryParams) {
        boolean result;

        PropellerSDKResult propellerSDKResult = new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, queryParams);
        onPropellerSDKCompleted(propellerSDKResult);
        result = true;

        return result;
    }

    private boolean handleProtocolActionResultPost(Bundle queryParams) {
        String status = queryParams.getString(PropellerSDKParam.STATUS.value());
        // A true STATUS clears the stored last online match result, and the return value reports
        // whether that store succeeded. Any other status returns true without touching storage.
        return PropellerSDKUtil.isTrue(status) ? PropellerSDKStorage.storeLastOnlineMatchResultData(this, null) : true;
    }

    private boolean handleProtocolActionSetUserDetail(Bundle queryParams) {
        boolean result = false;

        // Copies the query and removes the action key, so only real user detail fields are stored.
        // For example, a query holding only the action key leaves an empty Bundle, which also
        // clears the stored social login data. This action does not finish the activity.
        Bundle userDetails = new Bundle(queryParams);
        userDetails.remove(PropellerSDKParam.SDK_ACTION.value());

        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
        } else if (!propellerSDK.updateUserDetails(userDetails)) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Unable to store user details",
                    true);
        } else if (userDetails.isEmpty() && !PropellerSDKStorage.storeSocialLoginData(this, null)) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Unable to clear social login data",
                    true);
        } else {
            result = true;
        }

        return result;
    }

    private boolean handleProtocolActionSocialInvite(Bundle queryParams) {
        return handleProtocolActionSocialPost(queryParams, PropellerSDKSocialAction.INVITE);
    }

    /**
     * Finishes with SUCCESS only when the host app handles social login. Otherwise it returns
     * false silently, and the activity stays open.
     */
    private boolean handleProtocolActionSocialLogin(Bundle queryParams) {
        boolean result = false;

        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
        } else {
            if (propellerSDK.hasSocialLogin()) {
                PropellerSDKResult propellerSDKResult = new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, queryParams);
                onPropellerSDKCompleted(propellerSDKResult);
                result = true;
            }
        }

        return result;
    }

    /**
     * INVITE and SHARE first ask whether the host app handles the post itself. If so, the activity
     * finishes with SUCCESS and returns the query to the caller. If not, the subject, long
     * message, short message and link are read from the query, each defaulting to "", and shown in
     * a native post dialog. Any other social action value ends the activity with FAILED.
     */
    private boolean handleProtocolActionSocialPost(Bundle queryParams, PropellerSDKSocialAction socialAction) {
        boolean result;

        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
            result = false;
        } else {
            // Check if the host handles this social action itself
            boolean haveSocialCredentials = false;
            switch (socialAction) {
            case INVITE:
                haveSocialCredentials = propellerSDK.hasSocialInvite();
                break;
            case SHARE:
                haveSocialCredentials = propellerSDK.hasSocialShare();
                break;
            default:
                logMessage(
                        PropellerSDKUtil.LogLevel.ERROR,
                        "Social action is not a 'post' type: " + socialAction.value(),
                        true);
                return false;
            }

            // If so, return the request to the caller
            if (haveSocialCredentials) {
                PropellerSDKResult propellerSDKResult = new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, queryParams);
                onPropellerSDKCompleted(propellerSDKResult);
                result = true;
            }
            // Otherwise, interact with the user
            else {
                // Ensure extra parameters exist
                Map<String, Object> socialPostParameters = PropellerSDKUtil.toMap(queryParams);
                if (socialPostParameters == null) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Invalid social post details");
                    result = false;
                } else if (socialPostParameters.isEmpty()) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Missing social post details");
                    result = false;
                } else {
                    // Obtain present extra parameters if they exist
                    String key = PropellerSDKSocialParam.SUBJECT.value();
                    // The casts to String hold because handleProtocolAction stores every value
                    // with putString.
                    String subject = socialPostParameters.containsKey(key)
                            ? (String) socialPostParameters.get(key) : "";
                    key = PropellerSDKSocialParam.LONG_MESSAGE.value();
                    String longMessage = socialPostParameters.containsKey(key)
                            ? (String) socialPostParameters.get(key) : "";
                    key = PropellerSDKSocialParam.SHORT_MESSAGE.value();
                    String shortMessage = socialPostParameters.containsKey(key)
                            ? (String) socialPostParameters.get(key) : "";
                    key = PropellerSDKSocialParam.LINK_URL.value();
                    String linkUrl = socialPostParameters.containsKey(key)
                            ? (String) socialPostParameters.get(key) : "";

                    // Show the social post dialog
                    new PropellerSDKSocialPostDialog(this,
                            socialAction, subject, longMessage, shortMessage, linkUrl).show();
                    result = true;
                }
            }
        }

        return result;
    }

    private boolean handleProtocolActionSocialShare(Bundle queryParams) {
        return handleProtocolActionSocialPost(queryParams, PropellerSDKSocialAction.SHARE);
    }

    private boolean handleProtocolActionSplash(Bundle queryParams) {
        // Shows the loading screen again. Nothing here restarts the loading timers.
        mResources.showLoadingScreen();
        return true;
    }

    private boolean handleProtocolActionWebsite(Bundle queryParams)
    {
        boolean result = true;
        String key = PropellerSDKParam.WEBSITE.value();
        String url = queryParams.getString(key);
        if (url == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Missing expected query parameter " + key,
                    true);
            result = false;
        } else {
            // Hands the URL to any app that handles ACTION_VIEW, outside this WebView, so the
            // whitelist does not apply. The activity stays open.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
        return result;
    }

    private boolean handleProtocolActionWhitelist(Bundle queryParams) {
        boolean result;

        String key = PropellerSDKParam.WHITELIST.value();
        String list = queryParams.getString(key);
        if (list == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Missing expected query parameter " + key,
                    true);
            result = false;
        } else {
            // The page's list replaces the whole whitelist, including the built-in entries.
            result = parseWhitelist(list);
        }

        return result;
    }

    /**
     * The order matters. Window features must be requested before setContentView. The orientation
     * must be set before the content view is created, because createContentView reads
     * mLaunchOrientation. initializeOrientation also writes into the parameter map and key set
     * built by validateIntentExtras, so this must only run after that succeeds.
     */
    private boolean initialize(Bundle savedInstanceState) {
        boolean result;

        initializeWindow();
        initializeOrientation();
        if (!initializeContent()) {
            result = false;
        } else {
            initializeCookieManagers();
            initializeWhitelist();
            initializeBroadcastReceivers();
            initializeLoadingScreenTimer();
            initializeLoadingScreenUpdateTimer();

            mRandom = new Random();

            result = true;
        }

        return result;
    }

    private void initializeBroadcastReceivers() {
        // Only created here. It is registered in onStart and unregistered in onStop.
        mConnectivityBroadcastReceiver = getConnectivityBroadcastReceiver();
        mConnectivityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private boolean initializeContent() {
        boolean result;

        if (!initializeResources()) {
            result = false;
        } else {
            PropellerSDKOrientation orientation = mLaunchOrientation;
            // The content view is built for the launch orientation. The WebView is set up only
            // after setContentView, through the same resources object.
            mContentView = mResources.createContentView(this, orientation);
            setContentView(mContentView);

            initializeWebView();

            result = true;
        }

        return result;
    }

    private void initializeCookieManagers() {
        PropellerSDKCookieManager.initialize(this);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    private void initializeLoadingScreenTimer() {
        // The timer callback runs off the UI thread, so it posts timeoutLoadingScreen to the UI
        // thread, which shows a dialog and touches the WebView. The delay comes from the
        // TIMEOUT_LOADING_SCREEN dynamic value and must be a Long.
        mLoadingScreenTimer = new PropellerSDKTimer(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        timeoutLoadingScreen();
                    }
                });

            }
        }, (Long) PropellerSDKDynamicData.TIMEOUT_LOADING_SCREEN.value(this));
    }

    private void initializeLoadingScreenUpdateTimer() {
        // Each tick is posted to the UI thread because loadingUpdate updates views.
        mLoadingScreenUpdateTimer = new PropellerSDKTimer(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingUpdate();
                    }
                });
            }
        }, 1, 100, true);

        // Resets all progress state to zero. A zero remaining share marks that no server load
        // update has arrived yet.
        mPercentLoaded = 0;
        mLastPercentLoaded = 0;
        mRemainingPercentToLoad = 0;
        mSdkActionPercentLoaded = 0;
        mLoadPushTime = 0;
        mLoadPushTimeLimit = 0;
        mSpinnerAngle = 0;
    }

    private void initializeOrientation() {
        if (mLaunchOrientation == null) {
            mLaunchOrientation = PropellerSDKOrientation.CURRENT_AUTO;
        }
        // The orientation category is sent to the server, and its key is recorded as a launch key,
        // so a flushing reload keeps it.
        mServerUrlParams.add(PropellerSDKParam.ORIENTATION.value(), mLaunchOrientation.category(this).value());
        mLaunchServerUrlParamKeys.add(PropellerSDKParam.ORIENTATION.value());
        setRequestedOrientation(mLaunchOrientation.screenOrientation(this));
    }

    private boolean initializeResources() {
        mResources = new PropellerSDKResources();
        return true;
    }

    private void initializeWebView() {
        WebView webView = mResources.getWebView();

        webView.setWebChromeClient(getWebChromeClient());
        webView.setWebViewClient(getWebViewClient());
        // Exposes a bridge object to page scripts under the JS_INTERFACE name.
        webView.addJavascriptInterface(
                new PropellerSDKJSInterface(this),
                PropellerSDKConstant.JS_INTERFACE);

        // Scroll bars stay hidden until the ready action turns them back on.
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Empty load to initialize the WebView
        webView.loadData("", "text/html", null);
    }

    private void initializeWhitelist() {
        mWhitelist = new ArrayList<Bundle>();
        // Built-in whitelist of two regex entries, written as the same JSON array format the page
        // can send. Each escape passes through two layers: the Java literal \\\\. becomes the JSON
        // text \\. and then the regex \. which matches a literal dot.
        String whitelist = new StringBuilder()
                .append("[")
                .append("{\"regex\":\"https?://(?:[-a-zA-Z0-9]+\\\\.)*sdkportal\\\\.example(:\\\\d{0,4})?/.*\"},")
                .append("{\"regex\":\"https?://[-a-zA-Z0-9.]*\\\\.amazonaws\\\\.com/sdkportal[^/]*/maintenance.html\"}")
                .append("]")
                .toString();
        parseWhitelist(whitelist);
    }

    private void initializeWindow() {
        /* Turn off title bar */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Window window = getWindow();

        /* Enable full screen mode */
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Repeated in onWindowFocusChanged, because the system UI can reappear after focus
        // changes.
        PropellerSDKUtil.hideSystemUi(window);
    }

    private boolean isDebuggingWebViewContent() {
        return PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_CONTENT);
    }

    private boolean isDebuggingWebViewJS() {
        return PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_JAVASCRIPT);
    }

    private void loadWebView() {
        // Both timers start before the URL is built, so the timeout covers the whole load.
        mLoadingScreenTimer.start();
        if (mLoadingScreenUpdateTimer != null) {
            mLoadingScreenUpdateTimer.start();
        }

        // A new random value on every load, so repeated loads (such as a retry) request a
        // different URL.
        mServerUrlParams.add(PropellerSDKParam.CACHE_BUST.value(), Integer.toString(mRandom.nextInt()));

        if (isDebuggingWebViewContent()) {
            loadWebViewDebug(mServerUrl, mServerUrlParams);
        } else {
            final StringBuilder urlBuilder = new StringBuilder(mServerUrl.toString());
            if (!mServerUrlParams.isEmpty()) {
                urlBuilder.append('?');
                boolean first = true;
                for (String key : mServerUrlParams.keySet()) {
                    if (key == null) {
                        // Should never happen, but can't trust server data...
                        continue;
                    }
                    if (first) {
                        first = false;
                    } else {
                        urlBuilder.append('&');
                    }
                    String value = mServerUrlParams.get(key);
                    if (value != null) {
                        try {
                            urlBuilder.append(URLEncoder.encode(key, "UTF-8"));
                            urlBuilder.append('=');
                            urlBuilder.append(URLEncoder.encode(value, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            logMessage(
                                    PropellerSDKUtil.LogLevel.WARN,
                                    e,
                                    "Problem URL encoding " + key + " : " + value,
                                    false);
                            return;
                        }
                    }
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView webView = mResources.getWebView();
                    webView.loadUrl(urlBuilder.toString());
                }
            });
        }
    }

    /* Fetches the page itself and loads it with a fixed viewport via WebView.loadDataWithBaseURL() */
    private void loadWebViewDebug(Uri url, ParameterMap params) {
        // POSTs the parameters to the URL's path with the WebView's cookies for the base URL. It
        // copies any Set-Cookie headers back into the CookieManager, so the session matches a
        // normal load.
        String baseUrl = PropellerSDKUtil.getBaseUrl(url);
        AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(this, baseUrl);
        String path = PropellerSDKUtil.getUrlPath(url);
        String cookies = CookieManager.getInstance().getCookie(baseUrl);
        if (!TextUtils.isEmpty(cookies)) {
            httpClient.addHeader("Cookie", cookies);
        }
        httpClient.post(path, params, new AsyncCallback() {
            @Override
            public void onComplete(HttpResponse response) {
                List<String> cookieHeaders = response.getHeaders().get("Set-Cookie");
                if (cookieHeaders != null) {
                    for (String cookieHeader : cookieHeaders) {
                        CookieManager.getInstance().setCookie(baseUrl, cookieHeader);
                    }
                }
                String body = response.getBodyAsString();

                String viewport = "<meta name=\"viewport\" content=\"";
                viewport += "target-densitydpi=device-dpi, ";
                viewport += "width=480, ";
                viewport += "height=320, ";
                viewport += "user-scalable=yes, ";
                viewport += "initial-scale=1.0, ";
                viewport += "maximum-scale=1.0, ";
                viewport += "minimum-scale=1.0";
                viewport += "\"/>";

                // Matches a viewport meta tag with a double-quoted name attribute, allowing spaces
                // after '<'. Each match is replaced with a fixed 480x320 viewport at scale 1.0.
                String pattern = "<\\s*meta\\s+name=\"viewport\"[^>]*>";

                body = body.replaceAll(pattern, viewport);

                // Loading with the base URL lets relative links in the fetched page resolve
                // against the server.
                mResources.getWebView().loadDataWithBaseURL(baseUrl, body, "text/html", "utf-8", null);
            }
        });
    }

    /*
     * Tick rate for this method is based on timer value used for mLoadingScreenUpdateTimer
     * where this method is called as a target of the timer.
     */
    private void loadingUpdate() {

        // Time to push update
        mLoadPushTime += 0.1f;

        TextView textView = mResources.getLoadingTextView();
        if (textView != null) {
            if (mLoadPushTime > mLoadPushTimeLimit) {
                mLoadPushTimeLimit += 0.01f;  // Increase the limit, updates get a bit more sluggish as it goes on
                mLoadPushTime = 0;   // Reset push timer

                if (mPercentLoaded == mLastPercentLoaded) {
                    // artificially increase percent loaded
                    mPercentLoaded += 1;

                    // The artificial count stops at 99 until the server itself reports 100.
                    if (mSdkActionPercentLoaded < 100) {
                        // Don't allow percent loaded to hit 100%
                        // percent loaded message has not been received yet
                        if (mPercentLoaded >= 100) {
                            mPercentLoaded = 99;
                        }
                    }

                    mLastPercentLoaded = mPercentLoaded;
                }
            }

            // Server updates can also push the value past 100, so it is clamped here before
            // display.
            if (mPercentLoaded >= 100) {
                mPercentLoaded = 100;
            }

            textView.setText(mPercentLoaded + "% ");

            mResources.rotateLoadingImageView(mSpinnerAngle);
            mSpinnerAngle += 15f;  // Advance the spinner by 15 degrees per tick
            // At 15 degrees per tick, the spinner turns once every 24 ticks, then its angle resets
            // to zero.
            if (mSpinnerAngle >= 360) {
                mSpinnerAngle = 0;
            }

        }
    }

    /**
     * Adds one to the stack offset before logging, and the two short overloads pass 1, so
     * PropellerSDKUtil receives 2. With endActivity set, the same message becomes the text of a
     * FAILED result, and the activity finishes. Many handlers return false right after such a
     * call; by then, finishing has already been requested.
     */
    private void logMessage(PropellerSDKUtil.LogLevel logLevel, int limitStackOffset, Exception exception,
                            String message, boolean endActivity) {
        int modifiedLimitStackOffset = limitStackOffset + 1;
        if (exception == null) {
            PropellerSDKUtil.log(logLevel, message, modifiedLimitStackOffset);
        } else {
            PropellerSDKUtil.log(logLevel, exception, message, modifiedLimitStackOffset);
        }
        if (endActivity) {
            PropellerSDKResult propellerSDKResult = new PropellerSDKResult(
                    PropellerSDKResult.State.FAILED,
                    PropellerSDKUtil.getLogString(message, modifiedLimitStackOffset));
            onPropellerSDKCompleted(propellerSDKResult);
        }
    }

    private void logMessage(PropellerSDKUtil.LogLevel logLevel, Exception exception, String message, boolean endActivity) {
        logMessage(logLevel, 1, exception, message, endActivity);
    }

    private void logMessage(PropellerSDKUtil.LogLevel logLevel, String message, boolean endActivity) {
        logMessage(logLevel, 1, null, message, endActivity);
    }

    private void onPropellerSDKCompleted(PropellerSDKResult propellerSDKResult) {
        // The result is always sent with RESULT_OK; whether it is SUCCESS or FAILED travels inside
        // the PropellerSDKResult. The launch action id is added only when validation got far
        // enough to set it.
        Intent intent = new Intent();
        intent.putExtra(getPackageName() + PropellerSDKActivity.INTENT_EXTRA_PSDK_RESULT, propellerSDKResult);
        if (mLaunchActionId != null) {
            intent.putExtra(getPackageName() + PropellerSDKActivity.INTENT_EXTRA_PSDK_LAUNCH_ACTION, (int) mLaunchActionId);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * An unparseable array ends the activity with FAILED and leaves the old list unchanged,
     * because the list is cleared only after parsing succeeds. Entries that are not objects, keys
     * that are empty or hold null, and values that cannot be read are skipped with a warning.
     * Entries left empty are dropped. The method returns true even when no entry is kept; every
     * later URL then fails validation.
     */
    private boolean parseWhitelist(String jsonArrayString) {
        final JSONArray itemArray;
        try {
            itemArray = new JSONArray(jsonArrayString);
        } catch (JSONException e) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    e,
                    "Problem parsing the whitelist " + jsonArrayString,
                    true);
            return false;
        }
        int count = itemArray.length();
        // mWhitelist must already exist; initializeWhitelist creates it before its first parse.
        mWhitelist.clear();
        for (int i = 0; i < count; ++i) {
            final JSONObject itemObject;
            try {
                itemObject = itemArray.getJSONObject(i);
            } catch (JSONException e) {
                logMessage(
                        PropellerSDKUtil.LogLevel.WARN,
                        e,
                        "Problem parsing the whitelist item at index " + i,
                        false);
                continue;
            }

            Iterator<?> itemObjectKeys = itemObject.keys();
            Bundle bundle = new Bundle();
            while (itemObjectKeys.hasNext()) {
                String key = (String) itemObjectKeys.next();
                if (!TextUtils.isEmpty(key) && !itemObject.isNull(key)) {
                    String value;
                    try {
                        value = itemObject.getString(key);
                    } catch (JSONException e) {
                        logMessage(
                                PropellerSDKUtil.LogLevel.WARN,
                                e,
                                "Problem parsing the whitelist item value at index " + i,
                                false);
                        continue;
                    }
                    bundle.putString(key, value);
                } else {
                    logMessage(
                            PropellerSDKUtil.LogLevel.WARN,
                            "Problem parsing the whitelist item key at index " + i,
                            false);
                }
            }
            if (bundle.isEmpty()) {
                logMessage(
                        PropellerSDKUtil.LogLevel.WARN,
                        "The whitelist item is empty at index " + i,
                        false);
            } else {
                mWhitelist.add(bundle);
            }
        }

        return true;
    }

    private void reloadWebView(boolean flushServerUrlParams) {
        // The current action is saved so the map can be put back after the reload URL is built.
        final String oldAction = mServerUrlParams.get(PropellerSDKParam.SDK_ACTION.value());
        // When flushing, only the launch keys survive (screen size, orientation and the caller's
        // launch params); everything added later is removed. The retry button passes false and
        // keeps all parameters.
        if (flushServerUrlParams) {
            final Set<String> removeKeys = new HashSet<String>();
            for (String key : mServerUrlParams.keySet()) {
                if (key == null) {
                    removeKeys.add(key); // Should never happen, but let's be safe...
                }
                if (!mLaunchServerUrlParamKeys.contains(key)) {
                    removeKeys.add(key);
                }
            }
            for (String key : removeKeys) {
                mServerUrlParams.remove(key);
            }
        }
        mServerUrlParams.put(PropellerSDKParam.SDK_ACTION.value(), PropellerSDKAction.RELOAD.value());
        loadWebView();
        // The action is restored after loadWebView has already built its URL, so the restore does
        // not change the reload request.
        if (oldAction == null) {
            mServerUrlParams.remove(PropellerSDKParam.SDK_ACTION.value());
        } else {
            mServerUrlParams.put(PropellerSDKParam.SDK_ACTION.value(), oldAction);
        }
    }

    private void timeoutLoadingScreen() {
        WebView webView = mResources.getWebView();
        // Stops the slow load before asking the user. Retry reloads with all parameters kept,
        // while Close or the back key ends the activity with FAILED.
        webView.stopLoading();

        AlertDialog.Builder dialogBuilder = PropellerSDKUtil.createAlertDialogBuilder(this);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setTitle(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Timeout));
        dialogBuilder.setMessage(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Network_Error));
        dialogBuilder.setPositiveButton("Retry", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                reloadWebView(false);
            }
        });
        dialogBuilder.setNegativeButton(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Close), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                logMessage(
                        PropellerSDKUtil.LogLevel.WARN,
                        "Loading cancelled due to network latency",
                        true);
            }
        });
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                logMessage(
                        PropellerSDKUtil.LogLevel.WARN,
                        "Loading cancelled due to network latency",
                        true);
            }
        });

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private boolean validateConnectivity() {
        boolean result = true;
        // Without a connection, the activity is ended with FAILED and a toast says why.
        if (!PropellerSDKUtil.hasNetworkConnection(this)) {
            String message = "Data network connection required";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    private boolean validateIntentExtras() {
        boolean result;

        // Required extras are checked in this order: the URL (which must be a Uri), the params
        // Bundle, the launch params Bundle, the launch action id and a known orientation. The
        // first one missing ends the activity with FAILED. Fields are set and parameters merged as
        // each check passes. Because -1 marks a missing launch action, -1 cannot be used as an
        // action id.
        Bundle extras = getIntent().getExtras();
        String packageName = getPackageName();
        if (extras == null) {
            String message = "Missing expected Activity Intent extras";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
            result = false;
        } else {
            String key = packageName + INTENT_EXTRA_PSDK_URL;
            Parcelable parcelable = extras.getParcelable(key);
            if (parcelable == null) {
                logMessage(
                        PropellerSDKUtil.LogLevel.ERROR,
                        "Missing expected Activity Intent extra " + key,
                        true);
                result = false;
            } else if (!(parcelable instanceof Uri)) {
                logMessage(
                        PropellerSDKUtil.LogLevel.ERROR,
                        "Invalid type for Activity Intent extra " + key,
                        true);
                result = false;
            } else {
                mServerUrl = (Uri) parcelable;
                buildServerUrlParams();

                key = packageName + INTENT_EXTRA_PSDK_PARAMS;
                Bundle params = extras.getBundle(key);
                if (params == null) {
                    logMessage(
                            PropellerSDKUtil.LogLevel.ERROR,
                            "Missing expected Activity Intent extra " + key,
                            true);
                    result = false;
                } else {
                    PropellerSDKUtil.appendToParameterMap(mServerUrlParams, params);

                    key = packageName + INTENT_EXTRA_PSDK_LAUNCH_PARAMS;
                    Bundle launchParams = extras.getBundle(key);
                    if (launchParams == null) {
                        logMessage(
                                PropellerSDKUtil.LogLevel.ERROR,
                                "Missing expected Activity Intent extra " + key,
                                true);
                        result = false;
                    } else {
                        PropellerSDKUtil.appendToParameterMap(mServerUrlParams, launchParams);
                        buildLaunchServerUrlParamKeys(launchParams);

                        key = packageName + INTENT_EXTRA_PSDK_LAUNCH_ACTION;
                        int actionId = extras.getInt(key, -1);
                        if (actionId == -1) {
                            logMessage(
                                    PropellerSDKUtil.LogLevel.ERROR,
                                    "Missing expected Activity Intent extra " + key,
                                    true);
                            result = false;
                        } else {
                            mLaunchActionId = actionId;

                            key = packageName + INTENT_EXTRA_PSDK_LAUNCH_ORIENTATION;
                            String orientationValue = extras.getString(key);
                            PropellerSDKOrientation orientation = PropellerSDKOrientation.findByValue(orientationValue);
                            if (orientation == null) {
                                logMessage(
                                        PropellerSDKUtil.LogLevel.ERROR,
                                        "Missing expected Activity Intent extra " + key,
                                        true);
                                result = false;
                            } else {
                                mLaunchOrientation = orientation;

                                key = packageName + INTENT_EXTRA_PSDK_VOLUME_CONTROL_STREAM;
                                int defaultStreamType = -1;
                                int streamType = extras.getInt(key, defaultStreamType);
                                // The volume stream is optional. It is set only when the extra is
                                // present, so the volume keys control that stream while this
                                // activity is in front.
                                if (streamType != defaultStreamType) {
                                    setVolumeControlStream(streamType);
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    // Returns the matching whitelist item, or null if the URL is not whitelisted.
    private Bundle validateWhitelist(String url) {
        Bundle bundle;

        if (TextUtils.isEmpty(url)) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "The URL to validate against the whitelist is undefined",
                    true);
            bundle = null;
        } else {
            int count = mWhitelist.size();
            for (int i = 0; i < count; ++i) {
                bundle = mWhitelist.get(i);
                String regex = bundle.getString("regex");
                if (regex == null) {
                    logMessage(
                            PropellerSDKUtil.LogLevel.WARN,
                            "Undefined whitelist item encountered at index " + i,
                            false);
                } else {
                    if (Pattern.matches(regex, url)) {
                        return bundle;
                    }
                }
            }
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "The URL to validate against the whitelist is invalid: " + url,
                    true);
            bundle = null;
        }

        return bundle;
    }

    // Calls the named JavaScript function in the WebView, if it exists, with the non-empty parameters.
    boolean callJSFunction(String functionName, String... parameters) {
        boolean result = false;

        if (TextUtils.isEmpty(functionName)) {
            logMessage(
                    PropellerSDKUtil.LogLevel.WARN,
                    "Function name is missing or invalid",
                    false);
        } else {
            final WebView webView = mResources.getWebView();
            if (webView == null) {
                logMessage(
                        PropellerSDKUtil.LogLevel.WARN,
                        "Unable to call JavaScript function on an undefined web view",
                        false);
            } else {
                // Generate the javascript code to execute in the WebView
                final StringBuilder builder = new StringBuilder();

                builder.append("javascript:").append("if (typeof(").append(functionName).append(") === 'function') ")
                        .append(functionName).append("(");
                if (parameters != null) {
                    boolean first = true;
                    final int count = parameters.length;
                    for (int i = 0; i < count; ++i) {
                        String parameter = parameters[i];
                        if (!TextUtils.isEmpty(parameter)) {
                            if (first) {
                                first = false;
                            } else {
                                builder.append(", ");
                            }
                            builder.append(parameter);
                        }
                    }
                }
                builder.append(")");

                // Execute the code
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(builder.toString());
                    }
                });

                result = true;
            }
        }
        return result;
    }

    /**
     * The query is split on '&' and each pair on '='. A pair must split into exactly two parts, so
     * "a=b=c" is rejected, and so is "a=", because split drops the trailing empty string. Only
     * values are URL-decoded; keys are used as they are. A repeated key keeps its last value.
     */
    public boolean handleProtocolAction(String query) {
        boolean result;

        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, query);

        Bundle params = new Bundle();
        String[] paramPairs = query.split("&");
        for (String param : paramPairs) {
            String[] values = param.split("=");
            if (values.length != 2) {
                logMessage(
                        PropellerSDKUtil.LogLevel.WARN,
                        "The query key-pair format is invalid for query parameter " + param,
                        false);
            } else {
                String key = values[0];
                String value = values[1];
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    logMessage(
                            PropellerSDKUtil.LogLevel.WARN,
                            e,
                            "The given encoding is invalid for query parameter " + value,
                            false);
                    continue;
                }
                params.putString(key, value);
            }
        }

        String sdkActionValue = params.getString(PropellerSDKParam.SDK_ACTION.value());
        // A missing action ends the activity with FAILED, but an unknown action only logs a
        // warning and returns false.
        if (TextUtils.isEmpty(sdkActionValue)) {
            String message = "Missing protocol action";
            logMessage(PropellerSDKUtil.LogLevel.ERROR, message, true);
            result = false;
        } else {
            PropellerSDKAction sdkAction = PropellerSDKAction.findByValue(sdkActionValue);
            if (sdkAction == null) {
                String message = "Encountered unknown protocol action: " + sdkActionValue;
                logMessage(PropellerSDKUtil.LogLevel.WARN, message, false);
                result = false;
            } else {
                switch (sdkAction) {
                    case LOGOUT:
                        result = handleProtocolActionLogout(params);
                        break;
                    case DISMISS:
                        result = handleProtocolActionDismiss(params);
                        break;
                    case RESPOND:
                        result = handleProtocolActionRespond(params);
                        break;
                    case FAILED:
                        result = handleProtocolActionFailed(params);
                        break;
                    case SET_USER_DETAIL:
                        result = handleProtocolActionSetUserDetail(params);
                        break;
                    case PLAY_SOUND:
                        result = handleProtocolActionPlaySound(params);
                        break;
                    case LOADED:
                        result = handleProtocolActionLoaded(params);
                        break;
                    case LOAD_UPDATE:
                        result = handleProtocolActionLoadUpdate(params);
                        break;
                    case READY:
                        result = handleProtocolActionReady(params);
                        break;
                    case WHITELIST:
                        result = handleProtocolActionWhitelist(params);
                        break;
                    case WEBSITE:
                        result = handleProtocolActionWebsite(params);
                        break;
                    case EMAIL:
                        result = handleProtocolActionEmail(params);
                        break;
                    case LOG:
                        result = handleProtocolActionLog(params);
                        break;
                    case CONFIGURATION:
                        result = handleProtocolActionConfiguration(params);
                        break;
                    case CREDENTIALS:
                        result = handleProtocolActionCredentials(params);
                        break;
                    case SOCIAL_LOGIN:
                        result = handleProtocolActionSocialLogin(params);
                        break;
                    case SOCIAL_INVITE:
                        result = handleProtocolActionSocialInvite(params);
                        break;
                    case SOCIAL_SHARE:
                        result = handleProtocolActionSocialShare(params);
                        break;
                    // Both spellings run the same handler.
                    case INTERRUPTABLE:
                    case INTERRUPTIBLE:
                        result = handleProtocolActionInterruptible(params);
                        break;
                    case MEMORY_DUMP:
                        result = handleProtocolActionMemoryDump(params);
                        break;
                    case CHALLENGE_COUNT:
                        result = handleProtocolActionChallengeCount(params);
                        break;
                    case RESULT_POST:
                        result = handleProtocolActionResultPost(params);
                        break;
                    case SPLASH:
                        result = handleProtocolActionSplash(params);
                        break;
                    default:
                        logMessage(
                                PropellerSDKUtil.LogLevel.WARN,
                                "Encountered unhandled protocol action: " + sdkAction.value(),
                                false);
                        result = false;
                }
            }
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
        } else {
            propellerSDK.sdkOnActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the back key never closes this activity. When the page has
        // enabled hardware buttons, the key press is forwarded to the page's OnBackButtonPressed
        // function.
        if (mHardwareButtonsEnabled) {
            PropellerSDK propellerSDK = PropellerSDK.instance();
            if (propellerSDK == null) {
                logMessage(
                        PropellerSDKUtil.LogLevel.ERROR,
                        "Propeller SDK instance is null",
                        true);
            } else {
                callJSFunction("OnBackButtonPressed");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The checks short-circuit in this order, and the page is loaded only when all three pass
        // and the SDK instance exists.
        if (validateIntentExtras() && initialize(savedInstanceState) && validateConnectivity()) {
            PropellerSDK propellerSDK = PropellerSDK.instance();
            if (propellerSDK == null) {
                logMessage(
                        PropellerSDKUtil.LogLevel.ERROR,
                        "Propeller SDK instance is null",
                        true);
            } else {
                propellerSDK.sdkOnCreate(this, savedInstanceState);
                loadWebView();
            }
        }
    }

    @Override
    protected void onDestroy() {
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
            super.onDestroy();
        } else {
            propellerSDK.sdkOnDestroy(this);

            // mResources and the timers can be null when onCreate stopped before initialize ran,
            // hence these checks.
            if (mResources != null) {
                mResources.cleanUpWebView();
            }

            if (mLoadingScreenTimer != null) {
                // Each timer is stopped, cancelled and purged, then dropped, so no tick can reach
                // the activity after it is destroyed.
                mLoadingScreenTimer.stop();
                mLoadingScreenTimer.cancel();
                mLoadingScreenTimer.purge();
                mLoadingScreenTimer = null;
            }

            if (mLoadingScreenUpdateTimer != null) {
                mLoadingScreenUpdateTimer.stop();
                mLoadingScreenUpdateTimer.cancel();
                mLoadingScreenUpdateTimer.purge();
                mLoadingScreenUpdateTimer = null;
            }

            super.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mResources.freeWebView();
    }

    @Override
    protected void onPause() {
        // Pausing without finishing marks the app as going to the background, so the next onResume
        // counts as a resume from the background.
        PropellerSDK.sApplicationHasResumedFromBackground = !isFinishing();

        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
            super.onPause();
        } else {
            propellerSDK.sdkOnPause(this);

            // On finishing, the SDK's reference to this activity is cleared, and the exit
            // animation is suppressed.
            if (isFinishing()) {
                PropellerSDK.setPropellerSDKActivity(null);

                // Remove any screen transition animation
                overridePendingTransition(0, 0);
            }
            // The request cache index is saved on each pause that reaches the SDK, not just on
            // exit.
            FuelCacheManager.instance().saveCacheMap();
            super.onPause();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Works as the menu-button hook: it forwards to the page's OnMenuButtonPressed function
        // when enabled. Returning false means no options menu is ever shown.
        if (mHardwareButtonsEnabled) {
            callJSFunction("OnMenuButtonPressed");
        }

        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Tells the page the app has come back to the foreground before the SDK's own restart
        // handling runs.
        callJSFunction("hostEnteredForeground");

        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
        } else {
            propellerSDK.sdkOnRestart(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
        } else {
            propellerSDK.sdkOnRestoreInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this activity as the SDK's current one; onPause clears it when finishing.
        PropellerSDK.setPropellerSDKActivity(this);

        // Analytics
        if (PropellerSDK.sApplicationHasResumedFromBackground) {
            PropellerSDK.sApplicationHasResumedFromBackground = false;

            // Send analytics
            PropellerSDKAnalytics analytics = PropellerSDKAnalytics.instance();
            if (analytics.shouldSendAnalytics(this)) {
                Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<PropellerSDKAnalytics.Property, Object>();
                properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");
                analytics.sendAnalytics(this, PropellerSDKAnalytics.Event.APP_RUN, properties);
            }
        }

        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
        } else {
            propellerSDK.sdkOnResume(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
            super.onSaveInstanceState(outState);
        } else {
            propellerSDK.sdkOnSaveInstanceState(this, outState);
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unregisterReceiver in onStop, and the cookie sync start is paired with
        // stopSync there too.
        registerReceiver(mConnectivityBroadcastReceiver, mConnectivityIntentFilter);

        PropellerSDKCookieManager.startSync();

        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
        } else {
            propellerSDK.sdkOnStart(this);
        }
    }

    @Override
    protected void onStop() {
        PropellerSDK propellerSDK = PropellerSDK.instance();
        if (propellerSDK == null) {
            logMessage(
                    PropellerSDKUtil.LogLevel.ERROR,
                    "Propeller SDK instance is null",
                    true);
            super.onStop();
        } else {
            propellerSDK.sdkOnStop(this);

            // A finishing activity asks the page to clean up for exit; otherwise the page is told
            // that the app went to the background.
            if (isFinishing()) {
                callJSFunction("cleanUpForExit");
            } else {
                callJSFunction("hostEnteredBackground");
            }

            PropellerSDKCookieManager.stopSync();

            unregisterReceiver(mConnectivityBroadcastReceiver);

            super.onStop();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hides the system UI again whenever the window regains focus, since dialogs or system
        // gestures can bring it back.
        if (hasFocus) {
            final Window window = getWindow();
            PropellerSDKUtil.hideSystemUi(window);
        }
    }
}
