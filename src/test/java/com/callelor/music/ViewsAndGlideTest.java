/*
 * Checks the custom views and the Glide setup outside any screen. AspectRatioImageView is built
 * from a synthetic attribute set holding a 200×100 bitmap, so its ratio is 2:1, then measured
 * inside FrameLayouts with exact sizes. A second test reads Glide's private decode format by
 * reflection. A third draws MaxTextureSizeLinearLayout onto a canvas that claims hardware
 * acceleration and fixed bitmap limits, then checks the static limits it recorded.
 */
package com.callelor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The views and the Glide module that join the build without the screens. */
@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView imageView(String fit, String widthRatio, int ancestorId) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFit, fit);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio);
            builder.addAttribute(R.attr.relativeTo, "@id/" + context.getResources().getResourceEntryName(ancestorId));
        }
        AspectRatioImageView view = new AspectRatioImageView(context, builder.build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * The wrapper gets the given id and is measured with EXACTLY specs, so the child sees a fixed
     * width and height.
     */
    private static void measureIn(View child, int id, int width, int height) {
        FrameLayout box = new FrameLayout(child.getContext());
        box.setId(id);
        box.addView(child);
        box.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void aspectRatioImageViewSizesItselfByItsRatioFlags() {
        // With both flags in a 300×300 box, width 300 gives a height of 300·100/200 = 150.
        AspectRatioImageView both = imageView("width|height", null, 0);
        measureIn(both, 1, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView width = imageView("width", null, 0);
        // Fitting by width ignores the 500 height, so the height is again 150.
        measureIn(width, 1, 300, 500);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = imageView("height", null, 0);
        // Fitting by height, 100 tall gives 100·2 = 200 wide inside the 500 width.
        measureIn(height, 1, 500, 100);
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewCapsAtAFractionOfTheNamedAncestor() {
        // Walks up through a parent that is not the named ancestor to the one that is.
        AspectRatioImageView view = imageView("width", "0.5", R.id.audio_download_notification);
        FrameLayout middle = new FrameLayout(context);
        middle.addView(view);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.audio_download_notification);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(middle);
        ancestor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Half of the ancestor's 400 width caps the view at 200 wide, and the 2:1 ratio then gives
        // 100 tall. The middle FrameLayout has no id, so the lookup must pass over it.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void glideAppliesTheConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(context);
        // Reflection depends on Glide's private field keeping the name decodeFormat.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOnItsFirstHardwareDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        layout.layout(0, 0, 10, 10);
        assertFalse(layout.willNotDraw());
        // The overridden canvas reports hardware acceleration and limits of 4096×2048, and the
        // layout copies those into MaxTextureSize's static fields.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, MaxTextureSize.width);
        assertEquals(2048, MaxTextureSize.height);
        // After recording the limits, the layout sets willNotDraw, so later draws are skipped.
        assertTrue(layout.willNotDraw());
    }
}
