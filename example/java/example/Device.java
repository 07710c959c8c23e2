package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solvefen.lib.propeller.PropellerSDKActivity;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * What the Android device does for the example game under Robolectric: runs the main looper, opens
 * the SDK screen the game started, passes the page's messages, and hands the screen's result back.
 * Robolectric's WebView runs no JavaScript, so the page's messages are sent through its JS interface.
 */
public final class Device {

    private Device() {
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        // Wall-clock deadline: 20000 ms is 20 seconds, however many passes the loop takes.
        long deadline = System.currentTimeMillis() + 20000L;
        while (true) {
            // Idling first runs the main-thread work already posted, so the condition sees its
            // effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // The 10 ms pause lets work on other threads move on between passes.
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the activity the game started for a result, pausing the game as Android does. */
    public static ActivityController<PropellerSDKActivity> openSdkScreen(ActivityController<? extends Activity> game) {
        ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
        // Only the next activity started for a result is looked at; any other activity fails here.
        if (started == null || !PropellerSDKActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("The SDK screen was not started");
        }
        // The game is paused before the screen is built, so its onPause, and with it
        // PropellerSDK.onPause, runs first.
        game.pause();
        ActivityController<PropellerSDKActivity> screen = Robolectric.buildActivity(PropellerSDKActivity.class, started.intent);
        // setup takes the screen through create, start and resume, then the idle runs what those
        // posted.
        screen.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    public static WebView webView(PropellerSDKActivity screen) {
        // The first WebView found depth-first under the decor view, or null.
        return findWebView(screen.getWindow().getDecorView());
    }

    /** A message from the online page, as its script sends it to the grantooHostInterface. */
    public static void pageSays(PropellerSDKActivity screen, String message) {
        Object jsInterface = shadowOf(webView(screen)).getJavascriptInterface("grantooHostInterface");
        try {
            // setAccessible lets the public method be called even when the interface's class is
            // not public.
            Method method = jsInterface.getClass().getMethod("message", String.class);
            method.setAccessible(true);
            method.invoke(jsInterface, message);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs what the message posted to the main thread before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the finished SDK screen and hands its result to the game, which then resumes. */
    public static void closeSdkScreen(ActivityController<? extends Activity> game, ActivityController<PropellerSDKActivity> screen) {
        PropellerSDKActivity activity = screen.get();
        // Only a finished screen has its final result code and intent.
        if (!activity.isFinishing()) {
            throw new AssertionError("The SDK screen did not finish");
        }
        ShadowActivity shadow = shadowOf(activity);
        // The screen ends its lifecycle before the game gets the result.
        screen.pause().stop().destroy();
        // The screen was built from the started intent, so passing it lets Robolectric find the
        // matching request code.
        shadowOf(game.get()).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // Resumed after the result, so onActivityResult runs before onResume.
        game.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
