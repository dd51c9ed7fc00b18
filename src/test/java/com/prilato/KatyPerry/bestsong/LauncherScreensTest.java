/*
 * Starts each screen through the package's launcher intent, so it must have a launcher entry in
 * the manifest, and checks its title, its visible music controls and its row titles in order. Each
 * check also prints a one-line summary of what the screen shows. open() fails when no launcher
 * entry matches the class name, so a screen missing from the manifest is caught as well. Each test
 * builds a fresh host and makes every media source playable before the screen opens.
 */
package com.prilato.KatyPerry.bestsong;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Opens each launcher screen as the manifest starts it and prints what it shows: its title, its
 * music controls and one row per track. `mvn test -Dtest=LauncherScreensTest` is the README's start.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreensTest {

    private static AndromoActivity open(String className) throws Exception {
        TestSupport host = new TestSupport();
        // Makes every media source playable with a length of 60000 ms, so each screen's first
        // track can start.
        TestSupport.playAnything(60000);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only this app's launcher activities are listed, because the intent is limited to its
        // package.
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.equals(className)) {
                // The intent keeps the launcher action and category, so the screen gets the same
                // start it would get from the launcher.
                Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, className);
                @SuppressWarnings("unchecked")
                ActivityController<AndromoActivity> controller = Robolectric.buildActivity(
                        (Class<AndromoActivity>) Class.forName(className), intent).setup();
                host.idle();
                return controller.get();
            }
        }
        // Reached only when the manifest has no launcher entry for the class.
        throw new AssertionError("no launcher entry for " + className);
    }

    private static void check(String screen, int titleRes, String[] expectedTitles) throws Exception {
        AndromoActivity activity = open("com.prilato.KatyPerry.bestsong." + screen);
        String title = activity.getString(titleRes);
        assertEquals(title, activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The summary gathers the title, the controls' track title and current time, then each row
        // in order.
        StringBuilder shown = new StringBuilder(screen + ": " + title + " | controls: "
                + ((TextView) activity.findViewById(R.id.track_title)).getText() + " "
                + ((TextView) activity.findViewById(R.id.time_current)).getText() + " | rows:");
        // The row count must match exactly, so an extra or missing track fails before any titles
        // are compared.
        assertEquals(expectedTitles.length, recycler.getChildCount());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            String row = ((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString();
            assertEquals(expectedTitles[i], row);
            shown.append(" [").append(row).append(']');
        }
        // The controls' texts are only printed, not checked.
        System.out.println(shown);
    }

    @Test
    public void audio581512ShowsItsTracks() throws Exception {
        check("Audio581512", R.string.Audio581512_activity_title, new String[]{"Morning Song", "Evening Song", "Remote Song", "Live Stream"});
    }

    @Test
    public void audio581704ShowsItsExpandedTracks() throws Exception {
        check("Audio581704", R.string.Audio581704_activity_title, new String[]{"First Song", "Second Song", "Third Song", "Live Stream"});
    }

    @Test
    public void audio581901ShowsItsExpandedTracks() throws Exception {
        check("Audio581901", R.string.Audio581901_activity_title, new String[]{"Opening Song", "Song One", "Song Two", "Remote Song", "Live Stream"});
    }
}
