package com.solvefen.lib.propeller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * The base class for receiving SDK callbacks.
 * <p/>
 */
public abstract class PropellerSDKListener {

    /**
     * Called when the SDK has completed with a forfeit exit.
     */
    public abstract void sdkCompletedWithExit();

    /**
     * Called when the SDK has completed with a match.
     *
     * @param matchInfo A map of key / value objects containing match completion details. May be <b>null</b>.
     */
    public abstract void sdkCompletedWithMatch(Map<String, Object> matchInfo);

    /**
     * Called when an error occurs in the SDK.
     *
     * @param errorMessage A simple message sent from the API associated with the error.
     * @param errorInfo    A map of key / value objects containing error details. May be <b>null</b>.
     */
    public abstract void sdkFailed(String errorMessage, Map<String, Object> errorInfo);

    /**
     * Called when the SDK is attempting a social invite flow.
     *
     * @param shareInfo A map of key / value objects containing details of the intended invite.
     * @return Boolean to indicate if this method was actually implemented.
     */
    public boolean sdkSocialInvite(Map<String, Object> shareInfo) {
        // Default for listeners that do not handle invites; returning false reports the flow as
        // not implemented.
        return false;
    }

    /**
     * Called when the SDK is attempting a social login flow.
     *
     * @param forceLogin Whether the login should be enforced by the host app.
     * @return Boolean to indicate if this method was actually implemented.
     */
    public boolean sdkSocialLogin(boolean forceLogin) {
        // Default for listeners that do not handle logins; returning false reports the flow as not
        // implemented.
        return false;
    }

    /**
     * Called when the SDK is attempting a social share flow.
     *
     * @param shareInfo A map of key / value objects containing details of the intended share.
     * @return Boolean to indicate if this method was actually implemented.
     */
    public boolean sdkSocialShare(Map<String, Object> shareInfo) {
        // Default for listeners that do not handle shares; returning false reports the flow as not
        // implemented.
        return false;
    }

    /**
     * Called when the SDK has created.
     *
     * @param context The context the SDK's activity is being created within.
     * @param state   If not <b>null</b>, contains the data most recently supplied in {@link #sdkOnSaveInstanceState(Context, Bundle)}.
     *                Otherwise <b>null</b>.
     */
    public void sdkOnCreate(Context context, Bundle state) {
    }

    /**
     * Called when the SDK activity has restored a saved instance state.
     *
     * @param context The context the SDK's activity is restoring the instance state within.
     * @param state   If not <b>null</b>, contains the data most recently supplied in {@link #sdkOnSaveInstanceState(Context, Bundle)}.
     *                Otherwise <b>null</b>.
     */
    public void sdkOnRestoreInstanceState(Context context, Bundle state) {
    }

    /**
     * Called when the SDK has started.
     *
     * @param context The context the SDK is starting within.
     */
    public void sdkOnStart(Context context) {
    }

    /**
     * Called when the SDK has resumed.
     *
     * @param context The context the SDK is resuming within.
     */
    public void sdkOnResume(Context context) {
    }

    /**
     * Called when the SDK has paused.
     *
     * @param context The context the SDK is pausing within.
     */
    public void sdkOnPause(Context context) {
    }

    /**
     * Called when the SDK has restarted.
     *
     * @param context The context the SDK is restarting within.
     */
    public void sdkOnRestart(Context context) {
    }

    /**
     * Called when the SDK has stopped.
     *
     * @param context The context the SDK is stopping within.
     */
    public void sdkOnStop(Context context) {
    }

    /**
     * Called when the SDK activity is saving the instance state.
     *
     * @param context The context the SDK's activity is saving the instance state within.
     * @param state   Modified by the activity, indicating the data to be sent to {@link #sdkOnCreate(Context, Bundle)}
     *                and {@link #sdkOnRestoreInstanceState(Context, Bundle)}.
     */
    public void sdkOnSaveInstanceState(Context context, Bundle state) {
    }

    /**
     * Called when the SDK has destroyed.
     *
     * @param context The context the SDK is destroying within.
     */
    public void sdkOnDestroy(Context context) {
    }

    /**
     * Passes on the SDK activity's onActivityResult arguments unchanged; the default does nothing.
     */
    public void sdkOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
    }
}
