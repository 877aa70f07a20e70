/*
 * Checks how AspectRatioImageView sizes itself around a 200 by 100 bitmap inside an exact 300 by
 * 300 box, in three setups. In the first there are no ratio attributes. In the second an ancestor
 * carries the id that ratioView names. In the third the view sits in a real window where no
 * ancestor has that id. The expected sizes keep the bitmap's 2:1 shape.
 */
package com.garnevia.lagubtsoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void fitsTheDrawableInsideItsBoxAndTheCapItsAncestorSets() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AttributeSet fit = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, fit);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The width fills the box at 300, and the 2:1 drawable then gives a height of 300 / 2 =
        // 150.
        measure(view, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // A 400 by 400 ancestor with ratios 0.5 and 0.25 caps the box at 200 by 100.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.music_controls);
        // The ancestor is never measured, so it has only these layout params for its 400 by 400
        // size.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AttributeSet capped = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width|height")
                .addAttribute(R.attr.ratioView, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25").build();
        AspectRatioImageView cappedView = new AspectRatioImageView(activity, capped);
        cappedView.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        ancestor.addView(cappedView);
        measure(cappedView, 300, 300);
        // The cap of 200 by 100 has the drawable's own 2:1 ratio, so both sides land exactly on it
        // rather than one side shrinking further.
        assertEquals(200, cappedView.getMeasuredWidth());
        assertEquals(100, cappedView.getMeasuredHeight());

        // Shown in a window where no ancestor has the id: the search ends at the window's root and
        // no cap applies.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        // The same capped attributes are reused, so only the missing ancestor id explains the
        // uncapped result.
        AspectRatioImageView uncappedView = new AspectRatioImageView(shown, capped);
        uncappedView.setImageDrawable(new BitmapDrawable(shown.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        shown.setContentView(uncappedView);
        measure(uncappedView, 300, 300);
        assertEquals(300, uncappedView.getMeasuredWidth());
        assertEquals(150, uncappedView.getMeasuredHeight());
    }

    private static void measure(View view, int width, int height) {
        // EXACTLY specs on both sides give the view a fixed box, with the same width and height
        // for every case.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
