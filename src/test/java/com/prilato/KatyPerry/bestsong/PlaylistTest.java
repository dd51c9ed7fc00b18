/*
 * Runs the playlist screens and the playlist manager under Robolectric, with the manager's
 * background work on real threads, and records its local broadcasts in trace. It then checks
 * Playlist, its builder, PlaylistFile and AudioItem directly. Screen tests open screens through
 * open(), which tracks them for tearDown, and wait with idleUntil(), which repeats host.idle()
 * until a condition holds or 20 s pass; the failure message shows the trace, so it tells how far
 * the manager got. leave() clears the trace before destroying a screen, so the SAVED it waits for
 * is the one the leave caused. The manager's static members are imported whole, so
 * setCurrentPlaylist, readStatus and the action names act on its shared state.
 */
package com.prilato.KatyPerry.bestsong;

import static com.prilato.KatyPerry.bestsong.Audio581901_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.*;

import com.prilato.KatyPerry.bestsong.Playlist.AdvanceReason;
import com.prilato.KatyPerry.bestsong.Playlist.PlaylistBuilder;
import com.prilato.KatyPerry.bestsong.Playlist.PlaylistFile;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/**
 * Playlist screens as the user runs them (Audio581901 has its manager load or expand its playlist,
 * Audio581512 builds its own), then the rules of Playlist, its builder and file, and AudioItem.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The file the Audio581901 screen saves to and loads from, in the app's files dir.
     */
    private static final String FILE = "Audio581901_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Screens still open, destroyed in tearDown so that none outlives its test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The manager's broadcasts, with readStatus for those that carry a status. */
    private final List<String> trace = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps the text after the last dot with PLAYLIST_ removed (a.b.PLAYLIST_SAVED becomes
            // SAVED); the status is read with readStatus when the broadcast arrives, not taken
            // from the intent.
            trace.add(action.substring(action.lastIndexOf('.') + 1).replace("PLAYLIST_", "")
                    + (intent.hasExtra(EXTRA_STATUS) ? " " + readStatus(app) : ""));
        }
    };
    private TestSupport host;

    @Before
    public void setUp() {
        host = new TestSupport();
        // Every source plays as a 60000 ms track.
        TestSupport.playAnything(60000);
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, intents that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Destroying each remaining screen ends its bindings before the next test.
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        return screen;
    }

    /** Leaves the screen, which saves its playlist, and waits for the save. */
    private void leave(ActivityController<?> screen) throws Exception {
        screens.remove(screen);
        // The trace is cleared before the destroy, so the SAVED found is the one this leave
        // causes.
        trace.clear();
        screen.pause().stop().destroy();
        idleUntil(() -> trace.contains("SAVED"));
    }

    /** Delivers intents and runs the main looper until done holds; the managers' workers run for real. */
    private void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // The failure message carries the broadcasts seen so far.
            assertTrue("app did not settle: " + trace, System.currentTimeMillis() < end);
            host.idle();
        }
    }

    /** Row titles, the current track's marked with a star. */
    private static String rows(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // isActivated marks the row of the current track with the star.
            rows.append(i > 0 ? ", " : "").append(recycler.getChildAt(i).isActivated() ? "*" : "")
                    .append(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText());
        }
        return rows.toString();
    }

    @Test
    public void audio581512ShowsItsTracksWithoutAManager() {
        Activity screen = open(Audio581512.class).get();
        assertEquals("Morning Song, Evening Song, Remote Song, Live Stream", rows(screen).replace("*", ""));
        // Drains every started-service intent; none may target the manager, because this screen
        // builds its own playlist.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(Audio581512_PlaylistManager.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void audio581901ExpandsSavesAndReopensFromItsFile() throws Exception {
        ActivityController<Audio581901> first = open(Audio581901.class);
        idleUntil(() -> trace.contains("SAVED"));
        // A first start finds no file (NOT_FOUND), expands the built-in list and saves it, in that
        // order.
        assertEquals("[NOT_LOADED NOT_FOUND, EXPANDED, SAVED]", trace.toString());
        assertEquals("*Opening Song, Song One, Song Two, Remote Song, Live Stream", rows(first.get()));
        ((RecyclerView) first.get().findViewById(R.id.recycler)).getChildAt(2).performClick();
        // The tap on row 2 makes Song Two current, and idling lets that settle before the leave
        // saves it.
        host.idle();
        leave(first);
        PlaylistFile saved = new PlaylistFile();
        saved.load(app, FILE);
        // The current index 2 comes back from the file.
        assertEquals(2, saved.createPlaylist(app).getCurrentIndex());
        trace.clear();
        Audio581901 again = open(Audio581901.class).get();
        idleUntil(() -> trace.contains("SAVED"));
        // The second opening loads the file instead of expanding it, and row 2 is still current.
        assertEquals("LOADED", trace.get(0));
        assertEquals("Opening Song, Song One, *Song Two, Remote Song, Live Stream", rows(again));
    }

    @Test
    public void refreshShowsProgressUntilTheManagerAnswers() throws Exception {
        Audio581901 screen = open(Audio581901.class).get();
        idleUntil(() -> trace.contains("SAVED"));
        // A PopupMenu supplies a real Menu for the screen to inflate its options into.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The first round expands as usual; the second clears the manager's playlist, so it
        // answers ERROR_EXPANDING.
        for (String answer : new String[]{"EXPANDED", "ERROR ERROR_EXPANDING"}) {
            trace.clear();
            assertTrue(screen.onOptionsItemSelected(refresh));
            // While the manager works, refresh shows a progress bar as its action view; the bar
            // goes once an answer arrives.
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            if (answer.startsWith("ERROR")) {
                // The manager has no playlist to expand, as after its process was restarted.
                setCurrentPlaylist(null);
            }
            idleUntil(() -> refresh.getActionView() == null);
            assertEquals(answer, trace.get(0));
            // The next round starts only once the manager is neither saving nor expanding.
            idleUntil(() -> !isSavingOrExpanding(app));
        }
        // The failed refresh leaves the rows and the current track as they were.
        assertEquals("*Opening Song, Song One, Song Two, Remote Song, Live Stream", rows(screen));
    }

    @Test
    public void aStoppedServiceTakesThePlaylistExpandedAfterItsScreenLeft() throws Exception {
        ActivityController<Audio581901> screen = open(Audio581901.class);
        idleUntil(() -> trace.contains("SAVED"));
        AudioService service = host.service(AudioService.class);
        // The service is stopped before the refresh, and its screen leaves before the expansion
        // finishes.
        app.startService(new Intent(service.getActionStop(), null, app, AudioService.class));
        host.idle();
        Menu menu = new PopupMenu(screen.get(), screen.get().findViewById(R.id.recycler)).getMenu();
        screen.get().onCreateOptionsMenu(menu);
        assertTrue(screen.get().onOptionsItemSelected(menu.findItem(R.id.refresh)));
        screens.remove(screen);
        screen.pause().stop().destroy();
        trace.clear();
        idleUntil(() -> trace.contains("SAVED"));
        // The service ends up holding the manager's very own playlist object, with all 5 tracks.
        assertSame(getCurrentPlaylist(), service.getPlaylist());
        assertEquals(5, service.getPlaylist().size());
    }

    @Test
    public void prevAndNextMoveTheCurrentTrackWhileItsListIsNotPlaying() throws Exception {
        // Audio581512 starts its own list and keeps playing after its screen stops, so the next
        // screen's list is not the one playing.
        ActivityController<Audio581512> other = open(Audio581512.class);
        host.idle();
        other.pause().stop();
        assertTrue(host.service(AudioService.class).isPlaying());
        Audio581901 screen = open(Audio581901.class).get();
        screen.findViewById(R.id.prev).performClick();
        // Before the manager answers, prev has no playlist to move, and the screen says so.
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        idleUntil(() -> trace.contains("SAVED"));
        assertEquals("Opening Song, Song One, Song Two, Remote Song, Live Stream", rows(screen));
        // From no current track, the first next marks index 0 and the second index 1; the list is
        // not playing, so only the mark moves.
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals("Opening Song, *Song One, Song Two, Remote Song, Live Stream", rows(screen));
        screen.findViewById(R.id.prev).performClick();
        host.idle();
        assertEquals("*Opening Song, Song One, Song Two, Remote Song, Live Stream", rows(screen));
    }

    @Test
    public void missingStaleOrUnreadableFileIsReportedAndTheScreenExpands() throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        StringBuilder reports = new StringBuilder();
        for (int round = 0; round < 3; round++) {
            if (round == 1) {
                // Round 1 moves the saved timestamp back 25 hours (90,000,000 ms), which the
                // manager reports as STALE.
                String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                long saved = new org.json.JSONObject(json).getLong("timestamp");
                Files.write(file.toPath(), json.replace("\"timestamp\":" + saved,
                        "\"timestamp\":" + (saved - 25 * 3600 * 1000L)).getBytes("UTF-8"));
            } else if (round == 2) {
                // Round 2 leaves JSON that cannot be parsed, which is reported as ERROR_LOADING.
                Files.write(file.toPath(), "{\"items\": [".getBytes("UTF-8"));
            }
            trace.clear();
            ActivityController<Audio581901> screen = open(Audio581901.class);
            idleUntil(() -> trace.contains("SAVED"));
            assertEquals("Opening Song, Song One, Song Two, Remote Song, Live Stream", rows(screen.get()).replace("*", ""));
            // Only the first broadcast of each opening is collected.
            reports.append(trace.get(0)).append("; ");
            leave(screen);
        }
        assertEquals("NOT_LOADED NOT_FOUND; NOT_LOADED STALE; NOT_LOADED ERROR_LOADING; ", reports.toString());
    }

    @Test
    public void cancelReachesARunningLoad() throws Exception {
        // A complete one-track playlist whose bytes are later fed into the pipe.
        new PlaylistFile(builder(new String[]{"opening.mp3"}, "asset").build()).save(app, "whole.json");
        // A named pipe keeps the manager's load reading until the test writes the playlist into it.
        File pipe = new File(app.getFilesDir(), "slow.json");
        // mkfifo has to exist where the tests run, and exit code 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        app.startService(createLoadIntent(app, pipe.getName()));
        // The load is stuck reading the pipe, so LOADING holds until the test writes into it.
        idleUntil(() -> readStatus(app) == PlaylistStatus.LOADING);
        app.startService(new Intent(ACTION_CANCEL, null, app, Audio581901_PlaylistManager.class));
        host.idle();
        // Writing the whole file lets the load finish, but it must still report the cancel.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(Files.readAllBytes(new File(app.getFilesDir(), "whole.json").toPath()));
        }
        idleUntil(() -> !trace.isEmpty());
        // Only the cancelling error is broadcast, with no LOADED.
        assertEquals("[ERROR CANCELLED_LOADING]", trace.toString());
    }

    private static PlaylistBuilder builder(String[] files, String... types) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Title " + i;
        }
        // Titles double as descriptions, and the id "id" and folder "Dir" come back in the file
        // test.
        return new PlaylistBuilder("id", "Dir").addTracks(files, titles, titles, types);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = builder(new String[]{"a.mp3", "b.mp3", "c.mp3"}, "asset", "asset", "asset").build();
        // On a fresh list, a manual next goes to track 0.
        assertEquals(0, list.next(AdvanceReason.MANUAL));
        list.setCurrentIndex(2);
        // An automatic advance from the last track with repeat off returns -1 and leaves the index
        // at 2, while a manual next wraps to 0.
        assertEquals(-1, list.next(AdvanceReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertEquals(0, list.next(AdvanceReason.MANUAL));
        assertEquals(2, list.previous());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // One-track repeat replays only on an automatic advance; a manual next still moves on.
        assertEquals(2, list.next(AdvanceReason.AUTOMATIC));
        assertEquals(0, list.next(AdvanceReason.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertEquals(0, list.next(AdvanceReason.AUTOMATIC));
        // Shuffle plays every track once from the current one, then stops with repeat OFF.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        list.shuffle();
        int second = list.next(AdvanceReason.AUTOMATIC);
        // With three tracks, the start track 1 and the next two automatic picks cover all three.
        assertEquals(3, new HashSet<>(Arrays.asList(1, second, list.next(AdvanceReason.AUTOMATIC))).size());
        assertEquals(-1, list.next(AdvanceReason.AUTOMATIC));
        // previous walks back along the shuffled order, not along the track order.
        assertEquals(second, list.previous());
    }

    /**
     * Waits at most 10 s and ignores an interrupt, so a handler never hangs the server for good.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void builderExpandsM3uAndPlsFromHttpAndStopsOnCancel() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.setExecutor(Executors.newCachedThreadPool());
        // One handler serves every path: .pls and more.m3u get fixed bodies, /stall blocks until
        // released, and everything else is a 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stall")) {
                asked.countDown();
                await(release);
            }
            byte[] body = (path.endsWith(".pls") ? "[playlist]\nFile1=one.mp3\nTitle1=One\nFile2=http://127.0.0.1:1/live\n"
                    : path.endsWith("more.m3u") ? "#EXTM3U\n#EXTINF:5,Two\n../two.ogg\n" : "").getBytes("UTF-8");
            // A length of -1 tells the server that no body follows.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist list = builder(new String[]{base + "/lists/radio.pls", base + "/lists/more.m3u"}, "playlist", "playlist").build();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                AudioItem item = list.getItem(i);
                items.append(item.title).append(' ').append(item.type).append(' ').append(item.uri).append("; ");
            }
            // Relative entries resolve against the list's own URL (one.mp3 beside radio.pls,
            // ../two.ogg at the root); the pls entry with no title takes its list entry's title
            // "Title 0".
            assertEquals("One REMOTE_FILE " + base + "/lists/one.mp3; Title 0 LIVE_STREAM http://127.0.0.1:1/live; "
                    + "Two REMOTE_FILE " + base + "/two.ogg; ", items.toString());
            // A list that answers 404 makes build return null.
            assertNull(builder(new String[]{base + "/lists/gone.m3u"}, "playlist").build());
            PlaylistBuilder stalled = builder(new String[]{base + "/stall"}, "playlist");
            // cancel is called from another thread once the server holds the stalled request.
            new Thread(() -> {
                await(asked);
                stalled.cancel();
            }).start();
            long start = System.currentTimeMillis();
            assertNull(stalled.build());
            // build must come back well within 5 s, even though the server never answers until
            // release.
            assertTrue(stalled.isCancelled() && System.currentTimeMillis() - start < 5000);
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void playlistFileKeepsTracksModesAndCurrentTrack() throws Exception {
        PlaylistBuilder builder = builder(new String[]{"a.mp3", "http://host/radio"}, "asset", "stream");
        builder.ownerClassName = "Owner";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.build();
        saved.setCurrentIndex(1);
        // The artist is set after build, so a change made to an item later is saved too.
        saved.getItem(0).artist = "Artist";
        new PlaylistFile(saved).save(app, "list.json");
        PlaylistFile file = new PlaylistFile();
        file.load(app, "list.json");
        Playlist loaded = file.createPlaylist(app);
        assertTrue(loaded.hasSameContents(saved));
        // Besides the tracks, the owner, folder, modes, artists (an unset one stays null) and
        // types must survive the round trip.
        assertEquals("Owner Dir SHUFFLE ALL_TRACKS Artist null LIVE_STREAM", String.join(" ", loaded.ownerClassName,
                loaded.assetFolder, loaded.shuffleMode.name(), loaded.repeatMode.name(), loaded.getItem(0).artist,
                loaded.getItem(1).artist, loaded.getItem(1).type.name()));
        // The file's timestamp is its save time, within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);
        try {
            // A missing file throws FileNotFoundException rather than loading as empty.
            new PlaylistFile().load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void audioItemTypesAndParcel() {
        Playlist list = builder(new String[]{"a.mp3", "http://h/b.mp3", "http://h/live", "http://h/c.mp3", "d.mp3"},
                "asset", "file", "stream", "other", "other").build();
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            kinds.append(item.type).append(item.isAsset() ? " a" : "").append(item.isDownloadable() ? " d" : "")
                    .append(item.type.isLiveStream() ? " l" : "").append(item.isShareableLink() ? " s" : "").append("; ");
        }
        // "asset" and a plain name are assets, while "file" or "other" with an http URI are remote
        // files and "stream" is a live stream; only remote items are shareable.
        assertEquals("ASSET a; REMOTE_FILE d s; LIVE_STREAM l s; REMOTE_FILE d s; ASSET a; ", kinds.toString());
        AudioItem item = list.getItem(2);
        item.artist = "Artist";
        // A round trip through a Parcel: the artist set after build survives, and the unset album
        // comes back null.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals("Title 2 Artist null http://h/live LIVE_STREAM", String.join(" ", back.title, back.artist,
                back.album, back.uri, back.type.name()));
        assertTrue(AudioItem.areEqual(back, item) && AudioItem.areEqual(null, null));
        // areEqual is false against null, and matches is false against an empty item and against a
        // different track.
        assertFalse(AudioItem.areEqual(item, null) || item.matches(AudioItem.empty()) || item.matches(list.getItem(1)));
    }
}
