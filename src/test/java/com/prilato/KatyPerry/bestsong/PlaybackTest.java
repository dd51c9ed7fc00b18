/*
 * Drives Audio581512 under Robolectric the way a user would, with row taps, control buttons, menu
 * items, seek-bar drags and the notification. Each check compares AudioService's state with the
 * screen's controls. Each test first makes media sources playable with a fixed length and opens
 * the screen with open(), which lets the first track begin. It then moves virtual time with
 * advance(). The helpers idle the host before advancing so that started-service intents arrive
 * before the looper moves. assertPlaying ties together the track title, the service's playing flag
 * and the play and pause buttons.
 */
package com.prilato.KatyPerry.bestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/** Plays Audio581512's tracks through AudioService as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * 65000 ms, which shows as a total of 1:05 and is the seek bar's maximum.
     */
    private static final int LENGTH = 65000;
    private static final String MORNING = "Morning Song", EVENING = "Evening Song", LIVE = "Live Stream";
    /**
     * Index of the last row, the live stream; rows 0 and 1 are the morning and evening songs.
     */
    private static final int LAST = 3;

    private TestSupport host;
    private AudioService service;
    private ActivityController<Audio581512> controller;
    private Audio581512 screen;

    @Before
    public void host() {
        host = new TestSupport();
    }

    /** Opens the screen, which starts its first track, and lets that track begin. */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio581512.class, intent).setup();
        screen = controller.get();
        host.idle();
        service = host.service(AudioService.class);
        // 10 ms lets the started track begin without moving its position noticeably.
        advance(10);
    }

    private static void advance(int ms) {
        // Runs the main looper's scheduled work as if ms had passed, which also moves the shadow
        // player's position on.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Each helper idles the host so that the intent the action sent is delivered, then advances 10
     * ms so the service can act on it.
     */
    private void tap(int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.idle();
        advance(10);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.idle();
        advance(10);
    }

    private void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.idle();
        advance(10);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Exactly one of play and pause is visible, and which one follows the service's playing flag.
     */
    private void assertPlaying(String title, boolean playing) {
        assertEquals(title, text(R.id.track_title));
        assertEquals(playing, service.isPlaying());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        TestSupport.playAnything(LENGTH);
        open(null);
        // Tapping row 1 switches from the first track, which started by itself, to the evening
        // song.
        tap(1);
        assertPlaying(EVENING, true);
        assertEquals(EVENING, service.getCurrentItem().title);
        // 65000 ms is shown as minutes and zero-padded seconds.
        assertEquals("1:05", text(R.id.time_total));
        advance(3000);
        assertEquals("0:03", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        // Progress is in milliseconds, so 3000 after three seconds divides to 3.
        assertEquals(3, seekBar.getProgress() / 1000);
    }

    @Test
    public void buttonsAndMenuStopDriveTheService() throws Exception {
        TestSupport.playAnything(LENGTH);
        open(null);
        advance(2000);
        click(R.id.pause);
        assertPlaying(MORNING, false);
        advance(5000);
        click(R.id.play);
        assertPlaying(MORNING, true);
        // Paused at 2 s, then five seconds passed before play; the time still reads 0:02 because
        // the position did not move while paused.
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.next);
        assertPlaying(EVENING, true);
        click(R.id.prev);
        assertPlaying(MORNING, true);
        // prev from the first track wraps round to the last one, the live stream.
        click(R.id.prev);
        assertPlaying(LIVE, true);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // After stop, the controls show the no-track text, zero time and an empty seek bar.
        assertPlaying(screen.getString(R.string.no_track), false);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void theEndOfATrackLeadsWhereTheModesSay() throws Exception {
        TestSupport.playAnything(LENGTH);
        open(null);
        advance(LENGTH + 10); // repeat off: on to the next track, then a stop after the last
        assertPlaying(EVENING, true);
        // From the last track with repeat off, the end of the track leads to a stop.
        tap(LAST);
        advance(LENGTH + 10);
        assertPlaying(screen.getString(R.string.no_track), false);
        // Single repeat plays the same track again when it ends.
        menu(R.id.repeat_mode_single);
        tap(1);
        advance(LENGTH + 10);
        assertPlaying(EVENING, true);
        // Repeat all wraps from the last track back to the first.
        menu(R.id.repeat_mode_all);
        tap(LAST);
        advance(LENGTH + 10);
        assertPlaying(MORNING, true);
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_on);
        tap(0);
        // The shuffled order is random: the playlist itself says what follows track 0.
        Playlist played = service.getPlaylist();
        int expected = played.next(Playlist.AdvanceReason.AUTOMATIC);
        // next moved the playlist's current index, so it is set back to the playing track before
        // the real end is played.
        played.setCurrentIndex(0);
        advance(LENGTH + 10);
        // -1 means the shuffle has nothing left, which with repeat off ends in a stop.
        assertPlaying(expected == -1 ? screen.getString(R.string.no_track) : played.getItem(expected).title, expected != -1);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        TestSupport.playAnything(LENGTH);
        open(null);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener is called in a drag's order (start, a change by the user, stop), and
        // advance(0) runs the seek that was queued.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(42000);
        listener.onProgressChanged(seekBar, 42000, true);
        listener.onStopTrackingTouch(seekBar);
        advance(0);
        assertEquals(42000, service.getCurrentPosition());
        assertEquals("0:42", text(R.id.time_current));
    }

    @Test
    public void anUnplayableSourceShowsTheErrorAsTitle() throws Exception {
        // A provider that returns null makes every source fail to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        open(null);
        tap(1);
        assertPlaying("Unable to play " + EVENING, false);
        assertTrue(service.isStopped());
        // A source that fails while it plays ends the same way.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(LENGTH, 10);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        tap(0);
        assertPlaying(MORNING, true);
        advance(1000);
        // The title shows the error's two codes: MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_IO is
        // -1004.
        assertPlaying("Playback error (1, -1004)", false);
    }

    @Test
    public void theNotificationOpensTheScreenWithoutRestartingPlayback() throws Exception {
        TestSupport.playAnything(LENGTH);
        open(null);
        tap(1);
        advance(3000);
        // The foreground notification's content intent targets the screen and carries
        // fromNotification.
        PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(content).getSavedIntent();
        assertEquals(Audio581512.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        // The screen is destroyed and a new one opened with the notification's intent; playback
        // must go on at or past the 3 s already reached.
        controller.pause().stop().destroy();
        open(intent);
        assertPlaying(EVENING, true);
        assertTrue(service.getCurrentPosition() >= 3000);
    }

    /** A PLAY sent after a download for a playlist the service lets go of reloads it from its file. */
    @Test
    public void playForAnotherPlaylistLoadsItThenPlaysTheTrack() throws Exception {
        TestSupport.playAnything(LENGTH);
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio581512/playlist_0";
        builder.ownerClassName = Audio581512.class.getName();
        Playlist saved = builder.addTracks(app, R.array.Audio581512_track_files, R.array.Audio581512_track_titles,
                R.array.Audio581512_track_descriptions, R.array.Audio581512_track_types).build();
        // The saved playlist file that the load intent below points at.
        new Playlist.PlaylistFile(saved).save(app, "Audio581512_playlist.json");
        // PLAY carries the track index, the playlist's id and a PendingIntent to the manager's
        // load for that file, which the service fires when it does not hold that playlist.
        Intent play = new Intent(TestSupport.PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(TestSupport.PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(TestSupport.PREFIX + "extra.PLAYLIST_ID", saved.id)
                .putExtra(TestSupport.PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio581512_PlaylistManager.createLoadIntent(app, "Audio581512_playlist.json"), 0));
        // Sending through a PendingIntent starts the service as the system would, not through a
        // direct call.
        PendingIntent.getService(app, 2, play, 0).send();
        service = host.service(AudioService.class);
        host.idle();
        // The idles let the load run and its answer come back before the track starts.
        TestSupport.idleMain();
        advance(10);
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(EVENING, service.getCurrentItem().title);
    }
}
