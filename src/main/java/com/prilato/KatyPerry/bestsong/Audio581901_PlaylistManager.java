/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences under "STATUS", so the static helpers
 * can query progress from any ContextWrapper. A load reads a PlaylistFile, rejects it as STALE
 * when older than the requested maximum age, and stores the result in the static currentPlaylist.
 * An expand builds a new playlist from four string-array resources plus the current playlist's
 * modes, replaces currentPlaylist, and can then save it. Cancel intents are caught in
 * onStartCommand as soon as they arrive; the worker checks the cancel state once the load or build
 * returns, and expand and save need a playlist already loaded.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.prilato.KatyPerry.bestsong.Playlist.PlaylistBuilder;
import com.prilato.KatyPerry.bestsong.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio581901_PlaylistManager extends IntentService {
    
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * in this class it is set only after a successful load or expand, and it is the input for both
     * expand and save.
     */
    private static Playlist currentPlaylist;
    
    private android.support.v4.content.LocalBroadcastManager broadcaster;              
    /**
     * Mirrors the value last written to preferences; broadcastError reads it for EXTRA_STATUS, so
     * setStatus must run before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Loader and expander hold the in-flight work so onStartCommand and onDestroy, which run on
     * the main thread, can cancel it while the worker thread is inside it; volatile makes those
     * writes visible across threads.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;

    public Audio581901_PlaylistManager() {
        super("Audio581901_PlaylistManager");
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age, replacing the
     * one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio581901_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, cancelled, failed, missing or unreadable. Status
     * becomes STALE, FRESH, NOT_FOUND or ERROR_LOADING; on cancel or a reported failure it is left
     * as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new PlaylistFile();
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // request rather than from when the read finished.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                long age;
                if (!this.loader.isCancelled())
                    if (!this.loader.hasFailed()) {
                        // Example: now 10,000 and timestamp 4,000 give age 6,000; with a maximum
                        // of 5,000 the playlist is STALE and null is returned, and a timestamp
                        // later than now gives a negative age, which is also STALE.
                        age = now - this.loader.timestamp;
                        // A non-positive maximum age accepts a playlist of any age
                        if ( (maxAgeMillisecs > 0L) && (age < 0L || age > maxAgeMillisecs) ) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                        // AudioService is told about the playlist only on this fresh path, before
                        // onHandleIntent publishes it as currentPlaylist.
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                return playlist;
            } catch (FileNotFoundException e) {
                    errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                    e.printStackTrace();
                    errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status so callers outside the worker thread can see progress; UNKNOWN is
     * returned when no status has been stored yet, and Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences;
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
            preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
            if (preferences != null) {
                if (preferences.contains("STATUS"))
                    playlistStatus = 
                        PlaylistStatus.valueOf(preferences.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    public static String getPrefix() {
            return PREFERENCES_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
            Audio581901_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast;
     * otherwise the status passes through SAVING to SAVED, or to ERROR_SAVING when the write
     * throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("").equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a wrapper around the playlist lets a cancel from
            // onStartCommand reach the save in progress.
            this.loader = new PlaylistFile(playlist);
            if (this.loader == null)
                    return;
        }
        try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
        } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }
    }
    
    /**
     * The field is set before the preferences write, so the broadcast that usually follows carries
     * the new status even if the write is slow.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status=newStatus;
        putStatus("STATUS", newStatus);
    }
    
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before the next step or broadcast.
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Filename and playlist id are optional and added only when non-null; the status extra is
     * always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio581901_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Both helpers read the persisted status, so they answer for the last request that wrote it,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
             PlaylistStatus playlistStatus = readStatus(contextWrapper);
             if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)
             return true;
             else
             return false;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
             PlaylistStatus playlistStatus = readStatus(contextWrapper);
             if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)
             return true;
             else
             return false;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is obtained before any intent is handled; every broadcast method depends
        // on it being set.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running load is marked cancelled here unless the status is SAVING, so an active save
        // is allowed to finish; a running or pending build is always cancelled.
        if (this.status != PlaylistStatus.SAVING &&
            this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = PlaylistFile.StorageState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
           this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
       Playlist playlist;
       Playlist original;
       String filename;
       Intent broadcastIntent;
       int playlistFilesResId;
       int playlistTitlesResId;
       int playlistDescriptionsResId;
       int playlistTrackTypesResId;
       boolean shouldSave;
       Resources resources;
       String[] files;
       String[] titles;
       String[] descriptions;
       String[] trackTypes;
       if (intent!=null) {
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a saved playlist older than one day is treated as stale.
            long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing filename fails immediately with ERROR_LOADING, before any file is touched.
            if ((filename == null) || ("").equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
            // Cancellation takes priority: even a playlist that loaded is reported as
            // CANCELLED_LOADING and not published.
            if (this.cancelled == true || (this.loader!=null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled()))
            {
                   setStatus(PlaylistStatus.CANCELLED_LOADING);
                   broadcastError(filename, null);
                   return;
            }
            else
            {
                   // The not-loaded broadcast carries the status loadPlaylist left behind, such as
                   // STALE or NOT_FOUND, so receivers can tell why.
                   if (playlist==null) {
                       broadcastIntent = new Intent();
                       broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                       broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                       this.broadcaster.sendBroadcast(broadcastIntent);
                   }
                   else {
                       if (playlist != null) {
                           broadcastIntent = new Intent();
                           broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           // currentPlaylist is set before sending so receivers calling
                           // getCurrentPlaylist see the new playlist.
                           Audio581901_PlaylistManager.currentPlaylist = playlist;
                           broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           this.broadcaster.sendBroadcast(broadcastIntent);
                       }
                   }
                return;
            }
        }
        
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            original = Audio581901_PlaylistManager.currentPlaylist;
            if (original != null) {
                String playlistId = original.id;
                // Each resource id defaults to 0 when its extra is absent and is passed unchanged
                // to getStringArray.
                playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                filename = intent.getStringExtra(EXTRA_FILENAME );
                // A null filename still yields true when the flag is set, because "".equals(null)
                // is false; savePlaylist then reports ERROR_SAVING.
                shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before this point skips the build and sends
                // CANCELLED_EXPANDING at once.
                if (this.cancelled == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    playlist = null;
                }
                else if (original != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the original id and name, and the next lines copy
                        // its owner class and its expand, shuffle and repeat modes.
                        this.expander = new PlaylistBuilder(original.id, original.name);
                        if (this.expander != null) {
                            files = resources.getStringArray(playlistFilesResId);
                            titles = resources.getStringArray(playlistTitlesResId);
                            descriptions = resources.getStringArray(playlistDescriptionsResId);
                            trackTypes = resources.getStringArray(playlistTrackTypesResId);
                            PlaylistBuilder playlistBuilder = this.expander;
                            playlistBuilder.ownerClassName = original.ownerClassName;
                            playlistBuilder.expandMode = original.expandMode;
                            playlistBuilder.shuffleMode = original.shuffleMode;
                            playlistBuilder.repeatMode = original.repeatMode;
                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                }
                else
                {
                    playlist = null;
                }
                // A cancel during the build overrides its result, so nothing is published or
                // saved.
                if (this.expander != null && this.expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (  playlist != null ) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, before currentPlaylist is
                    // replaced with it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio581901_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(playlist, filename);
                    }
                }
                else if (!this.cancelled) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
                return;
            }
            // With no current playlist there is nothing to expand, so the error carries neither
            // filename nor playlist id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
            
               // Saving always writes currentPlaylist; SAVING is set here and again inside
               // savePlaylist once the arguments pass its checks.
               if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio581901_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
                }
               
                   // By the time a cancel reaches the worker, onStartCommand has already acted on
                   // it, so nothing is left to do.
                   if (ACTION_CANCEL.equals(action)) {
                return;
                }
                
       }
    }
    
    // Cancel requests are handled here, on delivery, instead of being queued behind the running work
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread while the worker may still be inside a load or build;
    // super.onStartCommand still queues the intent, which onHandleIntent later ignores.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        this.cancelled = true;
        if (this.loader != null) {
        this.loader.state = PlaylistFile.StorageState.CANCELLED;
        }
        if (this.expander != null) {
        this.expander.cancel();
            }
        // Asking the service to stop leads to onDestroy, which repeats the cancellation for any
        // loader or builder still running.
        this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Name of the private preferences file that holds the "STATUS" entry used by setStatus and
     * readStatus.
     */
    private static final String PREFERENCES_NAME = "com.example.KatyPerry.bestsong.Audio581901.PlaylistManager";

    /**
     * The preferences name followed by a dot, returned by getPrefix.
     */
    public static final String PREFERENCES_PREFIX = "com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.";
            
    private static final String PACKAGE = "com.example.KatyPerry.bestsong.";

    public static final String 
    ACTION_LOAD = "com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.action.LOAD",
    ACTION_SAVE = "com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.action.SAVE",	
    ACTION_EXPAND   = "com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.action.EXPAND",    
    ACTION_CANCEL   = "com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.action.CANCEL";
	
    /**
     * Extra keys are built from PACKAGE, so they share one namespace with the actions and
     * broadcasts.
     */
    public static final String 
    EXTRA_FILENAME = PACKAGE + "PlaylistManager.extra.FILENAME",
    EXTRA_PLAYLIST_ID = PACKAGE + "PlaylistManager.extra.PLAYLIST_ID",
    EXTRA_MAX_AGE_MILLISECS = PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS",
    EXTRA_STATUS = PACKAGE + "PlaylistManager.extra.STATUS",
    EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    EXTRA_FILES_RES_ID = PACKAGE + "PlaylistManager.extra.FILES_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = PACKAGE +"PlaylistManager.extra.TRACK_TYPES_RES_ID",					  
    EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",			   
    EXTRA_TITLES_RES_ID = PACKAGE + "PlaylistManager.extra.TITLES_RES_ID";
			
    public static final String 
    BROADCAST_PLAYLIST_LOADED = PACKAGE + "Audio581901.PlaylistManager.broadcast.PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_SAVED = PACKAGE + "Audio581901.PlaylistManager.broadcast.PLAYLIST_SAVED",
    BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE +"Audio581901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "Audio581901.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
    BROADCAST_ERROR = PACKAGE + "Audio581901.PlaylistManager.broadcast.ERROR";
				
    /**
     * 1000 × 60 × 60 × 24 × 1 = 86,400,000 ms, one day; the L suffixes keep the product in long
     * arithmetic.
     */
    public static final long 
    DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L * 1L;
    
}
