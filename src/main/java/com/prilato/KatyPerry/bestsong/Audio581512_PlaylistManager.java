/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query progress through
 * the static is... helpers without binding. A successful load or expansion replaces the static
 * currentPlaylist and notifies AudioService; expansion and save then read their input from that
 * same static field. Cancel requests are handled in onStartCommand on the main thread, which flags
 * and cancels whichever loader or builder the worker is using, which is why those fields are
 * volatile.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio581512_PlaylistManager extends IntentService {
    /**
     * Actions share the prefix returned by getActionPrefix, while the extras below use a different
     * prefix, so senders and receivers must use these constants rather than building the strings
     * themselves.
     */
    public static final String ACTION_LOAD = "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager" + ".action.LOAD";
    public static final String ACTION_SAVE = "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager" + ".action.SAVE";
    public static final String ACTION_EXPAND = "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager" + ".action.EXPAND";
    public static final String ACTION_CANCEL = "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager" + ".action.CANCEL";
    public static final String BROADCAST_ERROR = "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager" + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
     static final String EXTRA_FILENAME = "com.prilato.KatyPerry.bestsong.PlaylistManager" + ".extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.prilato.KatyPerry.bestsong.PlaylistManager" + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.prilato.KatyPerry.bestsong.PlaylistManager" + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilato.KatyPerry.bestsong.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilato.KatyPerry.bestsong.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int; it is the maximum cache age used
     * when a load intent carries no EXTRA_MAX_AGE_MSECS.
     */
    static final long ONE_DAY = 1000 * 60 * 60 * 24 /* ms * s * min * h */;
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.KatyPerry.bestsong.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MSECS = "com.prilato.KatyPerry.bestsong.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_BROADCAST_STATUS = "com.prilato.KatyPerry.bestsong.PlaylistManager" + ".extra.STATUS";
    public static final String EXTRA_BROADCAST_PLAYLIST_ID = "com.prilato.KatyPerry.bestsong.PlaylistManager" + ".extra.PLAYLIST_ID";
    private static final String STATUS = "STATUS";
    /**
     * Puts a maximum age of 0, which turns off the staleness test in loadPlaylist, so a saved file
     * of any age is accepted; without this extra onHandleIntent would fall back to ONE_DAY.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio581512_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);

        return intent;
    }
    /**
     * Static, so it outlives a single service instance; setCurrentPlaylist, a successful load and
     * a successful expansion each replace it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written by the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread; holds the file object of the latest load or save.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so any later load handled by this instance
     * ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public  Audio581512_PlaylistManager() {
        super("Audio581512_PlaylistManager");
    }

     /**
      * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the enum name that
      * storeStatus wrote.
      */
     static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot; storeStatus
        // must use the same name, or status queries would read a different file.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            state = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return state;
    }

    public static String getActionPrefix() {
        return "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio581512_PlaylistManager.currentPlaylist = playlist;

    }

    /**
     * A null or empty filename, or an IOException, leads to ERROR_SAVING and an error broadcast
     * carrying the filename, which may be null; success sets SAVED and then sends the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean succeeded = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field rather than a local so a cancel or onDestroy can reach
            // the file object while it is saving.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null)
                try {
                    playlistLoader.save(this, filename);
                    succeeded = true;
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts read the in-memory field and the static helpers read the stored copy, so both are
     * updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status is current, so every caller sets the failure status before
        // calling this.
        intent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus issued after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only for a fresh, successful read; in all other cases it returns null and
     * the status says why: NOT_FOUND, ERROR_LOADING or STALE, or still LOADING if the loader was
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null)
            try {
                // Taken before the load, so time spent reading the file does not count toward its
                // age.
                long referenceTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // Only a positive maximum age can make the file stale.
                    long age = referenceTime - playlistLoader.timestamp;
                    // Example: with maxCacheAge 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, so the file is stale; a timestamp in the future gives a negative
                    // age and is also stale.
                    boolean outdated = maxCacheAge > 0 && (age < 0 || age > maxCacheAge);

                    if (outdated) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException enfe) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }


        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

     /**
      * These helpers use the stored status, so they work from any component that has a
      * ContextWrapper, even while no service instance exists.
      */
     static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(readStatus(context));
    }

     static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

     static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this manager, so only receivers registered with
        // LocalBroadcastManager in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // Marks the file object cancelled only while it is still loading or saving.
            if (playlistLoader != null
                    && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.state = Playlist.PlaylistFile.StorageState.CANCELLED;
        }

        // Cancels the builder only while it is running or pending.
        if (playlistBuilder != null
                && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so load, expand and save requests never overlap each
        // other, though cancel requests arrive concurrently through onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, ONE_DAY);
                Playlist playlist = null;
                // Order of cases: empty name is an error; a loaded playlist with nothing cancelled
                // is announced; a failed load with nothing cancelled sends NOT_LOADED; anything
                // cancelled ends as CANCELLED_LOADING. A playlist cancelled after loading has
                // already been passed to AudioService and marked FRESH before this last case runs.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if ((playlist = loadPlaylist(filename, maxCacheAge)) != null
                        && !cancelled
                        && ((playlistLoader == null || !playlistLoader.isCancelled()))
                        && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else if (!(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled()))) {

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status left by loadPlaylist (NOT_FOUND, STALE, ERROR_LOADING or LOADING)
                    // tells receivers why the playlist was not loaded.
                    broadcast.putExtra(EXTRA_BROADCAST_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion has no input of its own other than resources; it rebuilds the current
                // playlist, and without one it goes straight to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                Playlist expanded = null;
                String sourceId = null;

                if (source != null) {
                    sourceId = source.id;

                    // Ids default to 0, which is not a valid resource id, so callers must supply
                    // all four arrays for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables the save here; a missing (null) filename
                    // with the flag set still reaches savePlaylist, which then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);

                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the source id and name, so the expanded playlist
                            // is announced under the same id.
                            playlistBuilder =
                                    new Playlist.PlaylistBuilder(source.id, source.name);

                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                // Copies owner and the expand, shuffle and repeat modes so the
                                // expanded playlist behaves like the one it replaces.
                                playlistBuilder.ownerClassName = source.ownerClassName;
                                playlistBuilder.expandMode = source.expandMode;
                                playlistBuilder.shuffleMode = source.shuffleMode;
                                playlistBuilder.repeatMode = source.repeatMode;

                                expanded = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked before the result, because onStartCommand may cancel the builder
                    // while build runs; the final error case is skipped when the service-wide flag
                    // was set.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);

                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, so the stored status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, saveFilename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; with no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * work the worker thread is already doing; the cancel intent is still passed to super and
     * later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.StorageState.CANCELLED;

                if (playlistBuilder != null)
                    playlistBuilder.cancel();

                // Stopping the service leads to onDestroy, which cancels the builder and the
                // loader again if they are still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
