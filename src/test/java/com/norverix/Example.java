/*
 * Drives each YHModule method and the YHWebView manager and prints each result; the qr, url and
 * title system properties replace the defaults. Its helpers are shared with AppTest. Answer
 * records how a promise was settled. bridge gathers the app packages' modules and managers through
 * the host's protected getPackages, and named then picks one out by its bridge name. context
 * returns a resumed context, webView creates a view from a source prop, and image writes a matrix
 * out as a PNG.
 */
package com.norverix;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norverix.YHModule.YHModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The example: launches the app and plays React Native's bridge for each method of YHModule and for YHWebView.
 * mvn -B test -Dtest=Example [-Dqr=PATH] [-Durl=URL] [-Dtitle=TITLE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class Example {
    /** A Promise as the bridge hands it in, keeping the method and arguments it was settled with. */
    static class Answer {
        /**
         * Both fields stay null until the promise is settled, and a later settle overwrites them.
         */
        String method;
        Object[] args;
        /**
         * The dynamic proxy answers every Promise method, so the name and arguments of whichever
         * resolve or reject overload the module calls are kept, and null is returned as void
         * requires.
         */
        final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
            new Class<?>[]{Promise.class}, (proxy, m, a) -> {
                method = m.getName();
                args = a;
                return null;
            });

        @Override
        public String toString() {
            // Gives "method arg0" or "method arg0 arg1", for example "reject error currentActivity
            // is null". A third argument is left out, and calling this before the promise is
            // settled throws, because args is null.
            return method + " " + args[0] + (args.length > 1 ? " " + args[1] : "");
        }
    }

    /** The modules and view managers of the app's own packages, as the bridge takes them. */
    @SuppressWarnings("unchecked")
    static List<Object> bridge(ReactApplicationContext context) throws Exception {
        // The cast works only when the context's application is MainApplication.
        ReactNativeHost host = ((MainApplication) context.getApplicationContext()).getReactNativeHost();
        // getPackages is protected, so it is reached by reflection; invoke on the abstract
        // declaration runs the app's override.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<Object> parts = new ArrayList<>();
        // YHModulePackage builds a new YHModule on every call, so each call to bridge gives a new
        // module.
        for (ReactPackage p : (List<ReactPackage>) getPackages.invoke(host)) {
            if (!(p instanceof TurboReactPackage)) { // React Native's own, loaded lazily by name
                parts.addAll(p.createNativeModules(context));
                parts.addAll(p.createViewManagers(context));
            }
        }
        return parts;
    }

    /**
     * Returns the first part that matches both the type and the bridge name. For any type other
     * than ViewManager the part is cast to NativeModule, so type must be one of these two; a miss
     * fails the test with an AssertionError.
     */
    static <T> T named(List<Object> parts, Class<T> type, String name) {
        for (Object part : parts) {
            if (type.isInstance(part) && name.equals(type == ViewManager.class
                    ? ((ViewManager) part).getName() : ((NativeModule) part).getName())) {
                return type.cast(part);
            }
        }
        throw new AssertionError(name + " is not registered");
    }

    static ReactApplicationContext context(MainActivity activity) {
        ReactApplicationContext context = new ReactApplicationContext(activity);
        // Resuming the host makes the activity the current activity. Without it,
        // getCurrentActivity gives null, as the linkUtil rejection case in AppTest shows.
        context.onHostResume(activity);
        return context;
    }

    static WebView webView(ReactApplicationContext context, ViewManager manager, String url) {
        // Tag 1 and a themed context on the current activity are used, with the URL nested as
        // source.uri, the shape setSource reads; the two nulls fill createView's state-wrapper and
        // JS-responder parameters.
        return (WebView) manager.createView(1, new ThemedReactContext(context, context.getCurrentActivity()),
            new ReactStylesDiffMap(JavaOnlyMap.of("source", JavaOnlyMap.of("uri", url))), null, null);
    }

    /** A black-on-white PNG of the matrix, in a new file. */
    static File image(BitMatrix matrix) throws Exception {
        // Only the width is read, so the matrix must be square. QRCodeWriter's 400×400 output and
        // new BitMatrix(400) both are.
        int size = matrix.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the module reads back exactly
            // the pixels that were set.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void run() throws Exception {
        // setup takes the activity through create, start, resume and visible, so its decor view
        // has a size before anything is captured.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext context = context(activity);
        List<Object> parts = bridge(context);
        YHModule module = named(parts, YHModule.class, "YHModule");

        Answer link = new Answer();
        module.linkUtil("", link.promise);
        System.out.println("linkUtil(\"\"): " + link);

        String qr = System.getProperty("qr");
        Answer code = new Answer();
        // When -Dqr is unset, a newly encoded QR image is decoded instead, so the run needs no
        // input file.
        module.qrcode(qr != null ? qr : image(new QRCodeWriter().encode("Hello from YHModule", BarcodeFormat.QR_CODE, 400, 400)).getPath(), code.promise);
        System.out.println("qrcode: " + code);

        WebView web = webView(context, named(parts, ViewManager.class, "YHWebView"),
            System.getProperty("url", "https://example.com/"));
        // setContentView places the web view inside the decor view, which
        // MainActivity.startCapture draws.
        activity.setContentView(web);
        System.out.println("YHWebView: url " + web.getUrl() + ", mixed content mode "
            + web.getSettings().getMixedContentMode() + ", layer type " + web.getLayerType());

        Answer shot = new Answer();
        // These are the same options AppTest uses, except that the title comes from -Dtitle;
        // leaving out quality makes the shot reject.
        module.screenShot(0, JavaOnlyMap.of("format", "jpg", "labelNode", 0,
            "title", System.getProperty("title", "YHModule screenShot"), "quality", 0.9), shot.promise);
        System.out.println("screenShot: " + shot);
    }
}
