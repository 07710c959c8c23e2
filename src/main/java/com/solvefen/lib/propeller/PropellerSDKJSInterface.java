package com.solvefen.lib.propeller;

import android.webkit.JavascriptInterface;

/**
 * A class which maps JavaScript calls from the Propeller SDK web page to the activity's methods.
 *
 */
final class PropellerSDKJSInterface {

    /**
     * Calls arrive from the WebView on a background thread, so each message is passed to the UI
     * thread before it reaches the activity.
     */
    private PropellerSDKActivity mActivity;

    public PropellerSDKJSInterface(PropellerSDKActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void message(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.handleProtocolAction(message);
            }
        });
    }
}
