/*
 * Routes each cookie operation through a public static method that checks the running API level
 * and then calls either a pre-Lollipop variant (suffix 1) or a Lollipop-and-later variant (suffix
 * 21). The older variants use CookieSyncManager and the singular legacy CookieManager methods. The
 * newer variants use the callback-taking CookieManager calls, or do nothing where there is no
 * equivalent. On devices older than Lollipop, initialize must run before startSync, stopSync or
 * sync, because CookieSyncManager.getInstance throws when createInstance has not been called.
 */
package com.solvefen.lib.propeller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

// This class wraps the CookieManager and CookieSyncManager calls
// with an implementation tailored to Android versions, using the
// Lollipop methods where available.
public class PropellerSDKCookieManager {
    /**
     * Call this once, before any sync method. On older versions it creates the CookieSyncManager
     * singleton that startSync, stopSync and sync rely on. On Lollipop and later it does nothing.
     */
    public static void initialize(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            initialize1(context);
        }
        else {
            initialize21(context);
        }
    }

    private static void initialize1(Context context) {
        CookieSyncManager.createInstance(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void initialize21(Context context) {}

    public static void removeAllCookies() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            removeAllCookies1();
        }
        else {
            removeAllCookies21();
        }
    }

    private static void removeAllCookies1() {
        CookieManager.getInstance().removeAllCookie();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void removeAllCookies21() {
        // Removal runs asynchronously, and the null callback means nothing is notified when it
        // finishes.
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void removeExpiredCookies() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            removeExpiredCookies1();
        }
        else {
            removeExpiredCookies21();
        }
    }

    private static void removeExpiredCookies1() {
        CookieManager.getInstance().removeExpiredCookie();
    }

    /**
     * Empty, so expired cookies are not removed on Lollipop and later.
     */
    private static void removeExpiredCookies21() {}

    public static void removeSessionCookies() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            removeSessionCookies1();
        }
        else {
            removeSessionCookies21();
        }
    }

    private static void removeSessionCookies1() {
        CookieManager.getInstance().removeSessionCookie();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void removeSessionCookies21() {
        // Asynchronous like removeAllCookies21; the null callback means completion is not
        // reported.
        CookieManager.getInstance().removeSessionCookies(null);
    }

    public static void setAcceptThirdPartyCookies(WebView webView, boolean value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setAcceptThirdPartyCookies1(webView, value);
        }
        else {
            setAcceptThirdPartyCookies21(webView, value);
        }
    }

    private static void setAcceptThirdPartyCookies1(WebView webView, boolean value) {
        // Not supported prior to Android 5.0, so no-op instead
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setAcceptThirdPartyCookies21(WebView webView, boolean value) {
        // The setting applies per WebView, so call this for each WebView that needs it.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, value);
    }

    public static void startSync() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startSync1();
        }
        else {
            startSync21();
        }
    }

    private static void startSync1() {
        // Throws on older devices if initialize was not called first.
        CookieSyncManager.getInstance().startSync();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void startSync21() {
        // Synchronization between cookie managers is no longer necessary with Lollipop
    }

    public static void stopSync() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            stopSync1();
        }
        else {
            stopSync21();
        }
    }

    private static void stopSync1() {
        CookieSyncManager.getInstance().stopSync();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void stopSync21() {
        // Synchronization between cookie managers is no longer necessary with Lollipop
    }

    public static void sync() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sync1();
        }
        else {
            sync21();
        }
    }

    private static void sync1() {
        // Forces the pending cookie state to be written now, instead of waiting for
        // CookieSyncManager's own timer.
        CookieSyncManager.getInstance().sync();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void sync21() {
        // Synchronization between cookie managers is no longer necessary with Lollipop
    }
}
