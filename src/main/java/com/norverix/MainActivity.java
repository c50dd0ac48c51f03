package com.norverix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.facebook.react.ReactActivity;
import com.norverix.YHModule.YHModule;

public class MainActivity extends ReactActivity {
    /**
     * Draws the window's decor view into a bitmap of its size and hands it to the module.
     */
    public void startCapture(YHModule module) {
        View view = getWindow().getDecorView();
        // Before the first layout the decor view is 0 by 0, and createBitmap throws on a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        module.generateImage(bitmap);
    }
}
