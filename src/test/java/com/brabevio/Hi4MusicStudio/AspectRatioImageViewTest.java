/*
 * Measures an AspectRatioImageView holding a 200x100 bitmap under different matchFlags inside a
 * 300x300 AT_MOST box, and checks the sizes it derives from the image's aspect. The second test
 * adds width and height ratios of a parent found by id.
 */
package com.brabevio.Hi4MusicStudio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 200x100 image in a view of the given attributes, measured in a 300x300 box. */
    private static AspectRatioImageView measure(AttributeSet attrs, FrameLayout parent) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        if (parent != null) {
            parent.addView(view);
        }
        BitmapDrawable image = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Setting the target density to the bitmap's own keeps the drawable's intrinsic size at
        // exactly 200x100, with no density scaling.
        image.setTargetDensity(image.getBitmap().getDensity());
        view.setImageDrawable(image);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    private static AttributeSet flags(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.matchFlags, flags).build();
    }

    @Test
    public void sizesFromImageAspectForEachMatchFlag() {
        // With "width", 300 wide gives 300*100/200 = 150 high.
        AspectRatioImageView width = measure(flags("width"), null);
        assertEquals(150, width.getMeasuredHeight());
        // With "height", 300 high gives 300*200/100 = 600 wide, past the box's 300.
        AspectRatioImageView height = measure(flags("height"), null);
        assertEquals(600, height.getMeasuredWidth());
        // With both flags the image fits inside the box, which gives 300x150.
        AspectRatioImageView both = measure(flags("width|height"), null);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    private static AttributeSet boundByRecycler() {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.matchFlags, "width|height")
                .addAttribute(R.attr.widthRatio, "0.25")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .build();
    }

    @Test
    public void boundsByParentWithRatios() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        // The ratios apply to this 400x400: 0.25*400 = 100 wide and 0.5*400 = 200 high.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = measure(boundByRecycler(), parent);
        // The parent bounds the box to 100x200: the 200x100 image scales by 0.5
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // In a window where no ancestor has the id, the walk stops at the root unbounded
        FrameLayout shown = new FrameLayout(RuntimeEnvironment.getApplication());
        // setup() puts shown into an activity's window, so the view's ancestors end at the
        // window's root and not at shown.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        view = measure(boundByRecycler(), shown);
        // With no bound the result matches the "width|height" case above: 300x150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
