/*
 * Registers a React Native web view under the name YHWebView. It reuses RNCWebViewManager but
 * tunes each WebView when its event emitters are added: a hardware layer, mixed-content
 * compatibility mode from API 21, and no password saving.
 */
package com.norverix.YHWebview;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.reactnativecommunity.webview.RNCWebViewManager;

public class YHWebViewManager extends RNCWebViewManager {
    /**
     * Static, so all instances share the context from the most recently built manager.
     */
    private static ReactApplicationContext reactContext;

    public YHWebViewManager(ReactApplicationContext reactContext) {
        super();
        YHWebViewManager.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "YHWebView";
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {

        // 设置 硬件加速
        view.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
        super.addEventEmitters(reactContext, view);
        // Permit Mixed modes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        view.getSettings().setSavePassword(false);
    }
}
