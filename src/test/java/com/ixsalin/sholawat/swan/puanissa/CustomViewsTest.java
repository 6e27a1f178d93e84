/*
 * Checks three custom views built from attribute sets: how AspectRatioImageView sizes itself
 * against its drawable inside an exact box, how TintableImageView's colour filter follows a colour
 * state list as the view's enabled state changes, and how SlidingPanel's fade animation takes its
 * duration and hides the panel.
 */
package com.ixsalin.sholawat.swan.puanissa;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A 200x100 drawable measured in an exact 300x300 box; the ancestor, when given, is 400x400. */
    private String measure(String fixed, String ratio) {
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixed, fixed)
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, ratio)
                .addAttribute(R.attr.heightRatio, ratio)
                .build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        // The ancestor's id matches the parentId attribute, and its 400x400 size is the only
        // measure in the test besides the box and the drawable.
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);
        int box = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(box, box);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawable() {
        // Drawable 200x100 is 2:1. With width fixed, the width stays 300 and the height is 300 *
        // 100 / 200 = 150. With height fixed, the height is 300 and the width is 600. With both
        // fixed, the width wins. At ratio 0.5, 200x100 is half the 400-wide ancestor at 2:1.
        assertEquals("300x150", measure("width", "1.0"));
        assertEquals("600x300", measure("height", "1.0"));
        assertEquals("300x150", measure("width|height", "1.0"));
        assertEquals("200x100", measure("width|height", "0.5"));
    }

    @Test
    public void tintableImageViewTintsFromAColourStateList() {
        TintableImageView view = new TintableImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build());
        int enabled = app.getColor(R.color.primary_text_default_material_light);
        // Enabled, the filter is SRC_IN with the state list's enabled colour; once disabled, it
        // changes to the disabled colour.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        int disabled = app.getColor(R.color.primary_text_disabled_material_light);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /** The fade takes the panel's duration and hides the panel when it ends. */
    @Test
    public void slidingPanelFadesForItsDurationThenHides() {
        SlidingPanel panel = new SlidingPanel(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        // fadeAnimation is private, so it is read by reflection.
        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        assertEquals(500, fade.getDuration());
        // Still visible at the fade's first frame; by 500 ms, its full duration, the end has
        // hidden the panel.
        fade.getTransformation(0, new Transformation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(500, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
    }
}
