/*
 * Measures AspectRatioImageView instances built from attribute sets. Each holds a GradientDrawable
 * of fixed size and has 10 px padding on every side, so every expected size includes 20 px per
 * axis. Sizes are compared as one WxH string, so a failure shows both dimensions. The first test
 * covers the width, height, both and no-driver cases under exact specs. The second puts the view
 * two levels below an ancestor whose id matches parentViewId, checks the ratio cap taken from that
 * ancestor's layout params, and then checks the case where the ancestor has no fixed size.
 */
package com.almedor.mboso_tamu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView sizes itself from its XML attributes, as its comments' examples say. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void widthHeightAndBothDriven() {
        // Max width 300 (320 less padding) and a 600x400 drawable: 200 high plus padding.
        AspectRatioImageView width = view(600, 400, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectDriver, "width"));
        // Scale 300/600 = 0.5 turns 400 into 200; the exact 1000 height spec is not kept, so the
        // view reports 220.
        assertSize(width, 320, 220, exactly(320), exactly(1000));
        // The mirror case: width from max height 200.
        AspectRatioImageView height = view(600, 400, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectDriver, "height"));
        // Scale 200/400 = 0.5 turns 600 into 300, plus padding 320; the exact 1000 width spec is
        // not kept.
        assertSize(height, 320, 220, exactly(1000), exactly(220));
        // A 200x100 drawable in 400x400 (plus padding) scales by 2 to fit both.
        AspectRatioImageView both = view(200, 100, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectDriver, "width|height"));
        // The scale is the smaller of 400/200 = 2 and 400/100 = 4, so 2: 400x200 plus padding
        // gives 420x220.
        assertSize(both, 420, 220, exactly(420), exactly(420));
        // No driver: plain ImageView measuring.
        assertSize(view(200, 100, Robolectric.buildAttributeSet()), 420, 420, exactly(420), exactly(420));
    }

    @Test
    public void cappedByRatioOfLimitingAncestor() {
        // Height cap 1000 * 0.75 - 20 = 730 would allow a scale of 7.3, so the width ratio is the
        // one that binds here.
        AspectRatioImageView view = view(200, 100, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectDriver, "width|height")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.75"));
        // The limiting ancestor is two levels up and 1000x1000 by its layout params.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so the cap can only come from these layout-param sizes.
        ancestor.setLayoutParams(new LayoutParams(1000, 1000));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        middle.addView(view);
        // Width cap 1000 * 0.5 - 20 = 480 beats the spec's 980; scale 2.4 gives 480x240 plus padding.
        assertSize(view, 500, 260, exactly(1000), exactly(1000));

        // A matching ancestor with no fixed size and no measure yet gives no cap.
        ancestor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Uncapped, 980/200 = 4.9 beats 980/100 = 9.8, so 980x490 plus padding gives 1000x510.
        assertSize(view, 1000, 510, exactly(1000), exactly(1000));
    }

    private AspectRatioImageView view(int drawableWidth, int drawableHeight, AttributeSetBuilder attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        // Without setSize a GradientDrawable has no intrinsic size; these numbers are what the
        // view scales.
        drawable.setSize(drawableWidth, drawableHeight);
        view.setImageDrawable(drawable);
        // Set after the drawable; every expected size includes these 20 px per axis.
        view.setPadding(10, 10, 10, 10);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static void assertSize(AspectRatioImageView view, int width, int height, int widthSpec, int heightSpec) {
        // Measures again on each call, so one view can be checked under new specs or after its
        // ancestor changes.
        view.measure(widthSpec, heightSpec);
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
