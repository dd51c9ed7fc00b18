/*
 * Drives Audio581901's track context menu under Robolectric against a loopback HTTP server on a
 * free port. It checks downloads into AudioCacheService, cancelling, resetting the position,
 * deleting, keeping the cache records and setting a ringtone. setUp clears the registered cache
 * maps, mounts external storage, records every media source given to ShadowMediaPlayer and saves a
 * playlist of one remote file and one live stream, so each test starts from known rows. Tests call
 * open() first, then use the menu through item() and select(), and wait with waitFor(), which
 * keeps idling the TestSupport host while it polls. The stall flag and the requested and release
 * latches let a test hold the server's answer open.
 */
package com.prilato.KatyPerry.bestsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache and the ringtone jobs of Audio581901's track context menu, with the tracks
 * served from a local HTTP server: download, download and play, cancel, reset position, delete,
 * the cache files, and setting a track as ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Bytes the server answers with for the song; downloaded files and copied sounds are compared
     * byte for byte against it.
     */
    private static final byte[] BODY = "ID3 a small song".getBytes();
    /**
     * Row positions in the recycler, in the order of the saved playlist: the remote song first,
     * the live stream second.
     */
    private static final int REMOTE = 0, LIVE = 1;
    /**
     * Names in the app's files dir: the screen's own file of cache records, and a shared log the
     * tests write so the screen merges it.
     */
    private static final String CACHE_FILE = "Audio581901_cache.dat", SHARED_LOG = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Runs the HTTP handlers off the test thread, so a stalled handler never blocks the looper
     * idling; shutdownNow in tearDown interrupts any handler still waiting.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * requested opens on the first request for the song; release lets a stalled handler answer,
     * and tearDown counts it down so the server can stop.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Every data source the shadow player is asked to prepare, in order, so the last entry is the
     * most recent one played.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Volatile because the test thread sets it and the server's handler threads read it.
     */
    private volatile boolean stall;
    private HttpServer server;
    private String songUri;
    private TestSupport host;
    private ActivityController<Audio581901> controller;
    private Audio581901 activity;

    @Before
    public void setUp() throws Exception {
        // A new process starts without the maps of earlier tests
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        AudioCacheService.registerCacheMap(SHARED_LOG, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Records the source first, then gives every source a 60000 ms duration with no
        // preparation delay, so any track can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // Port 0 lets the system pick a free port, which is read back below to build the song's
        // URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/song.mp3", exchange -> {
            requested.countDown();
            try {
                // With stall set, the answer waits up to 30 s for release; an interrupt from
                // shutdownNow lands in the catch, which closes the exchange with no body.
                if (stall) release.await(30, TimeUnit.SECONDS);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The fixed length tells the client exactly how many bytes to read.
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(BODY);
                }
            } catch (Exception e) {
                // Any failure, including an interrupted stall or a client that has gone away, just
                // closes the exchange.
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        songUri = base + "/song.mp3";
        // The saved playlist the screen loads when fresh, under the id the screen derives
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio581901/playlist_2";
        builder.ownerClassName = Audio581901.class.getName();
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // A remote file at the served path and a live stream at /live, which has no handler on the
        // server; each row's type ("file" or "stream") decides which menu items the row gets.
        builder.addTracks(new String[]{songUri, base + "/live"}, new String[]{"Remote Song", "Live Radio"},
                new String[]{"", ""}, new String[]{"file", "stream"});
        // Saved under the file name the screen reads on start, which is why open() waits for
        // exactly two rows.
        new Playlist.PlaylistFile(builder.build()).save(app, "Audio581901_playlist.json");
    }

    @After
    public void tearDown() {
        // Frees any handler still stalled before the server stops, so it does not sit out its 30
        // s.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The host is created before the screen, and every service the screen starts is reached
     * through it afterwards.
     */
    private void open() throws Exception {
        host = new TestSupport();
        controller = Robolectric.buildActivity(Audio581901.class).setup();
        activity = controller.get();
        host.idle();
        // Rows appear only once the playlist load has finished, so one idle is not enough and the
        // wait polls until both rows exist.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() == 2);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** The row's context menu as a long press builds it, and its item of the group, or null. */
    private MenuItem item(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // Returns the first item of the group; a group the row's current state hides gives null,
        // which the tests assert on.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private void select(int row, int group) throws Exception {
        MenuItem item = item(row, group);
        assertNotNull("menu group " + group, item);
        // onContextItemSelected must report the item as handled; the idle then delivers the
        // intents the choice sent.
        assertTrue(activity.onContextItemSelected(item));
        host.idle();
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to 10 s and idles the host between checks so background results
        // reach the main thread; a timeout fails the test instead of hanging it.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); host.idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void downloadAndPlayCachesTheTrackAndPlaysTheFile() throws Exception {
        open();
        // Group 12 (download) is offered on the remote row before anything is cached, while the
        // live row has no group 11 (download and play).
        assertNotNull(item(REMOTE, 12));
        assertNull(item(LIVE, 11));
        // The wait on isPlaying covers the download too; the checks below show that playback came
        // from the cached file and not from the URL.
        select(REMOTE, 11);
        waitFor(() -> host.service(AudioService.class).isPlaying());
        String path = cache().getFilePath(songUri);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().getItem(songUri).cached);
        assertFalse(host.service(AudioService.class).isStreaming());
        // The last source given to the player is the local cache path, which is why isStreaming is
        // false.
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
        // Once the file is cached, the row drops group 11 and offers group 19, the delete used in
        // the next test.
        assertNull(item(REMOTE, 11));
        assertNotNull(item(REMOTE, 19));
    }

    @Test
    public void cancelStopsAStalledDownload() throws Exception {
        // Set before open() so that the very first request for the song is held by the server.
        stall = true;
        open();
        select(REMOTE, 12);
        // Proves the request reached the server before the cancel, so the cancel hits a download
        // in flight rather than one not yet begun.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        waitFor(() -> cache().getItem(songUri).status == CacheItem.Status.DOWNLOADING);
        // Group 13 cancels the running download.
        select(REMOTE, 13);
        // The server still stalls: the cancel has to break the download off by itself
        waitFor(() -> cache().getItem(songUri).status == CacheItem.Status.CANCELLED);
        // A cancelled download leaves no cached flag and no partial file, and the row offers
        // download again.
        assertFalse(cache().getItem(songUri).cached);
        assertFalse(new File(cache().getFilePath(songUri)).exists());
        assertNotNull(item(REMOTE, 12));
    }

    @Test
    public void resetPositionAndDeleteCachedFile() throws Exception {
        open();
        select(REMOTE, 12);
        waitFor(() -> cache().getItem(songUri).cached);
        File file = new File(cache().getFilePath(songUri));
        assertTrue(file.exists());
        // The screen plays its first track when it opens; pausing it saves its position
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.findViewById(R.id.pause).performClick();
        host.idle();
        // The cached first track has played through the three idled seconds, so the saved position
        // is at least 3000 ms.
        assertTrue(cache().getItem(songUri).progress >= 3000);
        // Group 18 sets the saved position back to 0 and leaves the file alone.
        select(REMOTE, 18);
        assertEquals(0, cache().getItem(songUri).progress);
        // Group 19 deletes the file; the deletion can finish off the main thread, so the test
        // waits for it.
        select(REMOTE, 19);
        waitFor(() -> !file.exists());
        assertFalse(cache().getItem(songUri).cached);
        // With the file gone, the row offers download and play (group 11) again.
        assertNotNull(item(REMOTE, 11));
    }

    @Test
    public void cacheFileKeepsTheRecordsAndTheSharedLogIsMergedOnce() throws Exception {
        host = new TestSupport();
        // The file is written by hand at the path the cache service reports, so it exists before
        // any screen starts.
        File cached = new File(cache().getFilePath(songUri));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), BODY);
        // A separate cache map marking the song as cached, saved as the shared log that the screen
        // merges when it starts.
        AudioCacheMap log = new AudioCacheMap(10, null);
        log.setCached(songUri, true);
        log.writeTo(app.getFileStreamPath(SHARED_LOG));

        controller = Robolectric.buildActivity(Audio581901.class).setup();
        activity = controller.get();
        host.idle();
        // A merge takes the record into the cache and removes the shared log, so both conditions
        // together show that it happened.
        waitFor(() -> cache().getItem(songUri).cached && !app.getFileStreamPath(SHARED_LOG).exists());
        // Closed: the screen unbinds and the system ends the cache service, which saves
        controller.pause().stop().destroy();
        cache().onDestroy();
        host.idle();
        // The save is written in the background, so the test waits for the file before reading it
        // back.
        waitFor(() -> app.getFileStreamPath(CACHE_FILE).exists());
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath(CACHE_FILE)).isCached(songUri));

        // Opened again in a new process: the records come back from the screen's file
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        // The same shared log is written again; this time it must stay, because the records
        // already came from the screen's own file.
        log.writeTo(app.getFileStreamPath(SHARED_LOG));
        open();
        waitFor(() -> cache().getItem(songUri).cached);
        // The row offers delete (19) and hides download (12), so the cached record came back from
        // CACHE_FILE.
        assertNotNull(item(REMOTE, 19));
        assertNull(item(REMOTE, 12));
        assertTrue("merged only once", app.getFileStreamPath(SHARED_LOG).exists());
    }

    /** The song's position as the screen's cache file holds it, or -1 while it can't be read. */
    private int savedProgress() {
        try {
            return AudioCacheMap.readFrom(app.getFileStreamPath(CACHE_FILE)).getItem(songUri).progress;
        } catch (IOException e) {
            // -1 never equals a real position, so the polling loops below keep waiting while the
            // file is missing or only half written.
            return -1;
        }
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsWrittenByTheNextSave() throws Exception {
        open();
        // Progress 1000 is the change the first save must carry.
        cache().setProgress(songUri, 1000);
        // SAVE_CACHE makes the cache service start AudioCacheSaver; its start intent is taken from
        // the started-service list and delivered by hand with startId 1.
        cache().onStartCommand(new Intent(TestSupport.PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 0);
        host.service(AudioCacheSaver.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The main looper stays still here, so the saver's SAVED answer waits while the file is written
        for (long end = System.currentTimeMillis() + 10000; savedProgress() != 1000; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // Playback pauses before the saver's answer arrives
        cache().setProgress(songUri, 2000);
        // Idling now delivers the first save's SAVED answer after the change to 2000, and that
        // answer must not cause the change to be lost.
        host.idle();
        cache().onDestroy();
        host.idle();
        // The save from onDestroy has to write 2000, so a change made while the first save ran is
        // kept for the next save.
        waitFor(() -> savedProgress() == 2000);
    }

    /** The sound of the type is a copy of the track, and the user is told so. */
    private void assertSoundSet(int type, int label) throws Exception {
        // The toast names the sound's label; waiting for it is how the test knows the copy has
        // finished.
        String done = app.getString(R.string.sound_set, app.getString(label));
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // The default URI for the type must open to the same bytes the server sent, so the sound
        // is a copy of the downloaded track.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(BODY, ByteStreams.toByteArray(in));
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        // Write-settings access starts refused, so the screen has to ask for it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        // The ringtone asks for write-settings access, then for the storage permission
        select(REMOTE, 1);
        // Accepting the explanation dialog starts the system's write-settings screen for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result is delivered, and the screen then asks for the
        // storage permission with request code 1.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission answer is delivered by hand with the same request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, R.string.ringtone);
        // With both grants in place, notification (group 2) and alarm (group 3) go straight
        // through without prompts.
        select(REMOTE, 2);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, R.string.notification_sound);
        select(REMOTE, 3);
        assertSoundSet(RingtoneManager.TYPE_ALARM, R.string.alarm_sound);
    }

    @Test
    public void soundThatCannotBeSetShowsItsMessage() throws Exception {
        // Both grants are given up front, so each failure below comes from the track or the
        // device, never from a prompt.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // A live stream cannot be made into a sound; the toast names the sound type that was asked
        // for.
        select(LIVE, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Unmounted storage makes even the remote file fail, with its own message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(REMOTE, 3);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A phone type of none hides the ringtone item (group 1), so a hand-built item with group
        // 1 is selected to reach its message.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(REMOTE, 1));
        RoboMenuItem ringtone = new RoboMenuItem(REMOTE);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        host.idle();
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the failures set a default ringtone or alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Sets the app-op mode the shadow reports for write-settings access, for this app's uid and
     * package.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
