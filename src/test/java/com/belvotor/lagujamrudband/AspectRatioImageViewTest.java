/*
 * Checks under Robolectric how AspectRatioImageView sizes itself from its 2:1 image and from the
 * ratio-view attributes. Each test builds views with the view helper and calls measure directly
 * with hand-made specs. It then compares the measured size with numbers worked out from the image
 * ratio.
 */
package com.belvotor.lagujamrudband;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * One activity that is never started serves as the context for the views that need no window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view inflated from these attributes, showing a 200x100 image. */
    private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio) {
        org.robolectric.android.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.ratioViewId, "@id/music_controls")
                    .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet set = attributes.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        // A 200x100 bitmap makes the image twice as wide as it is tall, and every expected size
        // below follows from that.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int spec(int size, int mode) {
        return View.MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void eachFlagMeasuresToTheImageRatio() {
        AspectRatioImageView width = view("width", null, null);
        // With adjust set to width, the exact width 400 is kept and the height follows as 400 / 2
        // = 200.
        width.measure(spec(400, View.MeasureSpec.EXACTLY), spec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(400, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", null, null);
        // With adjust set to height, the exact 300 is kept and the width becomes 300 * 2 = 600,
        // within the 1000 allowance.
        height.measure(spec(1000, View.MeasureSpec.AT_MOST), spec(300, View.MeasureSpec.EXACTLY));
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());

        AspectRatioImageView both = view("width|height", null, null);
        // With both flags in a 400 by 400 box, a width of 400 leaves a height of 200 that fits, so
        // the result is 400 by 200.
        both.measure(spec(400, View.MeasureSpec.AT_MOST), spec(400, View.MeasureSpec.AT_MOST));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void theRatioViewLimitsItToAFractionOfThatAncestor() {
        LinearLayout ancestor = new LinearLayout(activity);
        // The ancestor carries the music_controls id that the ratio view attribute points at, two
        // levels above the image view.
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
        LinearLayout parent = new LinearLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = view("width|height", "0.5", "0.3");
        parent.addView(view);

        // From the ancestor's 600 by 400 size, 0.5 of the width is 300 and 0.3 of the height is
        // 120; the height bound is tighter, so the width follows as 120 * 2 = 240.
        view.measure(spec(600, View.MeasureSpec.AT_MOST), spec(400, View.MeasureSpec.AT_MOST));
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void anUnboundedAxisOrAnAbsentRatioViewLeavesTheOtherAxisToDecide() {
        AspectRatioImageView scrolled = view("width|height", null, null);
        // An UNSPECIFIED height bounds nothing, so the exact width 400 decides and the height is
        // 400 / 2 = 200.
        scrolled.measure(spec(400, View.MeasureSpec.EXACTLY), spec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, scrolled.getMeasuredWidth());
        assertEquals(200, scrolled.getMeasuredHeight());

        // A set-up activity shows the view in a window whose hierarchy has no music_controls view,
        // so the ratios have nothing to act on and the 400 by 400 box gives 400 by 200.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(shown);
        AspectRatioImageView view = view("width|height", "0.5", "0.3");
        parent.addView(view);
        shown.setContentView(parent);
        view.measure(spec(400, View.MeasureSpec.AT_MOST), spec(400, View.MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
