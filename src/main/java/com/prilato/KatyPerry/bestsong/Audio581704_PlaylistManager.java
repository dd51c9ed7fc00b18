/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome through in-process local broadcasts. Progress is kept both in a field and
 * in private shared preferences, so other components can poll it through the static status helpers
 * without a service instance. A loaded or expanded playlist becomes the static current playlist,
 * which the expand and save actions then read, so a load or a setCurrentPlaylist call must come
 * before them. A cancel intent is caught in onStartCommand as soon as it arrives and sets flags
 * that the worker checks after each long step, and onDestroy also cancels file and builder work
 * still in flight.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio581704_PlaylistManager extends IntentService {
	
	/**
	 * Preference file and key under which saveStatus writes the status name and readStatus reads
	 * it back.
	 */
	private static final String PREFS_NAME = "com.sampledev.KatyPerry.bestsong.Audio581704.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	private static final String INTENT_PREFIX = "com.sampledev.KatyPerry.bestsong.Audio581704.PlaylistManager";
	private static final String ACTION_PREFIX = INTENT_PREFIX + ".action.";
	private static final String EXTRA_PREFIX = "com.sampledev.KatyPerry.bestsong.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/** Values <= 0 disable the staleness check; when missing, one day is used */
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PREFIX = INTENT_PREFIX + ".broadcast";
	public static final String BROADCAST_ACTION_PREFIX = BROADCAST_PREFIX + ".";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Shared by every instance of the service and by callers of the static accessors, so it
	 * outlives a single service run and holds the latest successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent works on the worker thread; they hold the file and builder of the latest
	 * operation so that operation can be cancelled.
	 */
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only in onStartCommand and not cleared anywhere in this class, so once true it stays
	 * true for the rest of this instance's life.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Mirrors the last value passed to setStatus; the broadcasts read its name from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio581704_PlaylistManager() {
		super("Audio581704_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public static String getPrefsPrefix() {
		return INTENT_PREFIX + ".";
	}
	
	/**
	 * These read the persisted status, not the field, so they work from any context.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus thisStatus = readStatus(contextWrapper);
		return thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus thisStatus = readStatus(contextWrapper);
		return thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * A max age of 0 turns the staleness check off, so this LOAD intent accepts a playlist file of
	 * any age.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio581704_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Disable staleness check
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted service can be handed a null intent, and there is nothing to do then.
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, one day (86,400,000 ms) is used.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
			// Missing names are rejected before storage is touched; the error broadcast carries
			// ERROR_LOADING and omits the filename when it was null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylistFile(filename, maxAge);
			
			
			// Cancellation wins over any result, so even a playlist that did load is dropped and
			// reported as CANCELLED_LOADING.
			if (cancelRequested || 
					(storage != null && storage.isCancelled()) || 
					(expander != null && expander.isCancelled())
			   ) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			} else if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static reference is updated before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					// Broadcast the intent
					localBroadcastManager.sendBroadcast(loadedIntent);
				}				
				
			} else {
				// Reached for a stale, missing or unreadable file; the status extra carries what
				// loadPlaylistFile set, so receivers can tell these apart.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				
				// Broadcast the intent
				localBroadcastManager.sendBroadcast(notLoadedIntent);
				
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist playlist;
			String playlistId;
			setStatus(PlaylistStatus.EXPANDING);
			
			// The expansion starts from currentPlaylist.
			playlist = currentPlaylist;
			
			// Expansion needs a prior load or setCurrentPlaylist; with neither, it reports
			// ERROR_EXPANDING with no playlist id.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			
			
			// A missing id defaults to 0, which is not a valid resource, so getStringArray below
			// would fail; callers must pass all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so a save is still attempted and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelRequested) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
			} else if (playlist != null) {
				
				Resources resources = getResources();
				
				if (resources != null) {
					
					// The builder goes into the field before the long build, so a cancel or
					// onDestroy on the main thread can reach it. The id, name and four modes are
					// copied so the expanded playlist keeps the original's settings.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					
					if (expander != null) {
						String[] fileNames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						expander.ownerClassName = playlist.ownerClassName;
						expander.expandMode = playlist.expandMode;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						
						playlist = expander.addTracks(
							fileNames, 
							titles, 
							descriptions, 
							trackTypes
						).build();
					} else playlist = null;
				} else playlist = null;
			}
			
			// A builder cancelled during the build still returns a result, and this check discards
			// it.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				
		        if (playlist != null) {
		        	Intent expandedIntent = new Intent();
		        	expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		        	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	currentPlaylist = playlist;
		        	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        	
		        	// Broadcast the intent
		        	localBroadcastManager.sendBroadcast(expandedIntent);
		        }
		        
		        // The save runs after the expanded broadcast, so receivers see EXPANDED before
		        // SAVED or ERROR_SAVING.
		        if (saveAfterExpanding) {
		        	savePlaylist(playlist, saveFilename);
		        }
			} else if (!cancelRequested) {
				// Not sent when cancelRequested is set, because the cancelled branch above has
				// already broadcast.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if none is loaded, this reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
        }
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. This lets a CANCEL
	 * reach work already running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistFile.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the file is left alone; otherwise a load or save still
		// running is marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistFile.StorageState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored text names no constant.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The field and the preferences are updated together, so this instance's broadcasts and the
	 * static readers agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS_KEY, newStatus);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (
				playlist == null || 
				filename == null || 
				"".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		storage = new Playlist.PlaylistFile(playlist);
		
		if (storage == null) {
			return;
		}
		
		// Both outcomes end in a broadcast, and an IOException becomes ERROR_SAVING with the
		// filename attached.
		try {
			storage.save(this, filename);			
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistFile();
		if (storage != null) {
			try {
				long currentAge, now = System.currentTimeMillis();
				storage.load(this, filename);
				
				// A cancelled or failed load returns null without setting a new status here.
				if (storage.isCancelled() || storage.hasFailed()) {
					// Cancelled or an error occurred
				} else {
					currentAge = now - storage.timestamp;
					// When maxAge > 0, a timestamp in the future (negative age) or one older than
					// maxAge marks the file STALE and returns no playlist. Example: maxAge
					// 86,400,000 and age 90,000,000 gives STALE; maxAge 0 skips the check.
					if (maxAge > 0 && (currentAge < 0 || currentAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // Broadcast the intent
        localBroadcastManager.sendBroadcast(intent);		
	}

	/**
	 * The current status name is always attached; the filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		// commit writes synchronously, so a readStatus call right after setStatus sees the new
		// value.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

}
