// Stand-in for react-native-webview's RNCWebViewManager, whose npm source can't compile against Robolectric's android-all: only the members this app calls.
package com.reactnativecommunity.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RNCWebViewManager extends SimpleViewManager<WebView> {
    public RNCWebViewManager() {
    }

    @Override
    public String getName() {
        return "RNCWebView";
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        return new WebView(reactContext);
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
        view.setWebViewClient(new WebViewClient());
    }

    @ReactProp(name = "source")
    public void setSource(WebView view, ReadableMap source) {
        // This stub loads only source.uri, whereas react-native-webview's setSource also handles
        // html sources, headers and POST bodies.
        view.loadUrl(source.getString("uri"));
    }
}
