/*
 * Drives one playlist screen: it builds or obtains a Playlist, shows it in a RecyclerView, sends
 * play, pause, skip and seek requests to a bound AudioService, and reflects the service's
 * broadcasts in the music controls. Binding and receiver registration happen in onStart and are
 * undone in onStop, where an expandable playlist is also handed to Audio581704_PlaylistManager for
 * saving. Expandable playlists arrive asynchronously: onCreate asks the manager to load the saved
 * file, a not-loaded answer triggers expansion, and the result comes back through playlistReceiver
 * into showPlaylist. Track info is a second flow: the context menu sets pendingItem and shows a
 * progress dialog, onPrepareDialog starts a background lookup, and its result fills the track
 * fields and opens the info dialog, with pendingItem and those fields kept across recreation.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The third audio playlist screen: lists the tracks of its own arrays, plays them through
 * AudioService, loads, expands and saves an expandable playlist through
 * Audio581704_PlaylistManager, and shows a track's info from its context menu (the lookup reports
 * through Audio581704TrackLoadCallback, Audio581704TrackInfoListener, Audio581704TrackInfoRunnable
 * and Audio581704UnableToastRunnable).
 */
public class Audio581704
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	/**
	 * ParentChecker has no fields, so one static instance serves every check.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// AudioService intents and broadcasts
	private static final String EXTRA = "com.prilato.KatyPerry.bestsong.extra.";
	/**
	 * The receivers build the actions and extras they compare by joining these prefixes with names
	 * such as STATE_CHANGED, so the prefixes must match what AudioService sends exactly.
	 */
	private static final String BROADCAST = "com.prilato.KatyPerry.bestsong.broadcast.";

	/**
	 * Every load, expand and save request to the manager carries this file name.
	 */
	private static final String PLAYLIST_FILENAME = "Audio581704_playlist.json";
	// Playlist directory: the asset folder of the bundled tracks
	private static final String PLAYLIST_DIR = "Audio581704/playlist_1";
	/**
	 * 24 hours in milliseconds (86,400,000), used as the maximum age of the saved playlist when it
	 * is loaded.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000L;

	// Track info
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids of managed dialogs; showDialog and removeDialog take them, and onCreateDialog and
	 * onPrepareDialog switch on them.
	 */
	static final int DIALOG_PROGRESS_PLEASE_WAIT = 3;
	/**
	 * Group id of the track info context menu item, which onContextItemSelected uses to tell its
	 * own items from others.
	 */
	private static final int MENU_TRACK_INFO = 6;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio581704_activity_title);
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
		// The candidate parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no colour, so the controls keep their theme colours.
		if (backgroundColor != -1) {
			// The base onCreate only ever passes -1, so neither branch runs from that call.
			findViewById(R.id.music_controls).setBackgroundColor(backgroundColor);
		}
		if (foregroundColor != -1) {
			for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
				((TextView) findViewById(id)).setTextColor(foregroundColor);
			}
			// Buttons are tinted with SRC_IN, which keeps each icon's shape and replaces its
			// colour.
			for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
				((ImageButton) findViewById(id)).setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Track info, read by the track info helpers named above
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True while the info dialog should be visible; it is saved with instance state so a recreated
	 * dialog is refilled, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The stream whose stats page gave nothing; it is not asked again. Written by
	 * Audio581704TrackLoadCallback.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info was asked for but not yet shown; when it is non-null, preparing the progress
	 * dialog starts a lookup for it.
	 */
	AudioItem pendingItem;
	/**
	 * Holds the running lookup so that onDestroy or cancelling the progress dialog can cancel it.
	 */
	TrackInfoTask<?, ?> trackInfoTask;
	/**
	 * Inflated once and then reused for every info dialog.
	 */
	private View trackInfoView;
	/**
	 * Built while the activity is constructed on the main thread, so the runnables it is given run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();

	// Playlist
	private Playlist playlist;
	/**
	 * Set in onCreate from the track arrays; only an expandable playlist goes through the
	 * manager's load, expand and save.
	 */
	private boolean playlistExpandable;
	private RecyclerView recyclerView;
	private AudioListAdapter adapter;

	// Music controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	// Audio service
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null until the service connects, and null again after onStop or a disconnect; callers check
	 * it for null or go through isCurrentPlaylistPlaying first.
	 */
	private AudioService audioService;
	/**
	 * Holds the result of bindService, so unbindService is only called after a successful bind.
	 */
	private boolean serviceBound;
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The service is reached through the binder's serviceReference, and the result is
			// checked for null before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null && playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's list; a service
				// playing another playlist keeps its own.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Share the service's instance, so both sides see one current index.
					playlist = servicePlaylist;
					// The adapter must also get the shared instance, or its rows would follow the
					// old index.
					adapter.setPlaylist(playlist);
				}
			}
			// Runs even without a service or playlist, so the controls show their idle state.
			updatePlaybackUi();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioService = null;
		}
	};

	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only events of this screen's playlist are shown.
			if (!isCurrentPlaylistPlaying()) return;
			final String action = intent.getAction();
			if ((BROADCAST + "STATE_CHANGED").equals(action)) {
				// Enum.valueOf throws for a missing extra or a name that is not a PlayerState.
				switch (AudioService.PlayerState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
					case Preparing:
						setTrackTitle(audioService.getNowPlayingText());
						// Don't wait on playback to show the pause button
						showPlaying(true);
						resetTimes();
						break;
					case Playing:
						updatePlaybackUi();
						break;
					case Paused:
						showPlaying(false);
						break;
					case Stopped:
						showPlaying(false);
						resetTimes();
						// The "no track" placeholder stays when it is shown; any other title is
						// cleared.
						if (!isNoTrackShown()) {
							setTrackTitle("");
						}
						break;
				}
				// Every row is redrawn after a state change so the rows match the service's new
				// state.
				adapter.notifyDataSetChanged();
			}
			else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
				// Position in milliseconds, 0 when missing; updatePlaybackUi sets the bar's
				// maximum to the duration, so progress and time use the same unit.
				final int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
				seekBar.setProgress(position);
				currentTimeView.setText(formatTime(position));
			}
			else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder; when the service is stopped, real text is
				// cleared unless the placeholder is already on screen.
				if (TextUtils.isEmpty(text)) {
					text = getString(R.string.no_track);
				}
				else if (audioService.isStopped() && !isNoTrackShown()) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ((BROADCAST + "ERROR").equals(action)) {
				final String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
				// A broadcast without a message leaves the current title as it is.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// One receiver handles all three manager broadcasts; only the not-loaded answer needs
			// more than showing the manager's current playlist.
			if (Audio581704_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// No saved file, or a stale one: expand the playlist from the arrays
				expandPlaylist();
			}
			else {
				// PLAYLIST_LOADED or PLAYLIST_EXPANDED
				showPlaylist(Audio581704_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first because onStart registers both receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio581704_activity_title);
		// The hardware volume keys then change the music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The inflated controls keep the id of their own root instead of taking the stub's id.
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		musicControlsStub.setLayoutResource(R.layout.music_controls);
		musicControlsStub.setInflatedId(View.NO_ID);
		// Must run before the lookups below, which find the play, pause and seek views inside the
		// inflated layout.
		musicControlsStub.inflate();
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			findViewById(id).setOnClickListener(this);
		}
		// This screen has no shuffle or repeat modes.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		trackTitleView = (TextView) findViewById(R.id.track_title);
		currentTimeView = (TextView) findViewById(R.id.time_current);
		totalTimeView = (TextView) findViewById(R.id.time_total);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
				// Only drags by the user seek; the broadcasts' setProgress calls are ignored.
				if (fromUser && isCurrentPlaylistPlaying()) {
					audioService.seekTo(progress);
					currentTimeView.setText(formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar bar) {
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The activity serves as the adapter's context and listeners, and each row uses this
		// screen's own layout.
		adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio581704);
		recyclerView.setAdapter(adapter);

		// A lookup that was running when the screen was destroyed starts again when the restored
		// progress dialog is prepared.
		if (savedInstanceState != null) {
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Always six entries, in the order onSaveInstanceState writes them; any entry may be
			// null.
			final String[] track = savedInstanceState.getStringArray("TrackInfo");
			trackTitle = track[0];
			trackArtist = track[1];
			trackAlbum = track[2];
			trackYear = track[3];
			trackShoutcast = track[4];
			trackDescription = track[5];
		}

		// Depends only on the track type and file arrays; a playlist that is not expandable is
		// built right away and never goes through the manager.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio581704_track_types, R.array.Audio581704_track_files);
		if (!playlistExpandable) {
			showPlaylist(newPlaylistBuilder().addTracks(this, R.array.Audio581704_track_files, R.array.Audio581704_track_titles,
					R.array.Audio581704_track_descriptions, R.array.Audio581704_track_types).build());
		}
		// While the manager is already loading or expanding, its broadcasts deliver the playlist.
		else if (!Audio581704_PlaylistManager.isLoadingOrExpanding(this)) {
			// No staleness check while track info refers to an item of the saved playlist
			loadPlaylist(pendingItem != null || showingTrackInfo ? 0 : ONE_DAY);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected then brings the two
		// playlists into step.
		serviceBound = bindService(new Intent(this, AudioService.class), audioConnection, BIND_AUTO_CREATE);
		// Receivers are only registered between onStart and onStop, so broadcasts sent while
		// stopped are missed, and onRestart reads the manager's status instead.
		broadcastManager.registerReceiver(audioReceiver, intentFilter(BROADCAST + "STATE_CHANGED",
				BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR"));
		broadcastManager.registerReceiver(playlistReceiver, intentFilter(Audio581704_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED,
				Audio581704_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED, Audio581704_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED));
		// audioService is still null here, so the controls show the idle state until the
		// connection callback arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Pick up an expansion or save that finished while the screen was stopped.
		if (playlistExpandable) {
			// Only EXPANDED and SAVED lead to a reload; any other status leaves the shown playlist
			// alone.
			final PlaylistStatus status = Audio581704_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// The expansion is asked for again from the arrays, not read back from the
				// manager.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Null when no lookup is pending, so a restored screen starts none.
		outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The six fields are stored in a fixed order that onCreate reads back by index.
		outState.putStringArray("TrackInfo", new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Save the playlist so it opens at its current index next time
		if (playlistExpandable && playlist != null && !Audio581704_PlaylistManager.isSavingOrExpanding(this)) {
			// The manager saves the playlist it holds, so the current one is handed over before
			// the save request.
			Audio581704_PlaylistManager.setCurrentPlaylist(playlist);
			startService(new Intent(Audio581704_PlaylistManager.ACTION_SAVE, null, this, Audio581704_PlaylistManager.class)
					.putExtra(Audio581704_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME));
		}
		if (serviceBound) {
			// onServiceDisconnected is not called for an explicit unbind, which is why
			// audioService is cleared by hand below.
			unbindService(audioConnection);
			serviceBound = false;
		}
		audioService = null;
		// These calls pair with the registrations in onStart.
		broadcastManager.unregisterReceiver(audioReceiver);
		broadcastManager.unregisterReceiver(playlistReceiver);
	}

	@Override
	public void onDestroy() {
		// A running lookup must not show a dialog on a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		resetTrackViews(this);
		super.onDestroy();
	}

	/** The builder of this screen's playlist, without tracks; the name is the asset folder. */
	private Playlist.PlaylistBuilder newPlaylistBuilder() {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_DIR;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.ownerClassName = getClass().getName();
		return builder;
	}

	/** maxAge in ms, 0 for no staleness check. The manager answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. */
	private void loadPlaylist(final long maxAge) {
		// The intent has no data and is sent to the manager service by class; the file name and
		// maximum age travel as extras.
		startService(new Intent(Audio581704_PlaylistManager.ACTION_LOAD, null, this, Audio581704_PlaylistManager.class)
				.putExtra(Audio581704_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
				.putExtra(Audio581704_PlaylistManager.EXTRA_MAX_AGE, maxAge));
	}

	/**
	 * The manager expands the playlist it holds, so the empty source playlist is handed over first.
	 * It saves the result itself and answers PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Audio581704_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		startService(new Intent(Audio581704_PlaylistManager.ACTION_EXPAND, null, this, Audio581704_PlaylistManager.class)
				.putExtra(Audio581704_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio581704_track_files)
				.putExtra(Audio581704_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio581704_track_titles)
				.putExtra(Audio581704_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio581704_track_descriptions)
				.putExtra(Audio581704_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio581704_track_types)
				.putExtra(Audio581704_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
				.putExtra(Audio581704_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	/**
	 * Shows a new or reloaded playlist. A service with no playlist or this same one gets it, with the
	 * index of the track it is playing and its player state.
	 */
	private void showPlaylist(final Playlist newPlaylist) {
		// A null playlist is ignored, and the current one stays shown.
		if (newPlaylist == null) return;
		if (audioService != null && (audioService.getPlaylist() == null || newPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
			final AudioItem currentItem = audioService.getCurrentItem();
			// The playing item is matched by URI, so the new instance can point at the same track;
			// isValidIndex rejects the -1 used when nothing is playing.
			final int index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
			if (newPlaylist.isValidIndex(index)) {
				newPlaylist.setCurrentIndex(index);
			}
			// A service playing some other playlist is left untouched.
			audioService.setPlaylist(newPlaylist);
		}
		playlist = newPlaylist;
		adapter.setPlaylist(playlist);
		updatePlaybackUi();
	}

	/** Plays the track at index through the bound service; no effect before it is connected. */
	private void playTrack(final int index) {
		if (playlist == null || audioService == null || playlist.getItem(index) == null) return;
		playlist.setCurrentIndex(index);
		audioService.setPlaylist(playlist);
		// The track starts at its beginning
		audioService.resumePosition = 0;
		// Turned off together with resumePosition being zeroed, so the chosen track starts fresh.
		audioService.setResumeOnStart(false);
		final Intent intent = new Intent(audioService.getActionPlay(), null, this, AudioService.class);
		// The index goes in the intent as well as into the playlist's current index set above.
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		startService(intent);
		updatePlaybackUi();
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions never reach playTrack.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onClick(final View view) {
		final int id = view.getId();
		// Play always gives the service this screen's playlist first, replacing whatever it was
		// playing.
		if (id == R.id.play) {
			if (audioService != null && playlist != null) {
				audioService.setPlaylist(playlist);
				// The service starts at the first track while none is current (-1).
				startService(new Intent(audioService.getActionPlay(), null, this, AudioService.class)
						.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getActionPause(), null, this, AudioService.class));
			}
		}
		else if (isCurrentPlaylistPlaying()) {
			// Prev and next skip within the service's playback
			startService(new Intent(id == R.id.prev ? audioService.getActionPrevious() : audioService.getActionNext(), null, this, AudioService.class));
		}
		else if (playlist != null) {
			// Not playing: only the current row moves
			if (id == R.id.prev) {
				playlist.previous();
			}
			else {
				playlist.next(Playlist.AdvanceReason.MANUAL);
			}
			adapter.notifyDataSetChanged();
		}
		else {
			// Prev or next with no playlist shown yet, for example while the manager is still
			// loading, only shows this toast.
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.getItem(position) != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The item id carries the track index
			menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		if (menuItem.getGroupId() != MENU_TRACK_INFO || playlist == null) {
			return super.onContextItemSelected(menuItem);
		}
		// The item is looked up again by index at selection time; when none is found the selection
		// is still consumed and no dialog appears.
		final AudioItem item = playlist.getItem(menuItem.getItemId());
		if (item != null) {
			pendingItem = item;
			// The lookup itself starts in onPrepareDialog, which runs each time this dialog is
			// shown.
			showDialog(DIALOG_PROGRESS_PLEASE_WAIT);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				// The view must exist before it is set on the dialog, so it is prepared first.
				prepareTrackInfoDialog(this);
				// Clear the flag so the dialog is not shown again on recreation
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, (dialog, button) -> showingTrackInfo = false)
						.setOnCancelListener(dialog -> showingTrackInfo = false)
						.create();
			case DIALOG_PROGRESS_PLEASE_WAIT:
				// Indeterminate because the lookup reports no progress; cancelling it runs the
				// listener below.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(dialog -> {
					// Cancelling drops the lookup, so it is not saved for recreation either
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					resetTrackViews(this);
					// removeDialog discards the managed dialog, so it is neither reused nor
					// restored after recreation.
					removeDialog(DIALOG_PROGRESS_PLEASE_WAIT);
				});
				return progressDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			// The view is refilled only while the flag is set; otherwise it keeps its current
			// contents.
			if (showingTrackInfo) {
				updateTrackViews(this);
			}
			return;
		}
		// No other dialog id needs preparing.
		if (dialogId != DIALOG_PROGRESS_PLEASE_WAIT) return;
		// Runs each time the progress dialog is shown: starts the lookup of pendingItem.
		final AudioItem item = pendingItem;
		if (item == null) {
			// With no item there is nothing to look up, so Audio581704UnableToastRunnable is
			// posted to the handler instead.
			handler.post(new Audio581704UnableToastRunnable(this));
		}
		else if (item.type.isLiveStream()) {
			// A stream whose stats page gave nothing before shows empty stats at once.
			if (item.uri.equals(lastBadHtml)) {
				showTrackInfo(this, item, ListenerStats.empty());
			}
			else {
				// Live streams are looked up by URI with RemoteTrackTask, and the task is stored
				// so a cancel can reach it.
				final RemoteTrackTask task = new RemoteTrackTask(new Audio581704TrackLoadCallback(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
		else if (item.isAsset()) {
			try {
				// Asset tracks sit under PLAYLIST_DIR, so a uri of "a.mp3" opens
				// "Audio581704/playlist_1/a.mp3"; openFd throws IOException for a missing or
				// compressed asset.
				final AssetFileDescriptor file = getAssets().openFd(PLAYLIST_DIR + "/" + item.uri);
				final AssetInfoTask task = new AssetInfoTask(new Audio581704TrackInfoListener(this, item));
				trackInfoTask = task;
				// From here AssetInfoTask owns the descriptor and closes it.
				task.execute(file);
			}
			catch (IOException e) {
				// On failure the request is cleared first, then Audio581704TrackInfoRunnable is
				// posted with the item.
				resetTrackViews(this);
				handler.post(new Audio581704TrackInfoRunnable(this, item));
			}
		}
		else {
			// An item that is neither a live stream nor an asset is read from its URI by
			// ResourceTrackTask.
			final ResourceTrackTask task = new ResourceTrackTask(new Audio581704TrackInfoListener(this, item));
			trackInfoTask = task;
			task.execute(item.uri);
		}
	}

	/**
	 * Shows a live stream's info with its listener stats (null or ListenerStats.empty() for none).
	 * The swap of the dialogs is posted, because the callback may arrive outside the UI thread.
	 */
	static void showTrackInfo(final Audio581704 activity, final AudioItem item, final ListenerStats stats) {
		resetTrackViews(activity);
		activity.handler.post(() -> {
			// The progress dialog is removed and the info dialog shown in one step on the main
			// thread.
			activity.removeDialog(DIALOG_PROGRESS_PLEASE_WAIT);
			activity.trackTitle = item.title;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
			activity.trackShoutcast = "";
			activity.trackDescription = item.description;
			// ListenerStats.empty() is compared by identity, so only that exact instance counts as
			// having no stats.
			if (stats != null && stats != ListenerStats.empty()) {
				// Example: title "Radio" and song "Hit" give "Radio", a blank line, then "Hit".
				if (stats.getSongTitle().length() > 0) {
					activity.trackTitle = item.title + "\n\n" + stats.getSongTitle();
				}
				// A status of 0 reads as offline and any other value as online; every stats line
				// but the last, the bitrate, ends in a newline.
				activity.trackShoutcast = activity.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
						+ activity.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + "\n"
						+ activity.getString(R.string.metadata_peak_listeners, stats.peakListeners) + "\n"
						+ activity.getString(R.string.metadata_max_listeners, stats.maxListeners) + "\n"
						+ activity.getString(R.string.metadata_bitrate, stats.bitrate);
			}
			prepareTrackInfoDialog(activity);
			updateTrackViews(activity);
			// Set before showDialog so onPrepareDialog refills the view, and saved so a recreated
			// screen shows the dialog again.
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		});
	}

	/** Clears the request first, so instance state saved from here on does not restart the lookup. */
	static void resetTrackViews(final Audio581704 activity) {
		activity.trackInfoTask = null;
		activity.pendingItem = null;
	}

	/** Makes sure the track info view exists, scrolled to the top for the next item. */
	static void prepareTrackInfoDialog(final Audio581704 activity) {
		if (activity.trackInfoView == null) {
			// Inflated with a null parent because the dialog provides its own container.
			activity.trackInfoView = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
		}
		activity.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
	}

	/** Fills the track info view from the track fields; empty sections are hidden. */
	static void updateTrackViews(final Audio581704 activity) {
		final View view = activity.trackInfoView;
		if (view == null) return;
		((TextView) view.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(activity.trackTitle)
				? activity.getString(R.string.track_has_no_title) : activity.trackTitle);
		// Each section hides its heading, line and text together when its field is empty, while
		// the title falls back to a placeholder.
		showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackArtist);
		showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackAlbum);
		showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackYear);
		showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackShoutcast);
		showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, activity.trackDescription);
	}

	private static void showSection(final View view, final int headingId, final int lineId, final int textId, final String text) {
		// TextUtils.isEmpty treats null and empty alike, so a null field also hides its section.
		final int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		final TextView textView = (TextView) view.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True only with a bound service and a shown playlist, when playlist.isSamePlaylist
		// accepts the service's playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Without a service playing this playlist, every control shows its idle state. */
	private void updatePlaybackUi() {
		final boolean current = isCurrentPlaylistPlaying();
		seekBar.setEnabled(current);
		// While this playlist's service is still preparing, neither branch runs and the controls
		// keep their last values.
		if (current && audioService.isPrepared()) {
			final int position = audioService.getCurrentPosition();
			seekBar.setMax(audioService.getDuration());
			// A negative position is clamped to 0 for the bar, and formatTime shows it as 0:00.
			seekBar.setProgress(Math.max(position, 0));
			currentTimeView.setText(formatTime(position));
			totalTimeView.setText(formatTime(audioService.getDuration()));
			setTrackTitle(audioService.getNowPlayingText());
		}
		else if (!current) {
			resetTimes();
			// The total is unknown here, so it shows as 0:00.
			totalTimeView.setText(formatTime(-1));
			setTrackTitle(getString(R.string.no_track));
		}
		// The pause button shows only while this playlist is the one playing.
		showPlaying(current && audioService.isPlaying());
		adapter.notifyDataSetChanged();
	}

	private void showPlaying(final boolean playing) {
		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void resetTimes() {
		seekBar.setProgress(0);
		currentTimeView.setText(formatTime(-1));
	}

	private void setTrackTitle(final String title) {
		trackTitleView.setText(title);
	}

	private boolean isNoTrackShown() {
		// The text is compared by content because getText returns a CharSequence that may be
		// styled rather than a String.
		return getString(R.string.no_track).contentEquals(trackTitleView.getText());
	}

	/** m:ss; -1 (unknown) shows as 0:00. */
	private static String formatTime(final int milliseconds) {
		// For example, 125000 ms gives "2:05".
		return Audio.getMinutesSecondsFromMillisecs(Math.max(milliseconds, 0));
	}

	private static IntentFilter intentFilter(final String... actions) {
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent with no categories still matches a filter that has CATEGORY_DEFAULT, so the
		// local broadcasts get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}
}
