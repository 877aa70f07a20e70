/*
 * Starts the app through AppHost and checks what its screen shows: the action bar title, each list
 * row's title and description against the string arrays, and the stopped player controls. It
 * prints that text and then draws the window's decor view into a bitmap saved as a PNG.
 * AppHost.start settles the app before returning, so the rows are already bound when the test
 * reads them. The config qualifiers fix the window size that both the row layout and the picture
 * use.
 */
package com.garnevia.lagubtsoffline;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as a user does, prints what its screen shows and saves a picture of it as
 * target/screen.png. This is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStartTest {

    @Test
    public void startShowsEveryTrackAndAStoppedPlayer() throws IOException {
        AppHost host = AppHost.start();
        Audio482934 screen = host.activity();
        Resources res = screen.getResources();
        String[] titles = res.getStringArray(R.array.Audio482934_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio482934_track_descriptions);

        StringBuilder shown = new StringBuilder();
        shown.append("Title: ").append(screen.getSupportActionBar().getTitle()).append('\n');
        assertEquals(screen.getString(R.string.Audio482934_activity_title), screen.getSupportActionBar().getTitle());
        // host.row lays the window out at its size and returns null for a position the list did
        // not lay out, so this loop only passes while every track fits on the 360 by 640 dp
        // screen.
        for (int i = 0; i < titles.length; i++) {
            View row = host.row(i);
            String title = text(row, R.id.track_row_title);
            String description = text(row, R.id.track_row_description);
            shown.append("Row ").append(i + 1).append(": ").append(title).append(" - ").append(description).append('\n');
            assertEquals(titles[i], title);
            assertEquals(descriptions[i], description);
        }
        // The position one past the last title has no row, so the list holds exactly the tracks in
        // the resource array.
        assertEquals(null, host.row(titles.length));
        View controls = screen.findViewById(R.id.music_controls);
        String play = visibility(controls, R.id.play);
        String pause = visibility(controls, R.id.pause);
        shown.append("Player: play ").append(play).append(", pause ").append(pause)
                .append(", track \"").append(text(controls, R.id.track_title))
                .append("\", ").append(text(controls, R.id.time_current))
                .append(" / ").append(text(controls, R.id.time_total)).append('\n');
        // The text is printed before the player assertions run, so it appears in the output even
        // when one of them fails.
        System.out.print(shown);
        assertEquals("shown", play);
        assertEquals("hidden", pause);
        // No track has been chosen yet, so the title shows the no_track string and both times read
        // 0:00.
        assertEquals(screen.getString(R.string.no_track), text(controls, R.id.track_title));
        assertEquals("0:00", text(controls, R.id.time_current));
        assertEquals("0:00", text(controls, R.id.time_total));

        View decor = screen.getWindow().getDecorView();
        // setup has already laid the decor view out at the window's size in pixels, and NATIVE
        // graphics mode makes draw paint real pixels into the bitmap.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + file.getAbsolutePath());
    }

    private static String text(View parent, int id) {
        // Fails with an exception if the id is missing under parent or the view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String visibility(View parent, int id) {
        // INVISIBLE and GONE both count as hidden here.
        return parent.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
