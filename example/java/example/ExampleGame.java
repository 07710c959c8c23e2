/*
 * Hosts the SDK inside an Activity. Each lifecycle callback is forwarded to the matching
 * PropellerSDK static call. onCreate may point the SDK at debug servers taken from the start
 * intent, then signs in and registers a local broadcast receiver. Both that receiver and the
 * launch listener pass through report, which prints an Outcome and appends it to a synchronized
 * list that tests poll with last.
 */
package example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solvefen.lib.propeller.PropellerSDK;
import com.solvefen.lib.propeller.PropellerSDKBroadcastReceiver;
import com.solvefen.lib.propeller.PropellerSDKListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A short example game: the host's part of the SDK and no more. It forwards its lifecycle to
 * PropellerSDK, signs in, listens for the SDK's broadcasts and prints what the SDK tells it.
 */
public class ExampleGame extends Activity {

    /**
     * ExampleGameStart builds its BackEnd with these same two values, so the two places must
     * change together.
     */
    public static final String GAME_ID = "example-game";
    public static final String GAME_SECRET = "example-secret";
    /** The debug servers to use, in PropellerSDK.useDebugServers' order. */
    public static final String EXTRA_SERVERS = "servers";

    /** One thing the SDK told the game. */
    public static final class Outcome {
        public final String name;
        public final Map<String, Object> data;

        Outcome(String name, Map<String, Object> data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            // For example, an exit prints as "sdkCompletedWithExit", while a share prints its
            // name, a space and the map.
            return name + ((data == null) ? "" : " " + data);
        }
    }

    /**
     * report writes to this list, and last and the tests read it; the wrapper makes each single
     * call atomic, but any loop over the list must hold its lock, as last does.
     */
    public final List<Outcome> outcomes = Collections.synchronizedList(new ArrayList<Outcome>());

    public final PropellerSDKListener listener = new PropellerSDKListener() {
        @Override
        public void sdkCompletedWithExit() {
            report("sdkCompletedWithExit", null);
        }

        @Override
        public void sdkCompletedWithMatch(Map<String, Object> matchInfo) {
            report("sdkCompletedWithMatch", matchInfo);
        }

        @Override
        public void sdkFailed(String errorMessage, Map<String, Object> errorInfo) {
            // The message is part of the name, so last must be given the whole "sdkFailed
            // <message>" text; "sdkFailed" alone never matches.
            report("sdkFailed " + errorMessage, errorInfo);
        }

        @Override
        public boolean sdkSocialLogin(boolean forceLogin) {
            // Recorded as "sdkSocialLogin true" or "sdkSocialLogin false", depending on
            // forceLogin.
            report("sdkSocialLogin " + forceLogin, null);
            return true;
        }

        @Override
        public boolean sdkSocialInvite(Map<String, Object> shareInfo) {
            report("sdkSocialInvite", shareInfo);
            return true;
        }

        @Override
        public boolean sdkSocialShare(Map<String, Object> shareInfo) {
            report("sdkSocialShare", shareInfo);
            return true;
        }
    };

    private final PropellerSDKBroadcastReceiver mReceiver = new PropellerSDKBroadcastReceiver() {
        @Override
        public void onReceive(Context context, String action, Map<String, Object> extras) {
            // The broadcast's action becomes the outcome name, which is how tests find
            // PropellerSDKUserChanged and the other broadcasts.
            report(action, extras);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PropellerSDK.onCreate(this);

        // Without the extra, useDebugServers is skipped and the SDK keeps whatever servers it
        // holds by default.
        String[] servers = getIntent().getStringArrayExtra(EXTRA_SERVERS);
        if (servers != null) {
            useDebugServers(servers);
        }
        initializeSdk();

        IntentFilter filter = new IntentFilter();
        // Only these six actions reach mReceiver; no other SDK broadcast is recorded.
        for (String action : new String[] { "PropellerSDKUserChanged", "PropellerSDKTournamentInfo",
                "PropellerSDKChallengeCountChanged", "PropellerSDKVirtualGoodList", "PropellerSDKVirtualGoodRollback",
                "PropellerSDKImplicitLaunch" }) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    /** The SDK's sign-in: this game's id and secret. */
    protected void initializeSdk() {
        PropellerSDK.initialize(GAME_ID, GAME_SECRET);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PropellerSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PropellerSDK.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Device.closeSdkScreen delivers the SDK screen's result here, and ExampleGameStart then
        // waits for sdkCompletedWithMatch, so this forwarding must stay.
        super.onActivityResult(requestCode, resultCode, data);
        PropellerSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate before the activity is torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /** The last outcome with this name, or null. */
    public Outcome last(String name) {
        synchronized (outcomes) {
            // Walks from the newest entry back, so with outcomes [A, B, A] the second A is
            // returned; after outcomes.clear() every name gives null.
            for (int i = outcomes.size() - 1; i >= 0; i--) {
                if (outcomes.get(i).name.equals(name)) {
                    return outcomes.get(i);
                }
            }
        }
        return null;
    }

    private void report(String name, Map<String, Object> data) {
        Outcome outcome = new Outcome(name, data);
        System.out.println("[game] " + outcome);
        outcomes.add(outcome);
    }

    /**
     * The SDK's debug environment is private: a native host bridge reaches it by reflection, and so
     * does this game, to point the SDK at servers other than production before initialize.
     */
    private static void useDebugServers(String[] servers) {
        try {
            // Looks up a signature of seven Strings, so the servers array needs exactly seven
            // entries; any other length makes invoke throw, which surfaces as the
            // IllegalStateException below.
            Method method = PropellerSDK.class.getDeclaredMethod("useDebugServers", String.class, String.class,
                    String.class, String.class, String.class, String.class, String.class);
            method.setAccessible(true);
            // The null receiver suits the static method, and the Object[] cast spreads the array
            // into seven arguments instead of passing it as one.
            method.invoke(null, (Object[]) servers);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to set the debug servers", e);
        }
    }
}
