/*
 * A WebView configured once at construction, with settings chosen by API level, plus helpers to
 * tear it down or free memory and a touch filter that can drop secondary pointers. Every
 * constructor passes the application context and then calls initialize(). initialize() sets focus
 * and scrollbar style, turns on remote debugging on KitKat and later when that debug mode is on,
 * applies the web settings and refuses third-party cookies. The multi-touch flag and the
 * gesture-cancel state are read and written only under one lock object.
 */
package com.solvefen.lib.propeller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class PropellerSDKWebView extends WebView {
    private Object  mThreadSyncLock;
    private boolean mMultiTouchDisabled;
    private boolean mMultiTouchGestureCanceled;
    
    public PropellerSDKWebView(Context context) {
        super(context.getApplicationContext());
        
        initialize();
    }

    public PropellerSDKWebView(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        
        initialize();
    }

    public PropellerSDKWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context.getApplicationContext(), attrs, defStyleAttr == 0 ? android.R.attr.webViewStyle : defStyleAttr);
        
        initialize();
    }

    private void initialize() {
        mThreadSyncLock = new Object();
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) initializePost19();
        
        initializeWebSettings();
        initializeCookieSettings();
    }
    
    private void initializeCookieSettings() {
        PropellerSDKCookieManager.setAcceptThirdPartyCookies(this, false);
    }
    
    /**
     * setWebContentsDebuggingEnabled is a static KitKat API and applies to all WebViews in the
     * process, not only this one.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initializePost19() {
        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.WEBVIEW_REMOTE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
    
    /**
     * Groups of settings run only on the API levels that their if-tests allow. Cache mode is
     * LOAD_NO_CACHE from Lollipop on and LOAD_DEFAULT before. Mixed content is blocked from
     * Lollipop on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebSettings() {
        WebSettings settings;
        
        settings = getSettings();
        
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(false);
        
        if   (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        else                                                          settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) initializeWebSettingsPre18(settings);
        
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) initializeWebSettingsPre19(settings);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) initializeWebSettings21(settings);
           
        // Wide viewport support is on while overview mode is off, so pages are not zoomed out to
        // fit the screen. Zoom and its controls are disabled.
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initializeWebSettings21(WebSettings settings) {
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }
    
    private void initializeWebSettingsPre18(WebSettings settings) {
        settings.setSavePassword(false);
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    }
    
    private void initializeWebSettingsPre19(WebSettings settings) {
        // The database path points to the app's private "database" directory, which getDir creates
        // if it is absent.
        settings.setDatabasePath(getContext().getDir("database", Context.MODE_PRIVATE).getPath());
    }
    
    /**
     * Order: stop loading, detach from any parent, then destroy(). The view must not be used after
     * this call.
     */
    public void cleanUp() {
        ViewGroup parent;
        
        stopLoading();
        
        parent = (ViewGroup) getParent();
        
        if (parent != null) parent.removeView(this);
        
        destroy();   	    
    }
    
    /**
     * Takes effect from the next touch event.
     */
    public void enableMultiTouch(boolean enable) {
        synchronized (mThreadSyncLock) {mMultiTouchDisabled = !enable;}
    }
    
    public void free() {
        // Passing true also deletes the cached files on disk, not only the in-memory cache.
        clearCache(true);
        freeMemory();
    }
    
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // With multi-touch disabled, only the first pointer's events are passed on.
        synchronized (mThreadSyncLock) {
            boolean primary = false;
            
            if (mMultiTouchDisabled) {
                // The event counts as primary when the pointer that caused it has id 0, the first
                // finger down.
                primary = event.getPointerId(event.getActionIndex()) == 0;
                
                if (event.getPointerCount() == 1) {
                    if (primary) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) mMultiTouchGestureCanceled = false;
                    }
                    else if (mMultiTouchGestureCanceled) return true;
                }
                else {
                    // Example: finger A goes down with id 0, and its DOWN clears the cancel flag.
                    // Finger B goes down with id 1; this event has two pointers and is not
                    // primary, so it is swallowed. When A lifts, its POINTER_UP is rewritten as UP
                    // and the gesture is marked cancelled. B's later single-pointer moves are then
                    // swallowed until a new primary DOWN.
                    if (!primary) return true;
                    
                    if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                        event.setAction(MotionEvent.ACTION_UP);
                        
                        mMultiTouchGestureCanceled = true;
                    }
                }
            }
        }
        
        // getAction() returns the full action code, so only plain DOWN and MOVE match here. A
        // single-finger DOWN requests focus when the view lacks it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!hasFocus() && (event.getPointerCount() == 1)) requestFocus();
                
        		break;
            case MotionEvent.ACTION_MOVE:
                // On API level 10 only, move events are consumed here and never reach WebView.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) return true;
                
                break;
        }
        
        return super.onTouchEvent(event);
    }
}
