/*
 * Gives JavaScript three promise-based methods under the name YHModule: framing a screen capture
 * into a file, opening a system screen by intent action, and reading a QR code from an image file.
 * A capture takes two steps. screenShot stores the options, promise and target file in fields and
 * asks MainActivity to start capturing. generateImage later feeds the resulting bitmap and those
 * stored fields to SnapshotComposer, which settles the promise. Since the fields hold one request,
 * a second screenShot before generateImage replaces the first.
 */
package com.norverix.YHModule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norverix.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class YHModule extends ReactContextBaseJavaModule {
    public static final String TAG = "YHModule";
    private final ReactApplicationContext reactContext;

    public YHModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "YHModule";
    }

    @ReactMethod
    public void screenShot(final int tag, final ReadableMap readableMap, Promise promise) throws IOException {// 接受参数
        Log.e(TAG, readableMap.toString());
        options = readableMap;
        this.promise = promise;
        // 生成文件
        file = getCacheFile(readableMap.getString("format"));

        try {
            // 获取当前Activity
            Activity currentActivity = getCurrentActivity();
            // Only MainActivity can take the capture; any other activity, or none, rejects at
            // once, and the tag appears only in the error text.
            if (currentActivity instanceof MainActivity) {
                ((MainActivity) currentActivity).startCapture(this);
            } else {
                promise.reject(SnapshotComposer.ERROR_UNABLE_TO_SNAPSHOT, "Failed to snapshot view tag " + tag);
            }
        } catch (Exception e) {
            promise.reject(SnapshotComposer.ERROR_UNABLE_TO_SNAPSHOT, "Failed to snapshot view tag " + tag);
        }
    }

    /**
     * Absolute path on external storage; each getCacheFile call empties this directory, so only
     * the newest capture file stays.
     */
    private static final String TEMP_FILE_PREFIX = "/sdcard/yh/yh-cache";
    private ReadableMap options;
    private Promise promise;
    private File file;

    public void generateImage(Bitmap capture) {
        // Uses the fields stored by the latest screenShot; SnapshotComposer resolves or rejects
        // the promise.
        new SnapshotComposer(capture, options, file, reactContext, promise).saveImage();
    }

    public File getCacheFile(String ext) throws IOException {
        File cacheDir = new File(TEMP_FILE_PREFIX);
        // 清空文件目录，不存在则创建目录
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            File[] files = cacheDir.listFiles();
            // listFiles returns null when the directory cannot be read: nothing is cleared then.
            for (int i = 0; files != null && i < files.length; i++) {
                // Removes plain files; a nested directory that is not empty stays, because
                // File.delete removes only empty directories.
                files[i].delete();
            }
        } else {
            cacheDir.mkdirs();
        }
        // The name is the current epoch milliseconds plus the caller's extension, such as
        // 1234.png; the extension does not change the JPEG encoding used when writing.
        String name = System.currentTimeMillis() + "." + ext;
        File file = new File(TEMP_FILE_PREFIX + "/" + name);
        // 确认文件合理
        if (file.exists()) {
            file.delete();
        }
        try {
            // A failed create is only printed and the File is still returned, so the later
            // FileOutputStream open decides whether writing works.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    @ReactMethod
    public void linkUtil(String key, Promise promise) {
        // key 即 Intent 的 action，为空时打开系统设置
        String action = key;
        if (key == null || key.length() == 0) {
            action = Settings.ACTION_SETTINGS;
        }

        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("error", "currentActivity is null");
            return;
        }

        try {
            // Started from an Activity, so no new-task flag is needed; an action that no app
            // handles throws ActivityNotFoundException and rejects with its message.
            currentActivity.startActivity(new Intent(action));
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("error", e.getMessage());
        }
    }

    @ReactMethod
    public void qrcode(String path, Promise promise) {
        Log.e(TAG, path);

        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        //设置UTF-8， 防止中文乱码
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // No decode has filled these options yet, so outHeight is 0 and scale computes to 0. The
        // fallback then sets inSampleSize to 2, loading the image at half its width and height.
        int scale = (int) (options.outHeight / (float) 200);
        if (scale <= 0) {
            scale = 2;
        }
        options.inSampleSize = scale;
        // decodeFile returns null for a file that is missing or cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            promise.reject("error", "cannot load image1");
            return;
        }

        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] data = new int[w * h];
        try {
            // Copies ARGB pixels row by row with stride w; RGBLuminanceSource turns them into
            // greyscale, and HybridBinarizer thresholds that for the reader.
            bitmap.getPixels(data, 0, w, 0, 0, w, h);
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), data);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            QRCodeReader reader = new QRCodeReader();
            // decode throws when it finds no QR code, for example NotFoundException, so such
            // failures go to the catch; result.toString gives the decoded text.
            Result result = reader.decode(binaryBitmap, hints);
            if (result == null) {
                promise.reject("error", "cannot load image2");
                return;
            }
            promise.resolve(result.toString());
        } catch (Exception e) {
            promise.reject("error", e);
        }
    }
}
