/*
 * Runs the app under Robolectric at xxhdpi and rebuilds a resumed context around a newly launched
 * MainActivity before each test. Each test reaches YHModule or the YHWebView manager through
 * Example's bridge helpers. Instead of a real promise, each call gets an Answer, and the test then
 * checks the method name and arguments that settled it. screenShot checks the output folder, the
 * cleanup of earlier shots, and the image size. linkUtil checks which settings intents are
 * started. qrcode decodes images generated on the fly. yhWebView checks the settings applied to
 * the created view.
 */
package com.norverix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norverix.Example.Answer;
import com.norverix.YHModule.YHModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

/** Each feature of the app, reached through its own packages as the bridge reaches them (density 3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class AppTest {
    private MainActivity activity;
    private ReactApplicationContext context;

    /**
     * onHostResume, called in Example.context, makes the activity the context's current activity,
     * and linkUtil needs that; compare the unresumed case in linkUtil below.
     */
    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = Example.context(activity);
    }

    /**
     * Example.bridge asks the packages for their modules again, so each call here gets a new
     * YHModule.
     */
    private static YHModule module(ReactApplicationContext context) throws Exception {
        return Example.named(Example.bridge(context), YHModule.class, "YHModule");
    }

    /**
     * The Answer is read as soon as this returns, so the assertions depend on screenShot settling
     * the promise before it returns.
     */
    private static Answer shot(ReactApplicationContext context, JavaOnlyMap options) throws Exception {
        Answer answer = new Answer();
        module(context).screenShot(0, options, answer.promise);
        return answer;
    }

    /**
     * labelNode is a view tag. In the labelled case below, tag 7 resolves to a 300-pixel-wide
     * view.
     */
    private static JavaOnlyMap options(int labelNode) {
        return JavaOnlyMap.of("format", "jpg", "labelNode", labelNode, "title", "Title", "quality", 0.9);
    }

    @Test
    public void screenShot() throws Exception {
        View decor = activity.getWindow().getDecorView();
        Answer first = shot(context, options(0));
        Thread.sleep(5);
        Answer second = shot(context, options(0));
        assertEquals("resolve", second.method);
        File file = new File((String) second.args[0]);
        assertEquals("/sdcard/yh/yh-cache", file.getParent());
        // Each shot gets a new path. The next check shows the earlier file is gone, so only this
        // file is left in yh-cache.
        assertFalse(file.getPath().equals(first.args[0]));
        assertArrayEquals(new File[]{file}, file.getParentFile().listFiles());
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        // At density 3, the width grows by (66 + 66) × 3 = 396 px and the height by (63 + 60) × 3
        // = 369 px, on top of the decor view's own size.
        assertEquals(decor.getWidth() + (66 + 66) * 3, image.getWidth());
        assertEquals(decor.getHeight() + (63 + 60) * 3, image.getHeight());

        // With no quality key, the promise is rejected with the code E_UNABLE_TO_SNAPSHOT; the
        // message is not checked.
        Answer noQuality = shot(context, JavaOnlyMap.of("format", "jpg", "labelNode", 0, "title", "Title"));
        assertEquals("reject E_UNABLE_TO_SNAPSHOT", noQuality.method + " " + noQuality.args[0]);

        // The view is laid out by hand, so it is 300×200 without being attached to any window.
        View label = new View(activity);
        label.layout(0, 0, 300, 200);
        // A one-element array lets the anonymous context return a UIManager that is built after
        // the context, because the UIManager's constructor needs that context.
        UIManagerModule[] uiManager = new UIManagerModule[1];
        ReactApplicationContext host = new ReactApplicationContext(activity) {
            @Override
            public <T extends NativeModule> T getNativeModule(Class<T> type) {
                return type.cast(uiManager[0]);
            }
        };
        host.onHostResume(activity);
        // Every tag except 7 resolves to no view.
        uiManager[0] = new UIManagerModule(host, new ArrayList<ViewManager>(), 0) {
            @Override
            public View resolveView(int tag) {
                return tag == 7 ? label : null;
            }
        };
        Answer labelled = shot(host, options(7));
        // Worked example: the extra width is (66 + 47) × 3 = 339 px plus the label's 300 px, so
        // 639 px in total, against 396 px without a label.
        assertEquals(decor.getWidth() + (66 + 47) * 3 + 300,
            BitmapFactory.decodeFile((String) labelled.args[0]).getWidth());
    }

    @Test
    public void linkUtil() throws Exception {
        // An empty or null key opens the general settings screen, while any other key is used
        // unchanged as the intent action.
        String[][] keyAndAction = {{"", "android.settings.SETTINGS"}, {null, "android.settings.SETTINGS"},
            {"android.settings.WIFI_SETTINGS", "android.settings.WIFI_SETTINGS"}};
        for (String[] pair : keyAndAction) {
            Answer answer = new Answer();
            module(context).linkUtil(pair[0], answer.promise);
            assertEquals("resolve true", answer.toString());
            // getNextStartedActivity also removes the intent it returns, so each pass of the loop
            // sees only its own intent.
            assertEquals(pair[1], shadowOf(activity).getNextStartedActivity().getAction());
        }
        Answer noActivity = new Answer();
        // This context was never resumed, so it has no current activity and linkUtil rejects with
        // code "error".
        module(new ReactApplicationContext(activity)).linkUtil("", noActivity.promise);
        assertEquals("reject error currentActivity is null", noActivity.toString());
    }

    @Test
    public void qrcode() throws Exception {
        Answer code = new Answer(), missing = new Answer(), blank = new Answer();
        // Known text is encoded into a 400-pixel QR matrix and saved as a PNG, and the promise
        // must resolve with that same text.
        module(context).qrcode(Example.image(
            new QRCodeWriter().encode("YH qrcode", BarcodeFormat.QR_CODE, 400, 400)).getPath(), code.promise);
        assertEquals("resolve YH qrcode", code.toString());
        module(context).qrcode("/no/such/image.png", missing.promise);
        assertEquals("reject error cannot load image1", missing.toString());
        // A new BitMatrix has no bits set, so this image is all white and holds no code; only the
        // reject code is checked.
        module(context).qrcode(Example.image(new BitMatrix(400)).getPath(), blank.promise);
        assertEquals("reject error", blank.method + " " + blank.args[0]);
    }

    @Test
    public void yhWebView() throws Exception {
        // The view is built by the YHWebView manager that the app's packages register, with the
        // URL nested under source.uri.
        WebView web = Example.webView(context,
            Example.named(Example.bridge(context), ViewManager.class, "YHWebView"), "https://example.com/page");
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
        assertFalse(web.getSettings().getSavePassword());
        assertEquals(View.LAYER_TYPE_HARDWARE, web.getLayerType());
        // getUrl returns the source URI, which shows the source prop was applied when the view was
        // created.
        assertEquals("https://example.com/page", web.getUrl());
    }
}
