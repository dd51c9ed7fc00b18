package com.prilato.KatyPerry.bestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The playlist screens' controls as a user works them: modes, share, menu items, the paused blink. */
@RunWith(RobolectricTestRunner.class)
public class ScreenControlsTest {

    private TestSupport host;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void host() {
        host = new TestSupport();
    }

    /** Closes the screens, whose receivers would otherwise hear the next test's broadcasts. */
    @After
    public void close() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        host.idle();
        return controller.get();
    }

    private void click(View view) throws Exception {
        view.performClick();
        host.idle();
        advance(10);
    }

    private static void advance(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static View row(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** The options menu as the screen inflates and prepares it before showing it. */
    private static Menu menu(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(Activity activity, int id) throws Exception {
        activity.onOptionsItemSelected(menu(activity).findItem(id));
        host.idle();
    }

    /** Long-presses a row and picks the context menu item titled titleRes. */
    private void contextItem(Activity activity, int position, int titleRes) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                activity.onContextItemSelected(menu.getItem(i));
                host.idle();
                return;
            }
        }
        throw new AssertionError("no context item " + activity.getString(titleRes));
    }

    private static String sharedText(Activity activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static boolean checked(Activity activity, int id) {
        return menu(activity).findItem(id).isChecked();
    }

    private static boolean shows(ImageView view, int drawableRes) {
        return shadowOf(view.getDrawable()).getCreatedFromResId() == drawableRes;
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuSetModesThatLast() throws Exception {
        Audio581512 screen = open(Audio581512.class, null);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        Object offColour = shuffle.getColorFilter();
        click(shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offColour, shuffle.getColorFilter());
        click(repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(repeat, R.drawable.ic_repeat_one_black_24dp));
        assertTrue(checked(screen, R.id.shuffle_mode_on) && checked(screen, R.id.repeat_mode_single));
        select(screen, R.id.repeat_mode_all);
        assertTrue(shows(repeat, R.drawable.ic_repeat_black_24dp));
        assertEquals(shuffle.getColorFilter(), repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        select(screen, R.id.shuffle_mode_off);
        assertEquals(offColour, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.service(AudioService.class).getShuffleMode());

        Audio581512 again = open(Audio581512.class, null);
        assertTrue(checked(again, R.id.shuffle_mode_off) && checked(again, R.id.repeat_mode_all));
        assertEquals(shuffle.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(repeat.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareSendsTheListeningToTextOfTheTrackOrTheApp() throws Exception {
        Audio581512 screen = open(Audio581512.class, new Intent().putExtra("fromNotification", true));
        select(screen, R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText(screen));
        TestSupport.playAnything(60000);
        click(row(screen, 0));
        select(screen, R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Morning Song"), sharedText(screen));
        host.service(AudioService.class).getPlaylist().getItem(1).uri = "http://127.0.0.1/evening.mp3";
        contextItem(screen, 1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Evening Song http://127.0.0.1/evening.mp3"), sharedText(screen));
    }

    @Test
    public void gotoCurrentTrackAndStopMenuItems() throws Exception {
        Audio581901 screen = open(Audio581901.class, new Intent().putExtra("fromNotification", true));
        select(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        TestSupport.playAnything(60000);
        click(row(screen, 1));
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertTrue(row(screen, 1).isActivated());
        select(screen, R.id.stop);
        advance(10);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void currentTimeBlinksWhilePaused() throws Exception {
        TestSupport.playAnything(60000);
        Audio581901 screen = open(Audio581901.class, null);
        advance(10);
        View time = screen.findViewById(R.id.time_current);
        click(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, host.service(AudioService.class).getPlayerState());
        advance(600);
        assertEquals(View.INVISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(screen.findViewById(R.id.play));
        assertEquals(AudioService.PlayerState.Playing, host.service(AudioService.class).getPlayerState());
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, time.getVisibility());
            advance(600);
        }
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        assertEquals("0:00", Audio.getMinutesSecondsFromMillisecs(-1));
        assertEquals("0:00", Audio.getMinutesSecondsFromMillisecs(999));
        assertEquals("1:05", Audio.getMinutesSecondsFromMillisecs(65000));
        assertEquals("61:01", Audio.getMinutesSecondsFromMillisecs(3661000));
    }
}
