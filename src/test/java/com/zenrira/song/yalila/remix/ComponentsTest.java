/*
 * Robolectric tests for three app components, all run against one activity that the field
 * initialiser builds for each test instance. The first test adds the preferences fragment to that
 * activity. The second reads the decode format Glide picked up from its configuration. The rest
 * check how AspectRatioImageView sizes itself. In those, view builds the image view from XML
 * attributes over a 100x50 drawable and measure runs one measure pass, so every expected size can
 * be traced from the drawable's 2:1 ratio and the specs passed in.
 */
package com.zenrira.song.yalila.remix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    /**
     * setup() creates, starts and resumes the activity, so fragment transactions and content views
     * can attach to it straight away.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void preferencesFragmentIsShownInAnActivity() {
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow runs the transaction synchronously, so isAdded and getView can be checked at
        // once without idling the main looper.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getView());
    }

    @Test
    public void glideReadsTheModuleAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(activity);
        // The value comes from a private field through reflection, so this test depends on that
        // field keeping the name decodeFormat.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    /** A view with the given XML attributes showing a 100x50 drawable. */
    private AspectRatioImageView view(String adjust, String... extra) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        // extra holds pairs: the even entry is an attribute id written as a string and parsed back
        // to int, and the odd entry is its value. An odd-length array makes extra[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extra.length; i += 2)
            attrs.addAttribute(Integer.parseInt(extra[i]), extra[i + 1]);
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable d = new ShapeDrawable();
        // Each expected size in the aspect tests below is derived from this 100x50 intrinsic size,
        // which is a 2:1 width-to-height ratio.
        d.setIntrinsicWidth(100);
        d.setIntrinsicHeight(50);
        v.setImageDrawable(d);
        return v;
    }

    private static int[] measure(AspectRatioImageView v, int wMode, int w, int hMode, int h) {
        // Both specs are made from the given mode and size, and the measured size is read back
        // right after the pass.
        v.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
        return new int[]{v.getMeasuredWidth(), v.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawable() {
        // The width is exact at 300, so the height is derived as 300 / 2 = 150, which is under the
        // 1000 limit.
        int[] size = measure(view("heightFromWidth"), MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 1000);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);

        // The height is exact at 200, so the width is derived as 200 * 2 = 400, which is under the
        // 1000 limit.
        size = measure(view("widthFromHeight"), MeasureSpec.AT_MOST, 1000, MeasureSpec.EXACTLY, 200);
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);

        // both: the drawable fits inside 300x300
        size = measure(view("heightFromWidth|widthFromHeight"), MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 300);
        // A width of 300 gives a height of 150, which fits the box, whereas a height of 300 would
        // need a width of 600.
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);

        // no intrinsic size: default measuring
        AspectRatioImageView plain = view("heightFromWidth|widthFromHeight");
        // A ColorDrawable reports -1 for its intrinsic size, so there is no ratio to apply and the
        // exact 120x80 specs pass through unchanged.
        plain.setImageDrawable(new ColorDrawable(0xff00ff00));
        size = measure(plain, MeasureSpec.EXACTLY, 120, MeasureSpec.EXACTLY, 80);
        assertEquals(120, size[0]);
        assertEquals(80, size[1]);
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        // card is the ancestor that the parentId attribute names, and inner sits between it and
        // the image view.
        FrameLayout card = new FrameLayout(activity);
        card.setId(R.id.toolbar);
        card.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        card.addView(inner);
        // Without a cap, a width of 300 would give a height of 150; the expected 100 comes from
        // the named ancestor together with widthRatio 0.5.
        AspectRatioImageView v = view("heightFromWidth", String.valueOf(R.attr.parentId), "@id/toolbar",
                String.valueOf(R.attr.widthRatio), "0.5");
        inner.addView(v);
        int[] size = measure(v, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 1000);
        assertEquals(100, size[1]);

        // no ancestor has the id: the search ends at the window's root and nothing caps the size
        card.removeView(inner);
        activity.setContentView(inner);
        assertEquals(150, measure(v, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 1000)[1]);
    }
}
