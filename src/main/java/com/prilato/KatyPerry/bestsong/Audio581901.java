/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, while playback
 * runs in a bound AudioService and download state lives in a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or asks Audio581901_PlaylistManager to
 * load or expand it, and PlaylistManagerReceiver installs the result, merges it into the service
 * and redraws the RecyclerView. onStart binds both services and registers three local-broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so many callers test the service for
 * null first. Row context menus put the action in the group id and the track index in the item id;
 * ringtone actions pass a write-settings step and then a storage-permission step, carrying
 * pendingPermissionType and pendingPermissionTrack between them. Track info uses managed dialogs:
 * showing the progress dialog starts a background lookup in onPrepareDialog, and showTrackInfo
 * later swaps in the info dialog.
 */
package com.prilato.KatyPerry.bestsong;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio581901
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	private static boolean verboseLogging = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio581901_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio"; // do not localize
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
	    return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 means no swatch color: toolbarColor and the music controls bar are
		// then left as they are, while the foreground colors below are applied in every case.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// Passing -1 on makes applyToolbarColors fall back to the toolbar theme's text color.
		applyToolbarColors(foregroundColor);
	}
	
	// Settings
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Resource id of the app name used in share text when nothing better is available; -1 means
	 * not yet looked up, and onCreate fills it from AppName.getDefaultResId.
	 */
	int shareFallbackRes = -1;
	
	/**
	 * Request code for the system write-settings screen; it must differ from the
	 * storage-permission request codes 1 to 3, which are the pending ringtone types themselves.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Pending ringtone action carried across the asynchronous permission steps: type 1 is
	 * ringtone, 2 notification sound, 3 alarm sound, and -1 in either field means nothing is
	 * pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * Builds the share sentence for one item by formatting listening_to with either the title plus
	 * optional details and link, or the bare URI when there is no title. Example: title "Song",
	 * artist "A", no album, year "2001" gives "Song (A, 2001)", followed by a space and the item's
	 * URI when isShareableLink is true. A null item, or one without title and URI, formats an
	 * empty string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		// Build text to share
		String result = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				String text = title;
				// The parenthesis appears only if at least one of artist, album or year is
				// non-empty, and ", " goes only between the parts present; album "B" alone gives
				// "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// The URI is appended only for items that report a shareable link, so other items
				// are shared by their text alone.
				if (audioItem.isShareableLink()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
				result = text;
			}
			else {
				// Without a title the URI is used bare, with no details and no link check.
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					result = audioItem.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}
	
	/**
	 * Records the pending action first, since both the rationale dialog and the permission request
	 * return later through callbacks that read these fields. The storage permission request uses
	 * the ringtone type (1 to 3) as its request code, which is how onRequestPermissionsResult
	 * picks the RingtoneManager type. When the permission is already granted the service is
	 * started at once and the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(final int type, final int currentTrack) {
		pendingPermissionType = type;
		pendingPermissionTrack = currentTrack;
		// See if we have permission to write to External Storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // We do not have external storage permission
			// See if we should request permission, or explain that we need it
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	// Explain to user why we need to write to storage
		    	showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int button) {
						// OK asks the system for the storage permission with the pending type as
						// request code; Cancel or any other button drops the pending action.
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
						        ActivityCompat.requestPermissions(
						        	Audio581901.this,
			                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
			                        pendingPermissionType);
						        break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Dismissing the rationale dialog without a button also drops the pending
					// action, so a later result cannot act on it.
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
		    	// Returns without clearing the pending fields, because the dialog buttons and the
		    	// permission callback still need them.
		    	return;
		    }
		    else {
		    	// Set up asynchronous request
		    	// Callback is onRequestPermissionsResult
		        ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                    pendingPermissionType);
			    // The answer arrives in onRequestPermissionsResult, which clears the pending
			    // fields itself.
			    return;
		    }
		}
		// Already have external storage permission
		switch (type) {
			// Maps the menu type to the RingtoneManager type; any other value starts nothing but
			// still clears the pending action below.
			case 1:
				startSetRingtoneService(currentTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(currentTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(currentTrack, RingtoneManager.TYPE_ALARM);
				break;
		}
		// Clear pending permission action
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-live
	 * item and, for ringtones only, a phone radio; the first failed check shows a toast and stops.
	 * On success SetRingtoneService receives the item, the playlist's asset folder and the
	 * RingtoneManager type, and replies with the broadcasts SetRingtoneReceiver is registered for.
	 */
	private void startSetRingtoneService(final int index, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			// getTypeLabel throws for types other than ringtone, notification or alarm; every
			// caller here passes one of those three.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// Live-stream items are refused for all three sound types.
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs a phone radio; notification and alarm sounds may still be
		// set on devices without one.
		if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.prilato.KatyPerry.bestsong.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.prilato.KatyPerry.bestsong.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
		intent.putExtra("com.prilato.KatyPerry.bestsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the button constant it
	 * receives; the cancel listener covers back presses and outside taps, which trigger no button.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	// UI
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; it is saved only while the dialog
	 * shows, restored in onCreate with 0 as default, and reset to 0 for each newly shown item.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the info dialog, kept in fields so they survive recreation through the instance
	 * state and can refill a rebuilt dialog; a null or empty value hides its section, except the
	 * title, which falls back to track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Swatch background color of the toolbar, copied onto the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text sent to the track title view, kept even when the view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a title may be
	 * overwritten or cleared.
	 */
	private String statusText;
	
	// Track info
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_PROGRESS_PLEASE_WAIT = 3;
	/**
	 * Item whose info is being looked up; while non-null it is saved in the instance state, and
	 * onCreate treats its presence as a lookup in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Called when a lookup finishes: the request fields are cleared at once on the calling thread,
	 * and the dialog work is posted to the handler, which was created with the activity and so
	 * runs on the main thread. The posted steps remove the progress dialog before filling the
	 * fields and showing the info dialog, so the two never overlap.
	 */
	void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
		trackInfoTask = null;
		pendingItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
				@Override
				public void run() {
					// Get rid of existing dialog
					removeDialog(DIALOG_PROGRESS_PLEASE_WAIT);
					// Build track info
					populateTrackInfo(audioItem, listenerStats);
					// Scroll to top
					trackInfoScrollY = 0;
					// Show track info dialog
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog because onPrepareDialog skips
					// filling the views while it is false.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
    		});
    	}
	}
	
	/**
	 * Fills the dialog fields from the item and, for live streams, the listener statistics;
	 * artist, album and year are cleared in both branches, so those sections stay hidden.
	 * Statistics that are null or the very object returned by ListenerStats.empty(), compared by
	 * reference, count as none.
	 */
	private void populateTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
		if (listenerStats != null && listenerStats != ListenerStats.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title goes under the item title after two line separators: item
			// "Radio" and song "Live Set" give "Radio", a blank line, then "Live Set".
			if (listenerStats.getSongTitle().length() > 0)
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle();
			else
				trackInfoTitle = audioItem.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			// Five lines: online or offline (any status other than 0 counts as online), current
			// and unique listeners, peak, maximum and bitrate, each from its own format string.
			trackInfoShoutcast = getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
				getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate, listenerStats.bitrate);
			trackInfoDescription = audioItem.description;
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = audioItem.description;
		}
	}
	
	/**
	 * Last stream URI recorded as failing, restored from and saved under the key "LastBad7Html";
	 * it is volatile and package-visible, so other classes in the package may set it from other
	 * threads. Live-stream lookups for exactly this URI are skipped.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True for any non-null URI that differs from lastBadHtml; a null URI is never new, and while
	 * lastBadHtml is null every non-null URI is.
	 */
	private boolean isNewHtml(final String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Drops the finished lookup, so instance state saved after this point won't restart it.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * The trackInfo* fields hold a new item: it is shown from the top. onPrepareDialog fills the
	 * dialog views from the fields when DIALOG_TRACK_INFO is shown.
	 */
	void applyTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops an earlier track info dialog, so the next showDialog creates it with a fresh view.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}
	
	// Refresh playlist menu item
	private MenuItem refreshMenuItem;
	/**
	 * refreshAnimating records a spinner that showRefreshAction could not apply yet because the
	 * menu item did not exist; needRefresh decides whether the refresh item stays in the menu.
	 * Both survive recreation through the instance state.
	 */
	private boolean refreshAnimating;
	private boolean needRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	
	// ListView
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Playlist
	private SeekBar seekBar;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is consumed
	 * once, by onServiceConnected or refreshPlaylistView, whichever finds both playlist and
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a first creation not started from a notification; then track 0 is started once
	 * playlist and service are both available, unless an explicit autoPlayTrack is given.
	 */
	private boolean autoPlayPending;
	/**
	 * True from the moment the info dialog is shown until its OK button or a cancel clears it;
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the resource-defined tracks need expanding through the playlist manager; it selects
	 * load or expand in onCreate and onRestart and enables saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Playlist shown by this screen; when the service already holds the same playlist, this field
	 * is replaced by the service's instance so both share one current index.
	 */
	private Playlist playlist;
	private CacheObserver cacheObserver;
	
	// Audio service
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		// On connection the service instance is taken from the binder, the playback UI is
		// refreshed, and the playlists are reconciled: a non-empty service playlist that is the
		// same playlist replaces the activity's copy, an empty one is given the activity's
		// playlist, and a different non-empty one is left alone. Then any pending autoplay runs,
		// and playTrack itself hands the activity's playlist to the service.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
		    // Cast the IBinder and get AudioService instance
		    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
		    // Set bound status
		    serviceBound = true;
		    
		    // Update playback UI
		    updatePlaybackUi();

		    // Update blinker
		    if (audioService != null) {
		    	// When the service is paused on this screen's playlist, the blinking elapsed time
		    	// is started here too, as the Paused broadcast handler does.
		    	if (isCurrentPlaylistPlaying()) {
			    	final AudioService.PlayerState playerState = audioService.getPlayerState();
			    	if (playerState == AudioService.PlayerState.Paused) {
				    	if (blinkTimer != null) {
				    		blinkTimer.start();
				    	}
			    	}
		    	}
		    }

	    	// Is playlist for service playing?
		    if (playlist != null && audioService != null) {
		    	final Playlist servicePlaylist = audioService.getPlaylist();	
		    	// A null or empty service playlist counts as not playing, so the activity's
		    	// playlist is installed with no resume position and no resume on start.
		    	if (servicePlaylist != null && servicePlaylist.size() != 0) {
		    		// Already playing a playlist, so update activity playlist
		    		if (playlist.isSamePlaylist(servicePlaylist)) {
		    			// The service's instance replaces the activity's so index and player state
		    			// are shared, and the adapter is pointed at it.
		    			playlist = servicePlaylist;
		    			audioService.resumePosition = 0;
		    			audioService.setResumeOnStart(false);
		    			final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		    			if (adapter != null) {
		    				adapter.setPlaylist(servicePlaylist);
		    			}
		    		}
		    	}
		    	else {
		    		// Not playing a playlist
		    		// Set playlist for audio service
		    		audioService.setPlaylist(playlist);
	    			audioService.resumePosition = 0;
		    		audioService.setResumeOnStart(false);
		    	}
		    	// See if we are starting activity from notification
		    	// If so, we'll autoplay selected track in playlist
		    	if (autoPlayTrack >= 0) {
		    		playTrack(autoPlayTrack);
		    		autoPlayTrack = -1;
		    		autoPlayPending = false;
		    	}
		    	else {
		    		// If nothing was selected when activity was launched,
		    		// start with the first track
		        	if (autoPlayPending) {
		        		playTrack(0);
		        		autoPlayPending = false;
		        	}
		        }
	    	}
		    // Make sure repeat and shuffle buttons are updated
		    updateShuffleIcon(getShuffleMode());
		    // Icons are redrawn last, after the playlist may have been replaced above.
		    updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
		    // Only the flag is cleared; audioService keeps its last reference.
		    serviceBound = false;
		}
	};
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connection the shared cache log is merged, this screen's cache file is selected, and
		// then a CacheSyncTask reconciles the playlist items with the cache; onStop cancels that
		// task.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
		    // Cast the IBinder and get AudioCacheService instance
		    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		    cacheBound = true;
			// Read CacheLog
			cacheService.mergeCache("audio_cache.dat");
			// Read cached CacheItem info
			cacheService.setCurrentFile("Audio581901_cache.dat");
			// Sync the cache states of the playlist items (cancelled in onStop)
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio581901.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// cacheService keeps its last reference, so code that only tests cacheService for null
			// still finds it after a disconnect.
			cacheBound = false;
			cacheObserver = null;
		}
	};
	
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.prilato.KatyPerry.bestsong.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.prilato.KatyPerry.bestsong.SetRingtoneService.ERROR".equals(action);
			}
		}

	}
	
	// Playlist manager
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Handles replies from Audio581901_PlaylistManager: loaded and expanded playlists are
	 * installed, a failed load starts an expansion, saves are ignored, and an expansion error only
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Was service playing our old playlist?
		    	final boolean isCurrentPlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The current modes are read before the swap and copied onto the new playlist, so
				// a reload keeps the user's shuffle and repeat choices.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio581901_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Set mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Update service
					mergePlaylist(playlist);
					// Refresh view
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Re-save playlist
					savePlaylist();
					// Update service
					if (isCurrentPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					// Update playback UI
					updatePlaybackUi();
				    // Update blinker
				    if (audioService != null) {
				    	if (isCurrentPlaylistPlaying()) {
					    	final AudioService.PlayerState playerState = audioService.getPlayerState();
					    	if (playerState == AudioService.PlayerState.Paused) {
						    	if (blinkTimer != null) {
						    		blinkTimer.start();
						    	}
					    	}
				    	}
				    }
				}
			}
			else if ("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand a playlist item
				expandPlaylist();
			}
			else if ("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Was service playing our old playlist?
		    	final boolean isCurrentPlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio581901_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Same steps as the load path without the save and without the playback UI
					// refresh.
					playlist = newPlaylist;
					// Set mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Update service
					mergePlaylist(playlist);
					// Refresh view
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Update service
					if (isCurrentPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Task completed so remove item from action bar
				hideRefreshAction();
			}
			else if ("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
				// one of its constants; only ERROR_EXPANDING changes anything here, by stopping
				// the spinner expandPlaylist started.
				final String statusString = intent.getStringExtra("com.example.KatyPerry.bestsong.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Task completed so remove item from action bar
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hand the reloaded playlist to the audio service, keeping the current track
	private void mergePlaylist(final Playlist newPlaylist) {
		// With a service playlist whose contents differ but which is the same playlist, the
		// current index is carried over; when it is a different playlist altogether the method
		// returns without touching the service. In the remaining cases the service's player state
		// is copied and the service ends with newPlaylist and resume position 0.
		if (audioService == null || newPlaylist == null) return;
		final Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.validateState();
			if (!servicePlaylist.hasSameContents(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is trusted only if its item equals the service's current
				// item; otherwise the current item is searched in the new playlist by item, then
				// by URI. Example: the service plays "b.mp3" at index 3, but item 3 of its list is
				// another track, and "b.mp3" sits at 5 in the new list, so index becomes 5.
				if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						index = -1;
					}
				}
				// An index of -1 or past the end leaves the new playlist's current index as it
				// was.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The player state is copied whether or not the index was moved.
			newPlaylist.playerState = audioService.getPlayerState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.resumePosition = 0;
	}
	
	// Playback and seeking
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Cached title view; playTrack and onStop set it to null, which makes setTrackTitle look it up
	 * again and makes updatePlaybackUi rewrite the title.
	 */
	private TextView trackTitleView;
	/**
	 * Tint for shuffle and repeat icons in their inactive state; applyToolbarColors recomputes it
	 * from the toolbar theme.
	 */
	private int iconColor = -536870913;

	// Shuffle and repeat
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		// Update shuffle indicator
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current drawable and tints it with highlightColor; SEQUENTIAL and
			// any other mode reset the shuffle drawable tinted with iconColor.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity playlist, reshuffling it for SHUFFLE, and to the service's
	 * playlist, then updates the icon, stores the mode and shows the optional confirmation. The
	 * service copy is shuffled separately only when there is no activity playlist or
	 * sharesOrderWith returns false for it.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String confirmText) {
    	Playlist servicePlaylist = null;
		// Update UI playlist and reshuffle
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Update service playlist
		if (audioService != null) {
			// Get current playlist so we can update it
			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist == null || !servicePlaylist.sharesOrderWith(playlist)) {
						servicePlaylist.shuffle();
					}
				}
			}
		}
		// Update indicator
		updateShuffleIcon(shuffleMode);
		// Save shuffle mode to SharedPreferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, and getShuffleMode reads this preference before any
				// playlist, so the stored value is what later reads return.
				editor.putString(PREV_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (confirmText != null && confirmText.length() > 0) {
			showToast(confirmText);
		}
	}
	
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		// Update repeat indicator
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both in highlightColor; unknown values fall back to the
			// OFF look.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
		
	}
	
	/**
	 * Updates service, playlist, icon and stored preference in that order, then shows the optional
	 * confirmation; a missing service or playlist is skipped.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String confirmText) {
		// Update service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Update playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Update indicator
		updateRepeatIcon(repeatMode);
		// Save repeat mode to SharedPreferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREV_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (confirmText != null && confirmText.length() > 0) {
			showToast(confirmText);
		}
	}

	// Cache
	private CacheSyncTask cacheTask;
	/**
	 * Preferences file for the shuffle and repeat modes, opened by name; the list position uses
	 * getPreferences instead, a separate file tied to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.KatyPerry.bestsong.AudioActivity", MODE_PRIVATE);
	}
	
	private static final String PREV_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREV_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * True only when the cache service is bound and a file exists at the path it gives for the
	 * URI; CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFile(final String uri) {
		if (cacheService == null) return false;
		if (uri != null && uri.length() > 0) {
			final String fileName = cacheService.getFilePath(uri);
			final File file = new File(fileName);
			return file.exists();
		}
		return false;
	}
	
	/**
	 * Stored preference first, then the playlist, then the service, then OFF. Because
	 * loadSavedRepeatMode returns OFF when nothing is stored, the fallbacks are reached only if
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result;
		result = loadSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}
	
	/**
	 * Same order as getRepeatMode with SEQUENTIAL as the stored default, so playlist and service
	 * are consulted only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result;
		result = loadSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// RepeatMode constant.
			result = Playlist.RepeatMode.valueOf(prefs.getString(PREV_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}
	
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString(PREV_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}
	
	/**
	 * Null and empty messages are ignored; a single Toast is created once and reused, its text
	 * replaced on each call.
	 */
	private void showToast(final String message) {
		if (message == null) return;
		if (message.length() <= 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	private void restoreListScroll() {
		// Scrolls to the row index saveListState stored, 0 when none was saved.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager == null) return;
		// No row fully visible yields NO_POSITION; it is stored as 0 so restoreListScroll always
		// gets a valid position.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Chooses highlightColor from the given foreground or, for -1, from the toolbar theme's text
	 * color; if that theme attribute is missing highlightColor keeps its earlier value. iconColor
	 * is the theme's secondary text color with highlightColor passed as fallback. Controls and
	 * time texts get highlightColor and the shuffle and repeat icons iconColor, through local
	 * lookups that leave the cached view fields untouched.
	 */
	private void applyToolbarColors(int toolbarForegroundColor) {
		if (toolbarForegroundColor == -1) {
			int textColorToolbarResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (textColorToolbarResId != 0) {
				toolbarForegroundColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, textColorToolbarResId));
				highlightColor = toolbarForegroundColor;
			}
		}
		else {
			highlightColor = toolbarForegroundColor;
		}

		// Set icon colors
		iconColor = highlightColor;
		int textColorToolbarResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (textColorToolbarResId != 0) {
			iconColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.obtainTheme(this, textColorToolbarResId), highlightColor);
		}
		// Set music control colors
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(highlightColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(highlightColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		// Set shuffle and repeat icon colors
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		// Both indicators get iconColor here whatever the mode; updateShuffleIcon and
		// updateRepeatIcon are what tint the active one with highlightColor.
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(highlightColor);
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent;
		// Load playlist from file
		intent = new Intent("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.action.LOAD", null, this, Audio581901_PlaylistManager.class);
		intent.putExtra("com.example.KatyPerry.bestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.example.KatyPerry.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * An empty playlist shell with this screen's name, modes and owner class is stored through
	 * setCurrentPlaylist before the expand intent goes out, and the PLAYLIST_EXPANDED handler
	 * later reads the result through getCurrentPlaylist. The intent names the four resource arrays
	 * describing the tracks and asks for a save afterwards. The spinner starts at once and stops
	 * on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent;
		// Set up playlist manager to expand playlist
		intent = new Intent("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio581901_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_DIR;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio581901_PlaylistManager.setCurrentPlaylist(builder.build());
		// Set up parameters for expansion
		intent.putExtra("com.example.KatyPerry.bestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio581901_track_files);
		intent.putExtra("com.example.KatyPerry.bestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio581901_track_titles);
		intent.putExtra("com.example.KatyPerry.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio581901_track_descriptions);
		intent.putExtra("com.example.KatyPerry.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio581901_track_types);
		intent.putExtra("com.example.KatyPerry.bestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.example.KatyPerry.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Set item in action bar
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener,
	 * otherwise gives the existing adapter the current playlist, then restores the scroll
	 * position. Autoplay runs here only if both playlist and service exist; otherwise the flags
	 * stay set for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio581901));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
    	// Scroll to saved position
		restoreListScroll();
	    if (playlist != null && audioService != null) {
	    	// An explicit track starts only if the service is stopped, or paused on a different
	    	// playlist, so a track already playing or paused here is not restarted; the request is
	    	// dropped either way.
	    	if (autoPlayTrack >= 0) {
	    		// Is playlist for service playing?
	    		final boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying)) {
	    			// Play specific track
	    			playTrack(autoPlayTrack);
	    		}
	    		autoPlayTrack = -1;
	    	}
	    	else {
	    		// Without a pending start-at-0 request nothing more is done; with one, the same
	    		// stopped-or-paused-elsewhere rule decides, and the request is cleared below.
	    		if (!autoPlayPending) return;
	    		final boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying)) {
	    			// Play first track
	    			playTrack(0);
	    		}
	    	}
	    	autoPlayPending = false;
	    }
	}

	/**
	 * Marks the track as current, and if the adapter has a row at that index and the service
	 * exists, hands the playlist to the service and sends a play intent carrying the index. The
	 * current index changes even when nothing is played.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeOnStart(false);
			final Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.prilato.KatyPerry.bestsong.extra.TRACK_INDEX", index);
			startService(intent);
			// Forgetting the title view makes updatePlaybackUi fetch the new now-playing text.
			trackTitleView = null;
			// If unbound, the same play intent is used to bind, and the UI update is left to
			// onServiceConnected.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order matters: the broadcast manager must exist before onStart registers receivers, the
		// views must be found before refreshPlaylistView uses recyclerView, and saved state is
		// read before the playlist decision uses showingTrackInfo and pendingItem.
		super.onCreate(savedInstanceState);
		
		// Initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set activity title
		setToolbarTitle(R.string.Audio581901_activity_title);
		
		// Restore music control cluster
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The music controls start as a ViewStub with the music_controls id;
		// setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout.
		if (musicControlsStub != null) {
			 musicControlsStub.setLayoutResource(R.layout.music_controls);
			 musicControlsStub.setInflatedId(View.NO_ID);
			 View musicControlsView = musicControlsStub.inflate();
			 if (musicControlsView == null) {
				 musicControlsStub.setVisibility(View.GONE);
			 }
        }
		
		// Restore music control buttons
		if (playButton == null) {
			// All six controls send clicks to onClick; missing views are skipped.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Restore recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView comes from findViewById without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (shareFallbackRes == -1) {
            shareFallbackRes = AppName.getDefaultResId(this);
        }
	    
        // Restore progress dialog
    	boolean isGettingTrackInfo = false;
		// Restores the dialog and title state that onSaveInstanceState wrote; a saved pendingItem
		// marks a lookup that was still running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		    if (pendingItem != null) {
		    	isGettingTrackInfo = true;
		    }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			// The saved title is shown straight away, before any service is bound.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Set media volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// See if playing a specific track from a notification
		// or if we need to start playing at all
		boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
	        // Read on every creation; autoPlayPending is set only when there is no saved state and
	        // the launch did not come from a notification.
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);
		
		// When the manager is idle, expandable tracks set needRefresh and load the saved file,
		// normally accepting one day (86,400,000 ms) of age; other tracks build the playlist
		// synchronously from the four resource arrays and show it at once.
		if (Audio581901_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio581901_track_types, R.array.Audio581901_track_files);
			if (playlistExpandable == true) {
				needRefresh = true;
				// Zero is passed while track info is showing or being fetched.
				long maxAge = 0;
				if (showingTrackInfo || isGettingTrackInfo == true) {
					maxAge = 0;
				}
				else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			}
			else {
				// (Re)create UI playlist from stored resources
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_DIR;
				final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio581901_track_files, R.array.Audio581901_track_titles, R.array.Audio581901_track_descriptions, R.array.Audio581901_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				// Refresh recycler view
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy its result will arrive through the receiver; only a first
			// creation recomputes the expandable flags, and a recreation keeps the restored ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio581901_track_types, R.array.Audio581901_track_files);
				needRefresh = playlistExpandable;
			}
			// Expand already active
			// Show refresh item in actionbar
			if (Audio581901_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The current display rotation is recorded in lastRotation.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 selects the theme colors; onToolbarSwatchReady can apply swatch colors later.
		applyToolbarColors(-1);
	}
	
	private void showRefreshAction() {
		// With the menu item present the spinner layout becomes its action view; otherwise
		// refreshAnimating asks onCreateOptionsMenu to apply it once the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}
	
	private void hideRefreshAction() {
		// Clears the action view if the item exists and always drops any pending spinner request.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshAnimating = false;
	}
	
	private boolean canWriteSettings() {
		// Before Android M there is no runtime check for writing system settings, so the result
		// stays true; from M on, Settings.System.canWrite decides.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasPhoneRadio() {
		// A missing TelephonyManager counts as having a radio; otherwise any phone type other than
		// PHONE_TYPE_NONE does.
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void requestWriteSettingsPermission(final int type, final int currentTrack) {
		// Records the pending action and asks for confirmation; OK opens the system write-settings
		// screen under REQUEST_WRITE_SETTINGS_PERMISSION, and onActivityResult continues. Cancel,
		// other buttons or dismissal drop the pending action.
		pendingPermissionType = type;
		pendingPermissionTrack = currentTrack;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent;
					// Show system settings
					intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The settings screen is opened for the package named in this literal.
					intent.setData(Uri.parse("package:" + "com.prilato.KatyPerry.bestsong"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The grant is judged by checking canWriteSettings again, not by resultCode. When granted
	    // with an action pending, the flow moves on to the storage permission step; otherwise the
	    // pending action is dropped.
	    switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			    boolean canWriteSettings = canWriteSettings();
			    if (canWriteSettings) {
			    	if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
			    		setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
			    	}
			    }
			    else {
			    	// System-wide settings were not updated, maybe user did not grant permission
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
			    }
			    break;
			default:
				break;
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes 1 to 3 are the pending ringtone types set in setRingtoneWithPermission; a
		// grant starts the service for pendingPermissionTrack, while a denial or an empty result
		// array does nothing. The pending action is cleared after every result, including codes
		// passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clear pending permission action
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view) {
		if (view == null) return;
		
		Intent intent;
		// Play gives the service the activity playlist and plays its current index (0 without a
		// playlist) with player type 0; pause and stop send the service's matching actions and
		// need a service.
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Set playlist for audio service
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				intent.putExtra("com.prilato.KatyPerry.bestsong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio581901");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// If we're playing playlist from audio service, skip to previous track
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// If we're playing playlist from audio service, skip to next track
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a confirmation toast.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step with a
			// confirmation toast.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));					
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(final int index) {
		// Negative indices from the adapter are ignored.
		if (index < 0) return;
		
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio581901");
	}

	private String getTypeLabel(final int ringtoneType) {
		String result = null;
		int id;
		// Maps a RingtoneManager type to its label string and throws IllegalArgumentException for
		// any other value.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw (new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType)));
		}
		result = getString(id);
		return result;
	}
	
	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        // Each entry's item id is the track index and its group id the action
        // onContextItemSelected runs: 6 track info, 14 and 15 play, 16 pause, 17 stop, 18 reset
        // position, 11 download and play, 12 download, 13 cancel download, 19 delete cached file,
        // 1 to 3 ringtone, notification and alarm sound, 4 share. An invalid index gets no
        // entries.
        if (playlist != null) {
        	if (!playlist.isValidIndex(index)) return;
        	
			final AudioItem audioItem = playlist.getItem(index);
	        if (audioItem != null) {
	        	contextMenu.setHeaderTitle(audioItem.title);
	        	contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
	        	// Groups 11-19 go only where their handler acts: pause, stop and the current-track
	        	// play follow the service's current track, the cache items the item's cache record.
	        	final boolean isCurrentTrack = isCurrentPlaylistPlaying() && !audioService.isStopped() && playlist.isCurrentIndex(index);
	        	if (isCurrentTrack && audioService.isPlaying()) {
	        		contextMenu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
	        	}
	        	else {
	        		contextMenu.add(isCurrentTrack ? 15 : 14, index, Menu.NONE, R.string.audio_context_menu_play);
	        	}
	        	if (isCurrentTrack) {
	        		contextMenu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
	        	}
	        	// Without a bound cache service the entries below follow the fields of
	        	// CacheItem.createEmpty().
	        	final CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.uri) : CacheItem.createEmpty();
	        	final boolean isDownloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
	        	if (isCurrentTrack || cacheItem.cached) {
	        		contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_reset_position);
	        	}
	        	// Download entries need a downloadable, non-live item that is neither cached nor
	        	// queued or downloading; an item in progress offers cancel instead.
	        	if (audioItem.isDownloadable() && !audioItem.type.isLiveStream() && !cacheItem.cached && !isDownloading) {
	        		contextMenu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
	        		contextMenu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
	        	}
	        	if (isDownloading) {
	        		contextMenu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
	        	}
	        	if (cacheItem.cached) {
	        		contextMenu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
	        	}
	        }
	        else {
	        	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	
	        // These entries are added after the item block, so they appear even when the item is
	        // null.
	        if (ringtoneEnabled) {
				// Enable the context menu option only if there is a phone radio
	    		if (hasPhoneRadio()) {
					contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
	    		}
	        }
	        if (notificationEnabled) {
				contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
				contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareItemEnabled) {
			    contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
	        }
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the track index (see onCreateItemContextMenu). Id -1 is not a track and
        // goes to super.
        int index = menuItem.getItemId();
        if (index == -1) {
        	return super.onContextItemSelected(menuItem);
        }
        
        Intent intent;
        switch (menuItem.getGroupId()) {
	        case 1:
	        	// Write-settings permission comes first; setRingtoneWithPermission then handles
	        	// storage permission, so one choice can pass through two system prompts.
	        	if (ringtoneEnabled) {
					if (canWriteSettings()) {
		        		setRingtoneWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
	        	}
	        	break;
	        case 2:
	        	if (notificationEnabled) {
					if (canWriteSettings()) {
		        		setRingtoneWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
	        	}
	        	break;
	        case 3:
	        	if (alarmEnabled) {
					if (canWriteSettings()) {
		        		setRingtoneWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
	        	}
	        	break;
	        case 4:
	        	if (shareItemEnabled) {
		            // The share text falls back to the app name when empty, and the send intent is
		            // started directly.
		            Intent share = null;
		            if (playlist != null) {
		            	// Get selected track position
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Build text to share
							String result = buildListeningText(audioItem);
							if (result.length() == 0) {
								result = getString(R.string.listening_to, AppName.getText(this, shareFallbackRes));
							}
							share = new Intent(android.content.Intent.ACTION_SEND); 
						    share.setType("text/plain");
						    share.putExtra(android.content.Intent.EXTRA_TEXT, result);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
		            else {
	                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
		            if (share != null) {
		            	startActivity(share);
		            }
	        	}
	            break;
	        case 6:
				if (playlist != null) {
					// Get selected track position
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the lookup.
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS_PLEASE_WAIT);
					}
				}
	        	break;
	        case 11:
				if (playlist != null) {
					// Get selected track position
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The play intent carries the index, player type, playlist id, manager
						// prefix, title and a second PendingIntent that reloads the playlist file,
						// and is itself wrapped in a service PendingIntent. Each PendingIntent
						// gets a fresh IdGenerator request code because, with flags 0, a matching
						// request code and intent would return an existing PendingIntent with its
						// old extras.
						final int requestCode = IdGenerator.nextId();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;

						// Intent that starts playback when the download is ready
						final Intent playIntent = new Intent("com.prilato.KatyPerry.bestsong.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYLIST_MANAGER_PREFIX", Audio581901_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.TITLE", title);
						}
						final Intent loadIntent = Audio581901_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						final PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						
						if (serviceIntent != null) {
							// If cacheService is active, use service
							if (cacheService != null) {
								// A bound cache service is called directly; otherwise
								// AudioCacheService is started with a DOWNLOAD intent carrying the
								// URI, the autoplay flag and the same PendingIntent.
								cacheService.startDownload(audioItem.uri, false, true, serviceIntent);
							}
							// Otherwise start AudioCacheService
							else {
								intent = new Intent("com.prilato.KatyPerry.bestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY", true);
								intent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY_INTENT", serviceIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio581901");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
	        	break;
	        case 12:
	        	// Add item to download queue
				if (playlist != null) {
					// Get selected track position
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Queue service
						if (cacheService != null) {
							// Queues the download without autoplay, directly or through a DOWNLOAD
							// intent.
							cacheService.download(audioItem.uri);
						}
						// Start queueing of download
						else {
							intent = new Intent("com.prilato.KatyPerry.bestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
	        	break;
	        case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					// Get selected track position
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
	        	break;
	        case 14:
	        case 15:
	        	playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio581901");
				break;
	        case 16:
	        	if (audioService == null) break;
	        	if (playlist == null) break;
		    	// Rechecked at selection time: the row must still be the current track of the
		    	// playlist the service holds, else nothing happens.
		    	final boolean isCurrentPlaylistPlayingPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
		    	if (!isCurrentPlaylistPlayingPause) break;
				// Resume position and resume-on-start are cleared before the pause intent is sent.
				audioService.resumePosition = 0;
				audioService.setResumeOnStart(false);
				// Pause
				intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(intent);
	        	break;
	        case 17:
	        	if (audioService == null) break;
	        	if (playlist == null) break;
		    	final boolean isCurrentPlaylistPlayingStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
		    	if (!isCurrentPlaylistPlayingStop) break;
				audioService.resumePosition = 0;
				audioService.setResumeOnStart(false);
				// Stop
				intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(intent);
	        	break;
	        case 18:
	        	if (audioService != null && playlist != null) {
			    	boolean positionReset = false;
					// For the track the service is on, playback seeks to 0 and the stored progress
					// is cleared; for any other row only the stored progress is cleared, which
					// needs a bound cache service. Rows are redrawn only when something was reset.
					boolean isCurrentPlaylistPlayingReset = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrentPlaylistPlayingReset) {
						audioService.resumePosition = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);
						// Reset saved position
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}
						positionReset = true;
					}
					else {
						// Reset saved position
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
							positionReset = true;
						}
					}
					// Update View
					if (positionReset) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
	        	}
	        	break;
	        case 19:
	        	// Delete cached file
				if (playlist != null) {
					// Get selected track position
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						}
						else {
							// Without a bound cache service the deletion goes through a DELETE
							// intent to AudioCacheService.
							intent = new Intent("com.prilato.KatyPerry.bestsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
	        	break;
	        default:
	            // Unknown groups go to super; every known group returns true, even when its checks
	            // stopped it from acting.
	            return super.onContextItemSelected(menuItem);
        }
        return true;	    
	}
	
	@Override
	public void onDestroy() {
		// Cancels a running lookup and drops the service reference; unbinding already happened in
		// onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
	    
    	audioService = null;
	    
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is shown as a toolbar action with the share icon, or removed when sharing
		// is off.
		if (shareMenuEnabled) {
			// Set Share menu icon
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// Animate refresh item
		if (needRefresh == true) {
			// The refresh item is kept only when needRefresh is set; a spinner requested before
			// the menu existed is applied now through refreshAnimating.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean result = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		Intent intent;
		switch (menuItem.getItemId()) {
			// The list position is saved before expanding so refreshPlaylistView can scroll back
			// to it when the new playlist arrives.
			case R.id.refresh:
				// Save existing list state
				saveListState();
		        // (Re)creating UI playlist is handled in the
				// PLAYLIST_LOADED and PLAYLIST_EXPANDED receivers
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio581901");
				result = true;
				break;
			case R.id.goto_current_track:
				// This entry only ever shows the no_current_track toast.
				Toast.makeText(Audio581901.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getActionStop(), null, Audio581901.this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle entries leave result false, so super.onOptionsItemSelected still
				// runs for them.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries act only with a loaded playlist; without one, result stays false
				// and super handles the item.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result= true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				Intent share;
				// A prepared service supplies the now-playing text, unless it is empty or equals
				// the no_track text, plus its current item's link when shareable; otherwise the
				// local current item's share sentence is used, and the app name is the last
				// fallback.
				if (audioService != null && audioService.isPrepared()) {
					// Now playing text
					String shoutcastText = audioService.getNowPlayingText();
					if (shoutcastText != null && shoutcastText.length() > 0
						&& !shoutcastText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, shoutcastText);
					}
					final AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (item.isShareableLink()) {
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}
							shareText = shareText + item.uri;
						}
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						final AudioItem item = playlist.getCurrentItem();
						shareText = buildListeningText(item);
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppName.getText(this, shareFallbackRes));
				}
				share = new Intent(android.content.Intent.ACTION_SEND); 
			    share.setType("text/plain");
			    share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
	            startActivity(share);
				result = true;
				break;
			default:
				break;
		}
		return result || super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Mark selected shuffle mode
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				// Checks the submenu entry that matches the mode returned by getShuffleMode.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem activeShuffleMenuItem = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					activeShuffleMenuItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					activeShuffleMenuItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
				}
				if (activeShuffleMenuItem != null) {
					activeShuffleMenuItem.setChecked(true);
				}
			}
		}
		
		// Mark selected repeat mode
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				// Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem activeRepeatMenuItem = null;
				switch (repeatMode) {
					case ONE_TRACK:
						activeRepeatMenuItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						activeRepeatMenuItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						activeRepeatMenuItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (activeRepeatMenuItem != null) {
					activeRepeatMenuItem.setChecked(true);
				}
			}
		}
		
		return (super.onPrepareOptionsMenu(menu));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Save list state so we can recreate it
		saveListState();
		
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again.
		retainingConfig = false;
	}
    
	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			// A new info view is inflated each time this dialog is created; prepareTrackInfoDialog
			// removes the dialog so the next show creates it again.
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int button) {
					// Clear flag so we don't show dialog on resume
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// Clear flag so we don't show dialog on resume
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_PROGRESS_PLEASE_WAIT:
			// Cancelling the progress dialog cancels the lookup and removes the dialog, but only
			// while a task is recorded.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (trackInfoTask != null) {
			    		trackInfoTask.cancel(true);
			    		trackInfoTask = null;
			    		pendingItem = null;
			    		removeDialog(DIALOG_PROGRESS_PLEASE_WAIT);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				// Runs on every showDialog: the info sections are filled only while
				// showingTrackInfo is set and the view exists. Each of the five sections shows its
				// heading, separator line and text when its field is non-empty and hides all three
				// otherwise.
				if (!showingTrackInfo) break;
				if (trackInfoView == null) break;
			    TextView textView;
			    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			    if (textView != null) {
			    	textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			    }
			    View heading = trackInfoView.findViewById(R.id.artist_heading);
			    View separator = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    	if (heading != null)
			    		heading.setVisibility(View.VISIBLE);
			    	if (separator != null)
			    		separator.setVisibility(View.VISIBLE);
			    	if (textView != null) {
				    	textView.setText(trackInfoArtist);
				    	textView.setVisibility(View.VISIBLE);
			    	}
			    }
			    else {
			    	if (heading != null)
			    		heading.setVisibility(View.GONE);
			    	if (separator != null)
			    		separator.setVisibility(View.GONE);
			    	if (textView != null)
			    		textView.setVisibility(View.GONE);
			    }

			    heading = trackInfoView.findViewById(R.id.album_heading);
			    separator = trackInfoView.findViewById(R.id.album_line);
			    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    	if (heading != null)
			    		heading.setVisibility(View.VISIBLE);
			    	if (separator != null)
			    		separator.setVisibility(View.VISIBLE);
			    	if (textView != null) {
			    		textView.setText(trackInfoAlbum);
			    		textView.setVisibility(View.VISIBLE);
			    	}
			    }
			    else {
			    	if (heading != null)
			    		heading.setVisibility(View.GONE);
			    	if (separator != null)
			    		separator.setVisibility(View.GONE);
			    	if (textView != null)
			    		textView.setVisibility(View.GONE);
			    }

			    heading = trackInfoView.findViewById(R.id.year_heading);
			    separator = trackInfoView.findViewById(R.id.year_line);
			    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			    if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    	if (heading != null)
			    		heading.setVisibility(View.VISIBLE);
			    	if (separator != null)
			    		separator.setVisibility(View.VISIBLE);
			    	if (textView != null) {
			    		textView.setText(trackInfoYear);
			    		textView.setVisibility(View.VISIBLE);
			    	}
			    }
			    else {
			    	if (heading != null)
			    		heading.setVisibility(View.GONE);
			    	if (separator != null)
			    		separator.setVisibility(View.GONE);
			    	if (textView != null)
			    		textView.setVisibility(View.GONE);
			    }

			    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			    separator = trackInfoView.findViewById(R.id.shoutcast_line);
			    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    	if (heading != null)
			    		heading.setVisibility(View.VISIBLE);
			    	if (separator != null)
			    		separator.setVisibility(View.VISIBLE);
			    	if (textView != null) {
				    	textView.setText(trackInfoShoutcast);
				    	textView.setVisibility(View.VISIBLE);
			    	}
			    }
			    else {
			    	if (heading != null)
			    		heading.setVisibility(View.GONE);
			    	if (separator != null)
			    		separator.setVisibility(View.GONE);
			    	if (textView != null)
			    		textView.setVisibility(View.GONE);
			    }

			    heading = trackInfoView.findViewById(R.id.description_heading);
			    separator = trackInfoView.findViewById(R.id.description_line);
			    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    	if (heading != null)
			    		heading.setVisibility(View.VISIBLE);
			    	if (separator != null)
			    		separator.setVisibility(View.VISIBLE);
			    	if (textView != null) {
				    	textView.setText(trackInfoDescription);
				    	textView.setVisibility(View.VISIBLE);
					    // Scroll to saved position
					    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					    // The scroll is posted so it runs after the view has been laid out; it is
					    // restored only when the description section is visible.
					    if (scroll != null) {
					    	scroll.post(new Runnable() {
					    		@Override
						    	public void run() {
						    		scroll.scrollTo(0, trackInfoScrollY);
						    	}
					    	});
					    }
			    	}
			    } else {
			    	if (heading != null)
			    		heading.setVisibility(View.GONE);
			    	if (separator != null)
			    		separator.setVisibility(View.GONE);
			    	if (textView != null)
			    		textView.setVisibility(View.GONE);
			    }
				break;
			case DIALOG_PROGRESS_PLEASE_WAIT:
				// Live streams fetch remote details unless the URI equals lastBadHtml, in which
				// case the info dialog opens at once with empty statistics. Assets get an
				// AssetInfoTask on an opened file descriptor, and all other items a
				// ResourceTrackTask on the URI.
				final AudioItem requestedItem = pendingItem;
				if (requestedItem != null) {
				    // Start task
					if (requestedItem.type.isLiveStream()) {
					    if (isNewHtml(requestedItem.uri)) {
					    	pendingItem = requestedItem;
					    	final RemoteTrackTask remoteTask = new RemoteTrackTask(new Audio581901TrackLoadCallback(this, requestedItem));
					    	trackInfoTask = remoteTask;
					    	remoteTask.execute(new String[] {requestedItem.uri});
					    }
					    else {
					    	showTrackInfo(requestedItem, ListenerStats.empty());
					    }
					    break;
					}
					pendingItem = requestedItem;
					final TrackInfoListener callback = new Audio581901TrackInfoListener(this, requestedItem);
					// Asset items are opened through the AssetManager, under assetFolder when the
					// playlist has one. Example: folder "music" and uri "a.mp3" give
					// "music/a.mp3". Until a recreated screen's playlist is back, its folder is PLAYLIST_DIR.
					if (requestedItem.isAsset()) {
				    	final AssetInfoTask assetTask = new AssetInfoTask(callback);
				    	trackInfoTask = assetTask;
						try {
		    				final String fromUri = requestedItem.uri;
		    				final String assetFolder = playlist != null ? playlist.assetFolder : PLAYLIST_DIR;
		    				// A null or empty folder leaves the URI unchanged as the asset path.
		    				final String fileName = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fromUri : fromUri;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
						}
		    			catch (IOException e) {
							// If the asset cannot be opened, the request is dropped and
							// Audio581901TrackInfoRunnable is posted for this item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
					    		handler.post(new Audio581901TrackInfoRunnable(this, requestedItem));
							}
						}
						break;
					}
			    	final ResourceTrackTask resourceTask = new ResourceTrackTask(callback);
			    	trackInfoTask = resourceTask;
					resourceTask.execute(new String[] {requestedItem.uri});
				}
				else {
					// Without a pending item, Audio581901UnableToastRunnable is posted instead of
					// a lookup.
					if (handler != null) {
						handler.post(new Audio581901UnableToastRunnable(this));
					}
				}
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Try to expand playlist if we got interrupted
		if (playlistExpandable == true) {
			// AdManager.onRestart runs only inside this branch, that is, for expandable playlists.
			AdManager.onRestart();
			PlaylistStatus status = Audio581901_PlaylistManager.readStatus(this);
			// A finished expansion is redone; a saved file is reloaded if at most one day old.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();					
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();		
	}
	
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
	    // Store whether an AsyncTask is pending
	    if (pendingItem != null) {
	    	// Saved only when set, so onCreate's getParcelable returns null otherwise.
	    	savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
	    }
		// The key "LastBad7Html" must stay identical to the one onCreate reads.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
	    
	    // Store whether track info is showing
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo) {
	    	// Store track info scroll position
	    	if (trackInfoView != null) {
		    	// The scroll offset is saved only while the info dialog shows and its view exists;
		    	// otherwise onCreate reads the default 0.
		    	View scroll = trackInfoView.findViewById(R.id.scrollview);
		    	if (scroll != null) {
		    		trackInfoScrollY = scroll.getScrollY();
		    		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		    	}
	    	}
	    }
	    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	    
	    // Store whether progress bar should be animating
	    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
	    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
	    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Get player preferences
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind audio service
		if (!serviceBound && !bindPending) {
			// bindPending stops a second bind while onServiceConnected has not arrived; the bind
			// intent carries the START action and player type 0.
			bindPending = true;
			Intent intent = new Intent("com.prilato.KatyPerry.bestsong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// Bind audio cache service
		if (!cacheBound) {
			// The cache connection starts the cache sync task once bound.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Set up audio event broadcast receiver
		if (audioReceiver == null) {
	    	// Adding CATEGORY_DEFAULT lets intents carrying that category match too, since every
	    	// category of an intent must be in the filter. Registration goes through
	    	// LocalBroadcastManager, so only broadcasts sent inside this app arrive.
	    	IntentFilter audioFilter = new IntentFilter("com.prilato.KatyPerry.bestsong.broadcast.STATE_CHANGED");
	    	audioFilter.addAction("com.prilato.KatyPerry.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	audioFilter.addAction("com.prilato.KatyPerry.bestsong.broadcast.POSITION_CHANGED");
	    	audioFilter.addAction("com.prilato.KatyPerry.bestsong.broadcast.TRACK_CHANGED");
	    	audioFilter.addAction("com.prilato.KatyPerry.bestsong.broadcast.ERROR");
	    	audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		// Set up ringtone event broadcast receiver
		if (ringtoneReceiver == null) {
	    	IntentFilter ringtoneFilter = new IntentFilter("com.prilato.KatyPerry.bestsong.SetRingtoneService.RINGTONE_SET");
	    	ringtoneFilter.addAction("com.prilato.KatyPerry.bestsong.SetRingtoneService.ERROR");
	    	ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Set up playlist manager event broadcast receiver
		if (playlistReceiver == null) {
	    	IntentFilter playlistFilter = new IntentFilter("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	playlistFilter.addAction("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	playlistFilter.addAction("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	playlistFilter.addAction("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	playlistFilter.addAction("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.broadcast.ERROR");
	    	playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Sync activity data
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Save playlist so we can start play at saved index
		if (playlistExpandable == true && Audio581901_PlaylistManager.isSavingOrExpanding(this) == false) {
			// Saving is skipped while the manager is already saving or expanding, so this call
			// does not replace the manager's shared current playlist during that work.
			savePlaylist();
		}
	    
		// Stop cache sync task
		if (cacheTask != null) {
			// Cancelling here pairs with starting the task in the cache connection callback.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind audio service, but don't stop
		if (serviceBound) {
			// Unbinding leaves a started service running; audioService still holds its reference
			// afterwards, so onStart's updatePlaybackUi can use it before the new binding
			// completes.
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		// Unbind audio cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Unregister receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear cached references
		trackTitleView = null;
		// Clearing seekBar ends progressRunnable's chain at its next run, and hideRefreshAction
		// drops any pending spinner request.
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private void setTrackTitle(final String newTitle) {
		// Save text for orientation change
		statusText = newTitle;
		// statusText is updated first so the text survives recreation even when the view is
		// missing.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private void setTotalTime(final String newTime) {
		// Both time setters look up their view lazily and ignore a missing one.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newTime);
		}
	}

	private void setCurrentTime(final String newTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newTime);
		}
	}
	
	private static boolean isExternalStorageMounted() {
		// True only for the MEDIA_MOUNTED state; a read-only mount reports a different state and
		// counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private AudioServiceReceiver audioReceiver;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the activity, so it posts to the main thread's looper.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;
	/**
	 * The runnable flips the elapsed-time view between visible and invisible on each run;
	 * BlinkController decides when it runs, and resetBlink stops it and forces the view visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private LocalBroadcastManager broadcastManager;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Every event is dropped unless this screen's playlist is the one the service holds.
			final String action = intent.getAction();
			// Did service broadcast event for current playlist?
			final boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();
			if (!isCurrentPlaylistPlaying) return;
			if ("com.prilato.KatyPerry.bestsong.broadcast.STATE_CHANGED".equals(action)) {
				final String playerStateString = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.STATE");
				intent.getIntExtra("com.prilato.KatyPerry.bestsong.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws for a missing or unknown state name.
				final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
				// Preparing shows the pause button before playback starts and zeroes seek bar and
				// time; Stopped resets them and clears the title unless it shows no_track; Playing
				// refreshes the whole playback UI; Paused starts the blink.
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Don't wait on playback to show pause icon
						updatePlayPauseVisibility(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so they show the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.prilato.KatyPerry.bestsong.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra is in milliseconds, the same unit as the seek bar maximum
					// set from getDuration.
					final int seekPosition = intent.getIntExtra("com.prilato.KatyPerry.bestsong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(Audio.getMinutesSecondsFromMillisecs(seekPosition));
				}
			}
			else if ("com.prilato.KatyPerry.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Set status or title
				String shoutcastText = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty text is blanked when the service is
				// stopped and the title does not already show no_track.
				if (shoutcastText == null || shoutcastText.length() == 0) {
					shoutcastText = getString(R.string.no_track);
				}
				else {
					// If service is stopped, clear now playing text
					if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								shoutcastText = "";
							}
						}
					}
				}
				setTrackTitle(shoutcastText);
			}
			else if ("com.prilato.KatyPerry.bestsong.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.prilato.KatyPerry.bestsong.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title.
				final String errorMessage = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	private void resetSeekBar() {
		// Looks the seek bar up if needed, then sets it and the time text to zero.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void resetBlink() {
    	// Stops the blink and shows the time view; nothing happens while the time view has not
    	// been looked up.
    	if (blinkTimer != null) {
    		if (currentTimeView != null) {
    			blinkTimer.stop();
    			currentTimeView.setVisibility(View.VISIBLE);
    		}
    	}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True when the service holds the same playlist as this screen, whatever its player state;
		// it does not mean audio is playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void updatePlayPauseVisibility(final boolean playing) {
    	// The pause button shows only when playing is true and the service holds this playlist;
    	// otherwise the play button shows.
    	final boolean isCurrentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isCurrentPlaylistPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isCurrentPlaylistPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void updatePlaybackUi() {
    	// Looks up the seek bar each time and does nothing without one. With this playlist in the
    	// service the bar is enabled, and once prepared its range becomes the duration and
    	// position and times are shown, with -1 from the service shown as 0:00. Otherwise
    	// everything is reset to zero with the no_track title and the rows are redrawn.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// Update seekbar state
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Update track info
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Update time
					String timeString;
					int milliSeconds;
					milliSeconds = audioService.getCurrentPosition();
					if (milliSeconds != -1) {
						seekBar.setProgress(milliSeconds);
						timeString = Audio.getMinutesSecondsFromMillisecs(milliSeconds);
					}
					else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					milliSeconds = audioService.getDuration();
					if (milliSeconds != -1) {
						timeString = Audio.getMinutesSecondsFromMillisecs(milliSeconds);
					}
					else {
						timeString = "0:00";
					}
					setTotalTime(timeString);
					// Resume updating
					if (audioService.isPlaying()) {
						// Progress updates start only while playing; progressRunnable then reposts
						// itself every 1000 ms.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Set up seekbar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress,
							final boolean fromUser) {
						// Only user drags seek, so progress set by code does not loop back into
						// the service; the time text follows the drag even when another playlist
						// is in the service.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(Audio.getMinutesSecondsFromMillisecs(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
		    	resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the bar and time once and reposts itself every second while the service plays; it
	 * stops when the seek bar or service is null, which onStop and onDestroy arrange, or when
	 * playback has stopped.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;
        	int position = audioService.getCurrentPosition();
        	if (position != -1) {
    			seekBar.setProgress(position);
    			setCurrentTime(Audio.getMinutesSecondsFromMillisecs(position));
         	}
        	else {
         		seekBar.setProgress(position);
         		setCurrentTime("0:00");
        	}
        	if (audioService.isPlaying()) {
        		seekBar.postDelayed(progressRunnable, 1000);
        	}
		}
	};

	private Toast toast = null;
	/**
	 * Tint for the controls and time texts, replaced by applyToolbarColors.
	 */
	private int highlightColor = -536870913;
	private int lastRotation = -1;
	// Playlist file
	private static final String PLAYLIST_FILENAME = "Audio581901_playlist.json";
	// Playlist directory
    private static final String PLAYLIST_DIR = "Audio581901/playlist_2";

	/**
	 * Stores the current playlist through setCurrentPlaylist and asks the manager to write it to
	 * PLAYLIST_FILENAME; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		// Set up playlist manager to export playlist to disk
		final Intent exportIntent = new Intent("com.example.KatyPerry.bestsong.Audio581901.PlaylistManager.action.SAVE", null, this, Audio581901_PlaylistManager.class);
		exportIntent.putExtra("com.example.KatyPerry.bestsong.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio581901_PlaylistManager.setCurrentPlaylist(playlist);
		startService(exportIntent);
	}

	// Syncs cache states of playlist items with files on disk and playback state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owning activity, assigned before execute; doInBackground reads its fields from the
		 * background thread.
		 */
		Audio581901 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			// With a service, cached flags are reconciled with files, queued downloads restarted
			// when online, leftover PLAYING or STREAMING marks on other items set to STOPPED, and
			// the current item marked STREAMING, PLAYING or PAUSED; without a service only the
			// cached flags are reconciled. Both loops stop early on cancellation, and the result
			// tells onPostExecute whether to redraw.
			final Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				final boolean storageAvailable = NetworkChecker.isStorageAvailable();
				final boolean downloadAllowed = NetworkChecker.isOnline();
				if (activity.audioService != null) {
					final boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrentItem = audioItem.matches(currentItem);
							if (activity.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached flag without storage or without its file is cleared; a
								// DOWNLOADED record becomes cached when its file exists, else its
								// status returns to NONE. Example: status DOWNLOADED, storage
								// available and file present give setCached true and changed true.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFile(uri))) {
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFile(uri)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								final CacheItem.Status state = cacheItem.status;
								// Queued downloads are restarted only when online and only for
								// downloadable, non-live items.
								if (downloadAllowed && state == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playlistPlaying || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current item gets the live playback state; a current item that
							// is neither playing nor paused is skipped.
							if (playlistPlaying && isCurrentItem) {
								final CacheItem.Status playbackState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playbackState = CacheItem.Status.STREAMING;
									}
									else {
										playbackState = CacheItem.Status.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playbackState = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setStatus(uri, playbackState);
								changed = true;
							}
						}
					}
				}
				else {
					final int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (activity.cacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Unchanged items continue past changed = true, so only real
								// updates mark a change.
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFile(uri)) {
										continue;
									}
									activity.cacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFile(uri)) {
										activity.cacheService.setCached(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Runs on the main thread; a cancelled task or an unchanged result leaves the list as
			// it is.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
