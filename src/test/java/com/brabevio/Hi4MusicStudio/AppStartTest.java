/*
 * Launches the app's launcher screen through Host, which resets shared statics and runs started
 * services until idle. It then checks the screen's first state and that the control icons can be
 * told apart by shape.
 */
package com.brabevio.Hi4MusicStudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensPlaylistScreenWithControlsAndMenu() {
        // A fresh Host per test clears the statics that earlier tests in the same class loader
        // left behind.
        Audio525647 activity = new Host().launch().get();

        assertEquals("Music Playlist", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // Robolectric's shadow keeps the options menu the activity built, so its items can be
        // looked up without opening it.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.stop));
        assertEquals(2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
        assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
        // The shipped playlist is expandable, so it can be refreshed
        assertNotNull(menu.findItem(R.id.refresh));
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void controlIconsHaveDistinctShapesUnderTheScreensTint() {
        Audio525647 activity = new Host().launch().get();
        int[] icons = {R.drawable.ic_play, R.drawable.ic_pause, R.drawable.ic_next, R.drawable.ic_prev,
                R.drawable.ic_shuffle_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_share_black_24dp};
        // Each of the 8 icons is compared with every later one, which makes 28 pairs in all.
        for (int first = 0; first < icons.length; first++) {
            for (int second = first + 1; second < icons.length; second++) {
                assertFalse(shape(activity, icons[first]).sameAs(shape(activity, icons[second])));
            }
        }
    }

    private static Bitmap shape(Audio525647 activity, int icon) {
        // Only the alpha channel is kept, so colour and tint play no part: two icons differ only
        // if their shapes do.
        return BitmapFactory.decodeResource(activity.getResources(), icon).extractAlpha();
    }
}
