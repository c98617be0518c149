/*
 * Checks the sizes that AspectRatioImageView measures for a 150 by 100 bitmap, reading its aspect
 * settings from an attribute set built in code. Each case measures the view directly with chosen
 * width and height specs, and the assertions give the sizes expected from the side named in
 * aspectFlags.
 */
package com.r.n.b.musik.hip.hop;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Each call builds a fresh activity and view, so the two measurements in one test share no
     * state; this view is measured without being attached to any window.
     */
    private AspectRatioImageView measure(String flags, int widthSpec, int heightSpec) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888)));
        view.measure(widthSpec, heightSpec);
        return view;
    }

    @Test
    public void keepsTheDrawablesRatioFromTheDrivingSide() {
        // Width driven: an exact 300 with no height limit is expected to give 300 × 100 / 150 =
        // 200.
        AspectRatioImageView widthDriven = measure("width",
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, widthDriven.getMeasuredWidth());
        assertEquals(200, widthDriven.getMeasuredHeight());

        // Height driven: an exact 50 is expected to give 50 × 150 / 100 = 75, well inside the
        // AT_MOST limit of 1000.
        AspectRatioImageView heightDriven = measure("height",
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(75, heightDriven.getMeasuredWidth());
        assertEquals(50, heightDriven.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatIsNotThereLeavesTheSpecsLimit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // aspectWidthRatio 0.5 is set together with an ancestor id, yet the assertion expects the
        // exact width of 300 to stand unchanged.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "width").addAttribute(R.attr.aspectWidthRatio, "0.5")
                .addAttribute(R.attr.aspectParentId, "@id/title_text").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(150, 100, Bitmap.Config.ARGB_8888)));
        // Made the content view so it has parents to search, none of which carries the id
        // title_text.
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
    }
}
