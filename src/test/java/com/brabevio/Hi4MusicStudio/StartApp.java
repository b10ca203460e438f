/*
 * Launches the screen through a fresh Host and prints its title, a now-playing line with the track
 * title, both times and whichever of play or pause shows, each list row numbered from 1, and the
 * options menu item titles.
 */
package com.brabevio.Hi4MusicStudio;

import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the app in its host and prints what the screen shows.
 * Run as: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Audio525647 activity = new Host().launch().get();
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                + "  [" + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + "]");
        // The recycler's first child is taken as the container of the rows, so each of its
        // children is one row.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int index = 0; index < rows.getChildCount(); index++) {
            System.out.println("  " + (index + 1) + ". "
                    + ((TextView) rows.getChildAt(index).findViewById(R.id.item_title)).getText());
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder items = new StringBuilder("Menu:");
        // If no options menu was created, only the Menu: label is printed.
        for (int index = 0; (menu != null) && (index < menu.size()); index++) {
            items.append("  ").append(menu.getItem(index).getTitle());
        }
        System.out.println(items);
    }
}
