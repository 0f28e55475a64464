/*
 * A LinearLayout that, on its first draw, reads the largest bitmap width and height a
 * hardware-accelerated canvas accepts and stores them in MaxTextureSize's static fields for other
 * code to use. Each constructor calls setWillNotDraw(false) so onDraw runs at all, and onDraw
 * turns drawing off again afterwards.
 */
package com.callelor.music;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // record the hardware canvas bitmap limits on the first draw only
        if (Build.VERSION.SDK_INT >= 14) {
            // A software canvas leaves the stored sizes untouched.
            if (canvas.isHardwareAccelerated()) {
                MaxTextureSize.width = canvas.getMaximumBitmapWidth();
                MaxTextureSize.height = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing is turned off even when nothing was recorded, so a software first draw leaves
        // MaxTextureSize unset for good.
        setWillNotDraw(true);
    }

}
