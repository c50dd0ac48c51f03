/*
 * Builds a framed JPEG from a screen capture. The captured bitmap is drawn onto a larger canvas
 * filled with the background colour, with a title above it and the current time below it. When a
 * React view tag is given, that view is also rendered to the right of the capture. saveImage is
 * the single entry: it resolves the optional view, opens the output file and calls captureView.
 * captureView sets the margins first, then draws the header, capture, footer and label in that
 * order. All lengths are kept in dp and turned into pixels by getRealSize, using the density read
 * in the constructor.
 */
package com.norverix.YHModule;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Snapshot utility class allow to screenshot a View.
 */
public class SnapshotComposer {
    /**
     * Error code also used by YHModule, which rejects with it when no capture can be started.
     */
    static final String ERROR_UNABLE_TO_SNAPSHOT = "E_UNABLE_TO_SNAPSHOT";
    static final int BACKGROUNDCOLOR = 0xFFF0F2F1;
    static final int FONTCOLOR = 0xFF313131;


    /**
     * Frame sizes in dp, set by calculateMargin before each drawing pass; titleMarginTop is the
     * gap above the title text.
     */
    private float marginTop;
    private float marginLeft;
    private float marginRight;
    private float marginBottom;
    private float titleMarginTop;

    private Promise promise;
    private Bitmap.CompressFormat format;
    private double quality;
    /**
     * React view tag of the optional detail view drawn beside the capture; 0 means none.
     */
    private int labelNode;
    private File output;
    /**
     * Display density and width in pixels, read once in the constructor; screenWidth caps the
     * width of the title.
     */
    private float density;
    private int screenWidth;
    private Bitmap screenBitmap;
    private String title;
    private ReactApplicationContext reactContext;

    public SnapshotComposer(Bitmap img, ReadableMap option, File output, ReactApplicationContext reactContext, Promise promise) {
        this.reactContext = reactContext;
        this.screenBitmap = img;
        // Reads labelNode, title and quality from the JS options; quality is a fraction that is
        // multiplied by 100 at compression, so 0.5 becomes 50.
        this.labelNode = option.getInt("labelNode");
        /*
         * save image as JPEG
         */
        format = Bitmap.CompressFormat.JPEG;
        this.title = option.getString("title");
        this.quality = option.getDouble("quality");

        this.output = output;
        this.promise = promise;

        DisplayMetrics displayMetrics = reactContext.getResources().getDisplayMetrics();
        density = displayMetrics.density;
        //屏幕宽度（像素）
        screenWidth = displayMetrics.widthPixels;
    }

    public void saveImage() {
        // 得到标签节点
        View labelView = null;
        // Tag 0 skips the lookup, so captureView draws no label and uses the margins for the
        // no-label layout.
        if (labelNode != 0) {
            labelView = reactContext.getNativeModule(UIManagerModule.class).resolveView(labelNode);
        }

        OutputStream os = null;
        try {
            // Opening the stream creates or truncates the output file; any failure from here
            // through drawing lands in the catch and rejects the promise.
            os = new FileOutputStream(output);
            captureView(labelView, os);
            promise.resolve(output.toString());

        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(ERROR_UNABLE_TO_SNAPSHOT, "Failed to capture view snapshot");
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据实体获得多少像素
     */
    private int getRealSize(float length) {
        // Converts dp to pixels, truncating toward zero: with density 2.75, 26 dp gives 71.5,
        // which becomes 71.
        return (int) (density * length);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void captureView(View labelView, OutputStream os) {
        // 计算边框长度
        calculateMargin(labelView);

        // Depends on the margins set just above. Example without a label at density 2 and a
        // 1080x1920 capture: width is 1080 + 132 + 132 = 1344 and height is 1920 + 126 + 120 =
        // 2166.
        int viewWidth = screenBitmap.getWidth() + getRealSize(marginLeft) + getRealSize(marginRight);
        int viewHeight = screenBitmap.getHeight() + getRealSize(marginTop) + getRealSize(marginBottom);

        if (labelView != null) {
            // Only the label's width widens the canvas. With a label, marginRight becomes the gap
            // between the capture and the label, and the label ends at the canvas's right edge.
            viewWidth += labelView.getWidth();
        }

        if (viewWidth <= 0 || viewHeight <= 0) {
            throw new RuntimeException("Impossible to snapshot the view: view is invalid");
        }

        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        // 背景色
        c.drawColor(BACKGROUNDCOLOR);
        // 绘制标题栏
        int headerHeight = drawHeader(screenBitmap, c, this.title);

        // 绘制界面
        c.drawBitmap(screenBitmap, getRealSize(marginLeft), getRealSize(marginTop) + headerHeight, new Paint());

        // 绘制底部时间
        drawFooter(screenBitmap, c, headerHeight);

        // 详情
        if (labelView != null) {
            // Saving the canvas state lets the translation be undone afterwards; labelView.draw
            // paints from its own origin, so the translation decides where the label lands.
            c.save();
            // The label's top lines up with the screen capture's.
            c.translate(getRealSize(marginLeft) + screenBitmap.getWidth() + getRealSize(marginRight), getRealSize(marginTop) + headerHeight);
            labelView.draw(c);
            c.restore();
        }

        if (bitmap == null) {
            throw new RuntimeException("Impossible to snapshot the view");
        }

        // save it to the output stream.
        bitmap.compress(format, (int) (quality * 100), os);
    }

    /**
     * 设置四边默认值
     */
    private void calculateMargin(View labelView) {
        // Values are in dp. With a label the frame gets more room on top and a smaller right gap,
        // and the title moves down from 26 to 45 dp.
        if (labelView != null) {
            marginTop = 83;
            marginLeft = 66;
            marginRight = 47;
            marginBottom = 60;
            titleMarginTop = 45;
        } else {
            marginTop = 63;
            marginLeft = 66;
            marginRight = 66;
            marginBottom = 60;
            titleMarginTop = 26;
        }
    }


    /**
     * 绘制头部
     *
     * @return 标题文字高度
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private int drawHeader(Bitmap screenBitmap, Canvas canvas, String title) {
        // 定义文字的画笔
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(FONTCOLOR);
        textPaint.setTextSize(getRealSize(26));
        // 定义文字边框
        Rect rect = new Rect();
        // Keeps the title within screenWidth pixels, cutting it with an ellipsis at the end; the
        // bounds below are measured on this shortened text.
        CharSequence charSequence = TextUtils.ellipsize(title, textPaint, screenWidth, TextUtils.TruncateAt.END);
        textPaint.getTextBounds(charSequence.toString(), 0, charSequence.length(), rect);
        // 让字居中显示 (图片宽度 - 边距 - 标题宽度) / 2 + 居左 + 20
        int xpos = getRealSize(marginLeft) + (screenBitmap.getWidth() - rect.width() - getRealSize(40)) / 2 + getRealSize(20);
        // The font metrics' top is negative, so subtracting it lowers the baseline until the
        // tallest glyphs start at titleMarginTop. The x position reduces to centring over the
        // capture: at density 2, with a capture 1080 wide and text 400 wide, it is 132 + (1080 -
        // 400 - 80) / 2 + 40 = 472.
        int ypos = getRealSize(titleMarginTop) - textPaint.getFontMetricsInt().top;
        canvas.drawText(charSequence.toString(), xpos, ypos, textPaint);

        // Only the measured text height is returned; the caller shifts the capture and the footer
        // down by this amount.
        return rect.height();
    }

    /**
     * 绘制底部信息
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void drawFooter(Bitmap screenBitmap, Canvas canvas, int headerHeight) {
        // Formats with the device's default locale and time zone.
        String nowTime = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis()));
        // 定义文字的画笔
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(FONTCOLOR);
        textPaint.setTextSize(getRealSize(20));
        // 定义文字边框
        Rect rect = new Rect();
        textPaint.getTextBounds(nowTime, 0, nowTime.length(), rect);
        // 获得Y座标
        int top = getRealSize(marginTop) - textPaint.getFontMetricsInt().top / 2 + headerHeight + screenBitmap.getHeight();
        // Centres the time under the capture, ignoring any label to its right.
        int xpos = getRealSize(marginLeft) + (screenBitmap.getWidth() - rect.width()) / 2;
        // Adds a fixed 44 pixels that are not passed through getRealSize, so this gap does not
        // grow with density.
        int ypos = 20 + top + 4 + 20;

        canvas.drawText(nowTime, xpos, ypos, textPaint);
    }

}
