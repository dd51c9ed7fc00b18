/*
 * Lists a playlist of audio tracks and drives their playback through a bound AudioService, their
 * downloads through a bound AudioCacheService, and their use as phone sounds through
 * SetRingtoneService. The playlist comes straight from array resources or, when expandable, from
 * Audio581512_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into new
 * adapter contents. onStart binds both services and registers three receivers, and onStop undoes
 * each of these, so service updates reach the screen only while it is started. Once the cache
 * service connects, CacheSyncTask checks the tracked records against stored files and the player.
 * Sound requests pass the system-settings and storage permission steps before the sound service is
 * started.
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

/**
 * The activity is its own row click listener, row context menu listener and view click listener,
 * so the adapter and every control button report back to the methods of this class rather than to
 * separate objects.
 */
public class Audio581512 extends AndromoActivity implements AudioListAdapter.ItemClickListener, View.OnClickListener, AudioListAdapter.ItemContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. Each saved value is read
     * back under the same constant, so a key changed on only one side loses that value when the
     * activity is recreated, for example on rotation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * These three keys go to the activity's own getPreferences file in saveListPosition;
     * restoreListPosition reads back only the list index.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Both mode keys live in the shared file returned by getPrefs and hold enum constant names,
     * which loadRepeatMode and loadShuffleMode turn back into constants with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static boolean firstRun = true;
    /**
     * Static, so one checker object is shared by every instance of this activity;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate asks AppName for a default; the share actions use it to build the
     * fallback text that names the app.
     */
    int appNameResId = -1;
    /**
     * Muted swatch color from onToolbarSwatchReady, applied as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Main tint for play, pause, previous and next icons and for the title and time texts, and for
     * an indicator whose mode is on; applyToolbarColors replaces this start value with the swatch
     * or theme color.
     */
    private int normalColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyToolbarColors takes
     * it from the toolbar theme's secondary text color, or leaves it equal to normalColor.
     */
    private int accentIconColor = -536870913;
    /**
     * True when the refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu then shows it. It is saved across recreation so a running expansion
     * keeps its spinner after rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled each time in
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Set by showTrackInfo just before dialog 2 opens and cleared by its ok button or cancel;
     * onPrepareDialog fills the dialog only while it is true, and it is saved so a recreated
     * activity refills the restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle. It is kept apart from the view so it can be saved and
     * restored, and so updateSeekBar and the service receiver can compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Set from bindService's return value in onStart, so a failed bind leaves it false and the
     * next onStart tries again; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Whether the track arrays describe a playlist that must be expanded by the playlist manager;
     * it selects between loading through the manager and building the list directly, and controls
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and the service starts track
     * 0, unless a launch track is given, and clears it.
     */
    private boolean autoPlayPending;
    /**
     * pendingRequestCode is 1 for ringtone, 2 for notification, 3 for alarm, and -1 for none.
     * pendingTrackIndex holds the playlist index of the track; -1 means none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast object is kept and its text replaced, so quickly toggling shuffle or repeat
     * replaces the shown message instead of queuing a toast per click.
     */
    private Toast toast = null;
    /**
     * Created and started each time the cache service connects; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null until playbackConnection connects and again after onDestroy; onStop unbinds but leaves
     * the last reference in place.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind request in flight; onStart binds only while neither flag is set,
     * and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu's sound and share entries and for the share action in
     * the toolbar. The context-menu switches are checked when the menu is built and again when an
     * entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Each receiver is non-null exactly while registered with broadcastManager: onStart registers
     * one only when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The view fields are looked up lazily. titleView and seekBar are cleared in onStop, and
     * titleView also in playTrackAt, so the next setTrackTitle or updateSeekBar finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept, otherwise null;
     * showRefreshMenu and hideRefreshMenu swap a progress view in and out of it.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when cacheConnection connects; code that uses it falls back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected or by the manager's in PlaylistManagerReceiver, so a reference to an
     * older instance can go out of date.
     */
    private Playlist playlist;
    /**
     * Written from onError callbacks; volatile so every thread reading it sees the newest
     * value.
     */
    private volatile String lastBadHtml;
    /**
     * Flipped on every blink tick, alternating the current time text between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * A handler built with no looper argument uses the looper of the thread that creates it, so
     * callbacks from the track info tasks are posted through it to the main thread before touching
     * dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned in the constructor; it reschedules itself through the seek bar once a second while
     * the service plays.
     */
    private Runnable progressUpdater;
    /**
     * Rotation of the default display when onCreate ran; -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * set back to -1 once it has been used.
     */
    private int autoPlayTrack = -1;
    private CacheObserver trackInfoTaskHolder;
    /**
     * Receivers registered here see only broadcasts sent through the same LocalBroadcastManager
     * inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Text shown in dialog 2; showTrackInfo fills these fields and onSaveInstanceState keeps them,
     * so a recreated dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the description in dialog 2; saved only while the dialog shows and
     * restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info dialog 3 is fetching; null when no fetch runs. It is saved as a parcelable,
     * so onCreate can tell that a fetch was under way before recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * On connect it takes the service reference, refreshes the controls, brings the service and
     * activity onto one playlist instance where they match, and then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only holds a reference to the service, and serviceReference.get() can
            // yield null, so every use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs first so the bar, times and title reflect the newly known service; if the
            // service plays a different playlist this resets the controls to their idle state.
            updateSeekBar();
            // A track of this playlist that is already paused makes the current time blink, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (visibilityBlinker != null) {
                        visibilityBlinker.start();
                    }
                }
            }
            // A service with no tracks takes this playlist; one already holding the same playlist
            // hands its instance to the activity and the adapter, so both share one current index
            // and order. A service playing another playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track named in the launching intent takes priority over the default start of
                // track 0, and each is cleared so it runs once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed even without a playlist, from the stored modes or their
            // defaults.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect it binds the cache to this activity's cache file and starts CacheSyncTask; on
     * disconnect only the flags and trackInfoTaskHolder are reset.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.setCurrentFile("Audio581512_cache.dat");
            // The records are checked against the files and the player once the service is here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio581512.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoTaskHolder = null;
        }
    };
    /**
     * Each tick of the blink controller runs this toggle. It is started when playback pauses and
     * stopped by stopBlinking, which also makes the time visible again.
     */
    private BlinkController visibilityBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Nothing blinks until setCurrentTimeText has looked up currentTimeView at least once.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * The progress poller is built here because it refers to itself when it reschedules.
     */
    public Audio581512() {
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The poll ends quietly when the service is unknown or the seek bar was cleared,
                // for example by onStop.
                if (audioService == null) {
                    return;
                }
                if (seekBar == null) {
                    return;
                }
                int seekPosition = audioService.getCurrentPosition();
                String time;
                // A position of -1 is shown as 0:00; any other value is in milliseconds and goes
                // to both the bar and the formatted current time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    time = Audio.getMinutesSecondsFromMillisecs(seekPosition);
                } else {
                    seekBar.setProgress(seekPosition);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                // It reschedules itself only while the service plays, so after a pause or stop the
                // loop ends at the next tick; updateSeekBar and the Playing broadcast start it
                // again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Builds the share text from an item. Title "Song" with artist "A" and album "B" gives "Song
     * (A, B)"; only a year "Y" gives "Song (Y)"; a shareable link adds a space and the uri. With
     * no title the uri alone is used, and with neither an empty string, before listening_to wraps
     * the result.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShareableLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Lower-cases the fixed word and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads through the adapter rather than the playlist field, so the index is a row index of the
     * shown list; it returns null while no adapter has been set.
     */
    private AudioItem getPlaylistEntry(int position) {
        AudioItem result = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            result = ((AudioListAdapter) adapter).getItem(position);
        }
        return result;
    }

    /**
     * Marks the index as current, gives the whole playlist to the service and starts playback with
     * a PLAY action intent carrying the index. Without a row item or a connected service, only the
     * playlist's current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = getPlaylistEntry(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeOnStart(false);
                Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                playIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping titleView also makes the next updateSeekBar replace the title with the
                // service's now-playing text.
                titleView = null;
                // After onStop the reference can remain while the binding is gone, so the play
                // intent is also used to bind again; with a live binding the bar is refreshed at
                // once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        // Each play started from a row click is logged once under the Audio category with the Play
        // action.
        Analytics.logEvent("Audio", "Play", "Audio581512");
    }

    /**
     * Group ids encode the action and item ids carry the row position; onContextItemSelected
     * switches on the group and reads the position back from the item id, so each group number
     * here must match a case there.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                // Pause, stop and the current-track play follow the service's current track; the
                // cache items follow the item's cache record.
                boolean isCurrentTrack = audioService != null && !audioService.isStopped() && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // A running current track offers pause (group 16); any other row, or a paused or
                // preparing current track, offers play.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                } else {
                    // Group 15 replays the current track and 14 plays another; both end in
                    // playTrackAt.
                    menu.add(isCurrentTrack ? 15 : 14, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // An untracked uri, or no bound cache service, counts as an empty cache record, so
                // only the download entries can be added for the row.
                CacheItem cacheItem = cacheService != null && cacheService.isTracked(item.uri) ? cacheService.getItem(item.uri) : CacheItem.createEmpty();
                boolean isDownloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
                // Reset position is offered for the service's current track and for any cached
                // track.
                if (isCurrentTrack || cacheItem.cached) {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
                }
                // Download entries appear only for downloadable, non-live items that are not
                // already cached and not queued or downloading.
                if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.cached && !isDownloading) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (isDownloading) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                if (cacheItem.cached) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
                }
            } else {
                // When the row has no item, only this header and the sound and share entries below
                // are added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs a phone radio, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio581512_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request code 50 comes from the write-settings screen opened in
     * setWriteSettingsWithPermission. The result code is not looked at; permission is read again
     * with canWriteSettings. When it is now granted the stored request continues to the storage
     * permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set, since the dialog's cancel and negative
                // button clear them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons of the controls bar by view id; each branch returns
     * once handled, and without a connected service the play, pause and stop clicks do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The service gets this playlist before the PLAY intent, so the index sent, the
                // playlist's current index or 0 without a playlist, refers to it.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio581512");
                    return;
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as action intents to the service class rather than
                // called directly.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it changes track itself; otherwise only the
                // local current index moves and the list is redrawn, with no playback started.
                // Without a playlist an error toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(Audio581512.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
                Toast.makeText(Audio581512.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with its own toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // the new mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id names the
     * action. Handled groups return true; unknown groups and an item id of -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Playlist playlistCopy;
        AudioService playbackService;
        Intent serviceIntent;
        Intent cacheIntent;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 ask for a ringtone, notification or alarm sound. With
                // write-settings permission they go straight to the storage permission step;
                // otherwise the user is first sent to the system screen for that permission.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            setWriteSettingsWithPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            setWriteSettingsWithPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            setWriteSettingsWithPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Shares a text description of the chosen row's track through ACTION_SEND; missing
                // playlist or item gives an error toast instead.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem entry = playlist.getItem(itemId);
                            if (entry != null) {
                                String nowPlayingInfo = getNowPlayingText(entry);
                                // An empty description falls back to listening_to with the app's
                                // name.
                                if (nowPlayingInfo.length() == 0) {
                                    nowPlayingInfo = getString(R.string.listening_to, AppName.getText(Audio581512.this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingInfo);
                            } else {
                                Toast.makeText(Audio581512.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio581512.this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                        break;
                    }
                    break;
                }
                // Download and play: builds a PLAY intent for this row, with playlist id, manager
                // prefix, title and a pending intent that makes the manager load the saved
                // playlist file, and gives it to the cache service as the autoplay intent for the
                // download.
                case 11: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(itemId);
                        if (entry != null && entry.isDownloadable() && !entry.type.isLiveStream()) {
                            // Request codes come from IdGenerator, so each pending intent differs
                            // from earlier ones; with flags 0 a matching earlier pending intent
                            // would otherwise be returned with its old extras.
                            int requestCode = IdGenerator.nextId();
                            playlistCopy = playlist;
                            String entryTitle = entry.title;
                            Intent autoPlayIntent = new Intent("com.prilato.KatyPerry.bestsong.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.TRACK_INDEX", itemId);
                            autoPlayIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                autoPlayIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            autoPlayIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYLIST_MANAGER_PREFIX", Audio581512_PlaylistManager.getActionPrefix());
                            if (entryTitle != null && !entryTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.TITLE", entryTitle);
                            }
                            Intent playlistIntent = Audio581512_PlaylistManager.createLoadIntent(this, "Audio581512_playlist.json");
                            PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0);
                            autoPlayIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD action intent starts the service with the
                                // same uri, autoplay flag and autoplay intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(entry.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.prilato.KatyPerry.bestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", entry.uri);
                                    downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio581512");
                            } else {
                                Toast.makeText(Audio581512.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: the same two routes as above, but with autoplay false and no play
                // intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(itemId);
                        if (entry != null && entry.isDownloadable() && !entry.type.isLiveStream()) {
                            if (cacheService == null) {
                                cacheIntent = new Intent("com.prilato.KatyPerry.bestsong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", entry.uri);
                                cacheIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.download(entry.uri);
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, through the bound service or, without it, a DELETE
                // action intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(itemId);
                        if (entry != null) {
                            if (cacheService == null) {
                                cacheIntent = new Intent("com.prilato.KatyPerry.bestsong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", entry.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCache(entry.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; there is no intent route
                // here.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem entry = playlist.getItem(itemId);
                        if (entry != null) {
                            cacheService.cancelDownload(entry.uri);
                        }
                    }
                    break;
                }
                // Pause acts only when the row is still the service's current track of this
                // playlist, which is checked again because playback may have changed while the
                // menu was open.
                case 16: {
                    playbackService = audioService;
                    if (playbackService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            playbackService.resumePosition = 0;
                            playbackService.setResumeOnStart(false);
                            serviceIntent = new Intent(playbackService.getActionPause(), null, this, playbackService.getClass());
                            startService(serviceIntent);
                            break;
                        }
                    }
                    break;
                }
                case 17: {
                    playbackService = audioService;
                    if (playbackService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            playbackService.resumePosition = 0;
                            playbackService.setResumeOnStart(false);
                            serviceIntent = new Intent(playbackService.getActionStop(), null, this, playbackService.getClass());
                            startService(serviceIntent);
                            break;
                        }
                    }
                    break;
                }
                // Reset position: for the current track the player seeks to 0 and the stored
                // progress is zeroed; for another track only the cache record's progress is
                // zeroed, which needs the cache service. The list is redrawn only if one of these
                // ran.
                case 18: {
                    playbackService = audioService;
                    if (playbackService != null && playlist != null) {
                        boolean processed = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(playbackService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack) {
                            playbackService.resumePosition = 0;
                            playbackService.setResumeOnStart(false);
                            playbackService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            processed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            processed = true;
                        }
                        if (processed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Stores the item and opens dialog 3; onPrepareDialog starts the actual fetch from
                // pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(itemId);
                        if (entry != null) {
                            pendingItem = entry;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Both play groups share this branch, so playing the current track again restarts
                // it through playTrackAt.
                case 14:
                case 15: {
                    playTrackAt(itemId);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio581512");
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, decides auto-play, and then either
     * asks the playlist manager for the playlist or builds it at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio581512_activity_title);
        // The music controls are inflated from a stub into the layout; if inflation returns
        // nothing, the stub is hidden.
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            if (stubView.inflate() == null) {
                stubView.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already cached, and every control registers this
        // activity as its click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // A fixed size tells RecyclerView that content changes do not change its own size, saving
        // layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio581512.this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks appNameResId as not yet set.
        if (appNameResId == -1) {
            appNameResId = AppName.getDefaultResId(Audio581512.this);
        }
        // Becomes true when a saved pendingItem shows an info fetch was running before recreation.
        boolean loadingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                loadingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restoring the title through setTrackTitle writes it into the view as well.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        // The launch intent can name a track to play and mark a launch from the notification.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The default start of track 0 is wanted only on a fresh start that did not come from the
        // notification; recreation does not set it.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        boolean loadingOrExpanding = Audio581512_PlaylistManager.isLoadingOrExpanding(Audio581512.this);
        // When the playlist manager is already loading or expanding, expandability is recomputed
        // only on a fresh start; after recreation the saved flags are kept. If the manager is still
        // expanding, the refresh progress is shown again.
        if (loadingOrExpanding) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio581512.this, R.array.Audio581512_track_types, R.array.Audio581512_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner again, or marks it to be shown once
            // the menu exists.
            if (Audio581512_PlaylistManager.isExpanding(Audio581512.this)) {
                showRefreshMenu();
            }
        } else {
            // With no manager job running, expandability is re-read from the track arrays on every
            // create.
            playlistExpandable = Playlist.isExpandable(Audio581512.this, R.array.Audio581512_track_types, R.array.Audio581512_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the track info dialog is showing or loading, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !loadingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                // The manager gets this age limit as MAX_AGE_MILLISECS; its answer is handled by
                // PlaylistManagerReceiver as a loaded or not-loaded broadcast.
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built straight from the four track arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio581512.this);
                builder.name = "Audio581512/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(Audio581512.this, R.array.Audio581512_track_files, R.array.Audio581512_track_titles, R.array.Audio581512_track_descriptions, R.array.Audio581512_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(Audio581512.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch color yet, so the tints come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. Managed
     * dialogs are created once and then reused, so per-show content is set in onPrepareDialog, and
     * removeDialog forces a new instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(Audio581512.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both ok and cancel clear showingTrackInfo, so a later recreation does not refill
                // and reopen the dialog.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(Audio581512.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio581512.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs cancels the task, clears the pending item
                        // and removes the dialog, so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the feature flag and needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is shown now that refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio581512.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch so its result is not delivered to a finished activity, then
     * drops the item and service references.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow actions; a false result passes the item on to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
            // This action always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(Audio581512.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // Shares the service's now-playing text when the service is prepared, skipping the
            // no_track placeholder and adding a shareable link; without a prepared service the
            // playlist's current item is described instead, and an empty text falls back to the
            // app name.
            case R.id.share: {
                String nowPlayingInfo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem entry = audioService.getCurrentItem();
                    if (entry != null && entry.isShareableLink()) {
                        if (nowPlayingInfo.length() > 0) {
                            nowPlayingInfo += " ";
                        }
                        nowPlayingInfo += entry.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingInfo = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingInfo.length() == 0) {
                    nowPlayingInfo = getString(R.string.listening_to, AppName.getText(Audio581512.this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingInfo);
                startActivity(shareIntent);
                result = true;
                break;
            }
            // The list position is saved before expanding, since refreshAdapter restores it when
            // the expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio581512");
                result = true;
                break;
            }
            // The shuffle entries return false, so the base class also sees them; the repeat
            // entries return true only when a playlist exists to change.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                result = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row is saved on every pause so it survives the activity being stopped or killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Fills dialog 2 from the track fields, or for dialog 3 starts the info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each optional section, artist, album, year, stats and description, is shown only
                // when its text is non-empty, hiding heading, divider and text together; an empty
                // title shows track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackTitle != null && trackTitle.length() > 0) {
                                titleText.setText(trackTitle);
                            } else {
                                titleText.setText(R.string.track_has_no_title);
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new description has
                                // been laid out; ScrollView clamps a scroll beyond its content.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3:
                // Chooses how to fetch the info by item type: live streams use RemoteTrackTask,
                // assets AssetInfoTask, and other items ResourceTrackTask.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried over the network unless the uri equals the last
                    // string reported through onError. In that case empty stats are shown
                    // without a request.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            // The callbacks use the captured item rather than pendingItem, because
                            // showTrackInfo clears pendingItem.
                            RemoteTrackTask.LoadCallback callback = new RemoteTrackTask.LoadCallback() {
                                @Override
                                public final void onTrackInfo(ListenerStats stats) {
                                    // Only a successful lookup brings listener stats; a failed one
                                    // brings null, which shows the title alone.
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public final void onError(String streamUri, int errorCode) {
                                    if (streamUri != null) {
                                        // A null uri keeps the previous value.
                                        lastBadHtml = streamUri;
                                    }
                                }
                            };
                            RemoteTrackTask remoteTask = new RemoteTrackTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Any loaded info opens the dialog with empty stats and a null result with
                        // no stats; showTrackInfo treats both the same, showing title and
                        // description only.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfoLoaded(TrackInfo info) {
                                if (info != null) {
                                    showTrackInfo(item, ListenerStats.empty());
                                } else {
                                    showTrackInfo(item, null);
                                }
                            }
                        };
                        // Asset tracks are opened by file descriptor under the playlist's asset
                        // folder: folder "music" and uri "a.mp3" give "music/a.mp3", while a null
                        // or empty folder uses the uri alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String file = item.uri;
                                String folder = playlist.assetFolder;
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog still opens, posted through the handler, with the
                                // title only.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable showFallback = new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    };
                                    handler.post(showFallback);
                                }
                            }
                        } else {
                            ResourceTrackTask resourceTask = new ResourceTrackTask(callback);
                            trackInfoTask = resourceTask;
                            resourceTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Without a pending item there is nothing to fetch, so dialog 3 is removed;
                    // the removal is posted instead of running while the dialog is being prepared.
                    Runnable dismissTask = new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    };
                    handler.post(dismissTask);
                }
                break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu shuffleMenu = shuffleParent.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem curItem = shuffleMenu.findItem(checkedId);
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }
        }
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu repeatMenu = repeatParent.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem curItem = repeatMenu.findItem(checkedId);
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen in the context menu; a grant sets that sound for
     * the stored row, and a denial shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // requestCode is the 1, 2 or 3 passed to requestPermissions and names the sound
                // type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both stored values are cleared after every result, granted or denied, including codes
        // passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the background re-syncs an expandable playlist with the manager: an EXPANDED
     * status starts a new expansion and SAVED a reload with a one-day age limit, while other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio581512_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, the track info fields and the menu and title state read back in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (pendingItem != null) {
            outBundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outBundle.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outBundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The description scroll is read from the live view only while dialog 2 shows; otherwise
        // it is not saved and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outBundle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outBundle.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outBundle.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outBundle.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outBundle.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outBundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outBundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        outBundle.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outBundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outBundle.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outBundle.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback and cache services and registers the receivers that onStop removes, then
     * refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio581512.this);
        // The playback bind uses an intent with the START action and player type 0;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.prilato.KatyPerry.bestsong.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it; cacheBound marks the request until onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The service receiver listens for state, now-playing text, position, track and error
        // broadcasts from the playback service.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.KatyPerry.bestsong.broadcast.STATE_CHANGED");
            filter.addAction("com.prilato.KatyPerry.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prilato.KatyPerry.bestsong.broadcast.POSITION_CHANGED");
            filter.addAction("com.prilato.KatyPerry.bestsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.prilato.KatyPerry.bestsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        // The ringtone receiver listens for the set and error broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.KatyPerry.bestsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prilato.KatyPerry.bestsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded and
        // error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs even before the connection exists; with no service known it shows the idle
        // controls.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task and tears down every binding and receiver that onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio581512_PlaylistManager.isSavingOrExpanding(Audio581512.this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views ends the progress poller at its next tick and forces fresh
        // lookups after a restart; the refresh spinner is removed as well.
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * A muted color of -1 leaves the controls background unchanged; the vibrant color goes to
     * applyToolbarColors, where -1 selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks the seek bar up again each time. When the service plays this playlist it shows
     * duration, position, times, buttons and a seek listener; otherwise it disables the bar and
     * resets times, title, blinking and the list to idle.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int trackLength = audioService.getDuration();
                    seekBar.setMax(trackLength);
                    // The title is rewritten only when the view was dropped, no text is known, or
                    // the text is still the no_track placeholder, so a text set by a broadcast is
                    // otherwise kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    // Positions and durations are in milliseconds; -1 from the service is shown as
                    // 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        time = Audio.getMinutesSecondsFromMillisecs(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        time = Audio.getMinutesSecondsFromMillisecs(trackLength);
                    } else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    // Only a playing track starts the once-a-second poller.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing;
                        // setProgress calls from the poller and broadcasts arrive with fromUser
                        // false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(Audio.getMinutesSecondsFromMillisecs(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar at 0, play button shown, both times 0:00 and the
                // no_track title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so its rows reflect the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service's playlist and this activity's playlist are the same by
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    /**
     * Does nothing until currentTimeView has been looked up, so a blink can only be stopped once
     * the time view exists.
     */
    private void stopBlinking() {
        if (visibilityBlinker != null) {
            if (currentTimeView != null) {
                visibilityBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps the playlist into it, restores the saved scroll
     * row, then runs any pending auto-play and clears it.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio581512);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist; a service paused on this same playlist keeps its paused track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play pending the method returns here.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Starts an expansion in the playlist manager and shows the refresh spinner; the spinner stays
     * until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio581512_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio581512.this);
        builder.name = "Audio581512/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager receives a playlist with name, modes and owner but no tracks added through
        // setCurrentPlaylist; the track arrays follow as resource ids in the intent.
        Audio581512_PlaylistManager.setCurrentPlaylist(builder.build());
        startIntent.putExtra("com.prilato.KatyPerry.bestsong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio581512_track_files);
        startIntent.putExtra("com.prilato.KatyPerry.bestsong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio581512_track_titles);
        startIntent.putExtra("com.prilato.KatyPerry.bestsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio581512_track_descriptions);
        startIntent.putExtra("com.prilato.KatyPerry.bestsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio581512_track_types);
        startIntent.putExtra("com.prilato.KatyPerry.bestsong.PlaylistManager.extra.FILENAME", "Audio581512_playlist.json");
        // The manager is asked to save after expanding, so the expanded broadcast handler does not
        // save again.
        startIntent.putExtra("com.prilato.KatyPerry.bestsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        showRefreshMenu();
    }

    /**
     * True for any non-null string except the one stored in lastBadHtml; null gives false. After
     * onError stored a uri, the same uri returns false and the network query for it is skipped.
     */
    private boolean isDifferentFromLastHtml(String currentHtml) {
        boolean result = false;
        if (currentHtml != null) {
            result = true;
            if (currentHtml.equals(lastBadHtml)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * If the menu item does not exist yet, startProgressWhenReady stays true and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshMenu() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears both the spinner and the request for one, so a later menu creation does not show it
     * again.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to write the current playlist to the activity's playlist file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.action.SAVE", null, this, Audio581512_PlaylistManager.class);
        saveIntent.putExtra("com.prilato.KatyPerry.bestsong.PlaylistManager.extra.FILENAME", "Audio581512_playlist.json");
        // The playlist is handed over through Audio581512_PlaylistManager.setCurrentPlaylist, not
        // as an intent extra.
        Audio581512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the playlist file, passing the age limit with the request.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.action.LOAD", null, this, Audio581512_PlaylistManager.class);
        loadIntent.putExtra("com.prilato.KatyPerry.bestsong.PlaylistManager.extra.FILENAME", "Audio581512_playlist.json");
        loadIntent.putExtra("com.prilato.KatyPerry.bestsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int titleResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                titleResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                titleResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(titleResId);
    }

    /**
     * Picks the main tint from the vibrant swatch or, for -1, from the toolbar theme's text color,
     * kept as is when the theme attribute is 0; the indicator tint is the theme's secondary text
     * color, passing the main tint as fallback. SRC_IN colors only each icon's shape.
     */
    private void applyToolbarColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                normalColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, toolbarThemeResId));
            }
        } else {
            normalColor = vibrantColor;
        }
        accentIconColor = normalColor;
        int toolbarThemeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentIconColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.obtainTheme(this, toolbarThemeResId), normalColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(normalColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(normalColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(normalColor);
        }
    }

    /**
     * Shuffle off shows the shuffle icon in the accent tint; shuffle on keeps the current drawable
     * and uses the main tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
     * ALL_TRACKS in the main tint and OFF in the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A playing state counts only when it belongs to this playlist; then pause is shown and play
     * hidden, otherwise the reverse. If the service plays another list, true becomes false and the
     * play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the current time view once and keeps it; the blinker uses the same field.
     */
    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 if none, along with the playlist's player state
     * name and current index; commit writes the file before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stores the request and row first so the permission answer can finish it. With storage
     * permission the sound is set at once; otherwise the permission is requested, after a
     * rationale dialog when the system advises one, and onRequestPermissionsResult continues.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean permissionGranted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
        }
        if (!permissionGranted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code, 1, 2 or 3, is reused as the permission
                                // request code, matching the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio581512.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then asks for confirmation before opening the system screen where this
     * package may be allowed to modify settings; the answer arrives in onActivityResult with
     * request code 50.
     */
    private void setWriteSettingsWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data uri names this app's package, so the settings screen opens on
                        // its own entry.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.prilato.KatyPerry.bestsong"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Checks mounted external storage, a valid playlist row, a non-live track and, for ringtones,
     * a phone radio, in that order; each failure shows a toast. SetRingtoneService then gets the
     * item, the asset folder and the sound type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio581512.this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(Audio581512.this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio581512.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.prilato.KatyPerry.bestsong.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.prilato.KatyPerry.bestsong.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                intent.putExtra("com.prilato.KatyPerry.bestsong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Audio581512.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio581512.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, shuffling each when shuffle is turned
     * on. The service's list is not shuffled again when it already shares this playlist's order.
     * The mode is then stored by name, the icon updated and a non-empty message toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        boolean doShuffle;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                doShuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.sharesOrderWith(playlist)) {
                        doShuffle = false;
                    }
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio581512.SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the icon, stores the mode by name
     * and toasts a non-empty message; a null message, as from the menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio581512.REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null or empty text shows nothing; otherwise the single stored toast is reused.
     */
    private void showToast(String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio581512.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * A preferences file chosen by name, unlike getPreferences, which is tied to this activity's
     * class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prilato.KatyPerry.bestsong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gives SEQUENTIAL when nothing is stored; valueOf throws for a stored name that is no
     * constant. Only a null preferences object leads to null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString(Audio581512.SHUFFLE_MODE_KEY, defaultValue);
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        return result;
    }

    /**
     * The stored mode comes first; the playlist's mode, the service's mode and SEQUENTIAL are used
     * only when loading returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Gives OFF when nothing is stored, read the same way as the shuffle mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString(Audio581512.REPEAT_MODE_KEY, defaultValue);
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        return result;
    }

    /**
     * The stored mode comes first; the playlist, the service and OFF are used only when loading
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio581512.this);
        }
        return canWrite;
    }

    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean hasRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }
        return hasRadio;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Hands the playing state over from the service's playlist to a freshly loaded one.
    private void fixRemoteResourceReferences(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.hasSameContents(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept while it still holds the service's
                    // current item; otherwise the item is searched in the loaded list by item,
                    // then by uri. Example: not found at index 3 but at 5 gives 5, and not found
                    // at all gives -1, which sets nothing.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service has no playlist, which then takes the loaded one with
            // no state copied.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread removes dialog 3, fills the track
     * fields and opens dialog 2. With real stats the title gains the stream's song title after a
     * blank line and a stats text is built; otherwise only the item's title and description are
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable showInfoDialog = new Runnable() {
                @Override
                public final void run() {
                    Audio581512.this.removeDialog(3);
                    String shoutCast = "";
                    // ListenerStats.empty() is compared by identity, so only that instance counts
                    // as no stats.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String br = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            Audio581512.this.trackTitle = item.title + br + br + stats.getSongTitle();
                        } else {
                            Audio581512.this.trackTitle = item.title;
                        }
                        String statusStr;
                        // A non-zero status reads as online and zero as offline.
                        if (stats.status != 0) {
                            statusStr = getString(R.string.metadata_status_online);
                        } else {
                            statusStr = getString(R.string.metadata_status_offline);
                        }
                        shoutCast += statusStr + br;
                        // Current and unique listeners share one line, followed by peak, maximum
                        // and bitrate lines, each ending in the platform line separator.
                        shoutCast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + br;
                        shoutCast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + br;
                        shoutCast += getString(R.string.metadata_max_listeners, stats.maxListeners) + br;
                        shoutCast += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        Audio581512.this.trackTitle = item.title;
                    }
                    Audio581512.this.trackShoutcast = shoutCast;
                    Audio581512.this.trackArtist = "";
                    Audio581512.this.trackAlbum = "";
                    Audio581512.this.trackYear = "";
                    Audio581512.this.trackDescription = item.description;
                    Audio581512.this.trackInfoScrollY = 0;
                    Audio581512.this.showingTrackInfo = true;
                    Audio581512.this.showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            };
            handler.post(showInfoDialog);
        }
    }

    /**
     * Handles the manager's answers: loaded and expanded swap in the manager's playlist with the
     * stored modes and refresh the list and indicators, not-loaded starts an expansion, an
     * ERROR_EXPANDING error hides the spinner, and saved needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlistLocal;
            String action = intent.getAction();
            if ("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service's playlist matched
                // the old one or the service has none, false without a service.
                samePlaylist = true;
                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        samePlaylist = servicePlaylist.isSamePlaylist(playlist);
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands the playlist over through its static current-playlist slot
                // rather than the broadcast's extras.
                playlistLocal = Audio581512_PlaylistManager.getCurrentPlaylist();
                if (playlistLocal != null) {
                    playlist = playlistLocal;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio581512.this.fixRemoteResourceReferences(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once; the expanded branch does not save,
                    // since the expansion was started with saving after expanding.
                    savePlaylist();
                    // A service that played the old playlist now plays the new instance, so index
                    // changes stay shared.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // A paused track of this playlist makes the current time blink again, as on
                    // connect.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (visibilityBlinker != null) {
                                    visibilityBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else {
                // A playlist that could not be loaded is expanded from the resources instead.
                if ("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        samePlaylist = true;
                        if (audioService == null) {
                            samePlaylist = false;
                        } else {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                samePlaylist = servicePlaylist.isSamePlaylist(playlist);
                            }
                        }
                        repeatMode = getRepeatMode();
                        shuffleMode = getShuffleMode();
                        playlistLocal = Audio581512_PlaylistManager.getCurrentPlaylist();
                        if (playlistLocal != null) {
                            playlist = playlistLocal;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            Audio581512.this.fixRemoteResourceReferences(playlist);
                            refreshAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (samePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }
                        hideRefreshMenu();
                    } else {
                        if (!"com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.prilato.KatyPerry.bestsong.Audio581512.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusString = intent.getStringExtra("com.prilato.KatyPerry.bestsong.PlaylistManager.extra.STATUS");
                            if (statusString != null) {
                                // The STATUS extra must name a PlaylistStatus constant; an unknown
                                // name throws, and a missing one is skipped.
                                PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);
                                switch (errorStatus) {
                                    case ERROR_EXPANDING:
                                        hideRefreshMenu();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean status = "com.prilato.KatyPerry.bestsong.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!status) {
                "com.prilato.KatyPerry.bestsong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist; then it mirrors
     * player state, position, now-playing text and errors into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.prilato.KatyPerry.bestsong.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.STATE");
                    intent.getIntExtra("com.prilato.KatyPerry.bestsong.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlayerState constant; null or an
                    // unknown name throws.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // A pause shows the play button and starts the blinking time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (visibilityBlinker != null) {
                                visibilityBlinker.start();
                            }
                            break;
                        // Playing refreshes the bar, which also restarts the progress poller, and
                        // stops the blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopping resets position and buttons and clears the title unless it
                        // already is the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so its rows follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Position broadcasts carry milliseconds and update the bar only while it is
                    // known.
                    if ("com.prilato.KatyPerry.bestsong.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int seekPosition = intent.getIntExtra("com.prilato.KatyPerry.bestsong.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(Audio.getMinutesSecondsFromMillisecs(seekPosition));
                        }
                    } else {
                        if ("com.prilato.KatyPerry.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String nowPlaying = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.NOW_PLAYING_TEXT");
                            // An empty text becomes no_track; while stopped, a real text is
                            // replaced by an empty title unless no_track is already showing.
                            if (nowPlaying == null || nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.no_track);
                            } else if (audioService != null) {
                                AudioService.PlayerState state = audioService.getPlayerState();
                                if (state == AudioService.PlayerState.Stopped) {
                                    if (statusText != null) {
                                        if (!statusText.equals(getString(R.string.no_track))) {
                                            nowPlaying = "";
                                        }
                                    }
                                }
                            }
                            setTrackTitle(nowPlaying);
                        } else {
                            // Of the remaining actions only ERROR changes anything: its message
                            // replaces the title.
                            if (!"com.prilato.KatyPerry.bestsong.broadcast.TRACK_CHANGED".equals(action)
                                    && "com.prilato.KatyPerry.bestsong.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and brings each tracked cache record of the playlist in line
     * with stored files and the player; onPostExecute redraws the list if any record changed. It
     * reads the activity's fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio581512 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist and a cache service the task changes nothing and returns FALSE.
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage and network availability are read once per run, not per track.
                boolean haveCacheStorage = NetworkChecker.isStorageAvailable();
                boolean canStreamFromNetwork = NetworkChecker.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Each track is checked in order, and a cancel stops the loop before the next
                    // track.
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            // isCurrentItem only counts together with isCurrentPlaylist.
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached whose file is missing, or whose storage
                                // or file name is unavailable, is unmarked.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (!haveCacheStorage || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                    } else {
                                        String cachePath = activity.cacheService.getFilePath(uri);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (!haveCacheStorage || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                    } else {
                                        String cachePath = activity.cacheService.getFilePath(uri);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status recordStatus = cacheItem.status;
                                // A QUEUED record while online starts its download again for a
                                // downloadable, non-live item. Otherwise a PLAYING or STREAMING
                                // record is set to STOPPED unless it is the service's current
                                // track of this playlist. The status read here is the one from
                                // before this pass.
                                if (!canStreamFromNetwork || recordStatus != CacheItem.Status.QUEUED) {
                                    if (recordStatus == CacheItem.Status.PLAYING || recordStatus == CacheItem.Status.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                            }
                            // The current track's record then takes the player's live state:
                            // STREAMING or PLAYING while playing, PAUSED when paused; a stopped
                            // player leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.Status cacheStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, cacheStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run and no play status
                    // changes.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (!haveCacheStorage || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                    } else {
                                        String cachePath = activity.cacheService.getFilePath(uri);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (!haveCacheStorage || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0) {
                                    } else {
                                        String cachePath = activity.cacheService.getFilePath(uri);
                                        File cacheFile = new File(cachePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, as after onStop, leaves the list alone.
            if (!isCancelled()) {
                Boolean changed = (Boolean) result;
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
