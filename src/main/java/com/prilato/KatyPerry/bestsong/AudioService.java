/*
 * One MediaPlayer is held at a time. play saves the outgoing track's progress, releases the old
 * player, opens the new track from an asset, the cached file or the network, and prepares it
 * asynchronously; onPrepared then seeks and starts, onCompletion advances the playlist, and
 * onError and stop release the player. Every state change goes through setState, which copies the
 * state onto the playlist, runs or halts the position ticker, enters or leaves the foreground and
 * broadcasts. Progress reaches the cache service before a player is released. The static instance
 * and mainHandler let playlist managers reach the live service.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays one playlist at a time with a MediaPlayer. The audio screens bind it and start it with
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports its state, now playing text,
 * position and errors as local broadcasts and shows a notification while playing. A PLAY sent
 * after a download may name a playlist the service does not hold: the service then asks the
 * playlist manager to load it and plays once the manager hands it over in onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped always goes with no player, since stop releases it before setting the state; Paused
     * keeps the prepared player.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.prilato.KatyPerry.bestsong";
    private static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    /**
     * A single id, so each startForeground replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // The hooks below run on a playlist manager's worker thread and reach the service through
    // these two on the main thread.
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy; the static hooks read it only on the main thread.
     */
    private static AudioService instance;

    /** Where the next prepared track starts, in ms; reset to 0 once a play has used it. */
    public int resumePosition;
    // When true, a PLAY resumes the paused current track, or starts a track at the position the
    // cache saved for it; when false it starts at resumePosition. Like resumePosition, it returns
    // to its default once a play has used it.
    private boolean resumeOnStart = true;

    private Playlist playlist;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer; position and duration give -1 otherwise, and
     * seekTo does nothing.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * The position play picked, held until onPrepared seeks there.
     */
    private int startPosition;
    private AudioItem currentItem;
    /**
     * Set while a PLAY waits for a playlist load; stop keeps the service running while it is set.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this connects, cacheService is null and every cache lookup in play and
            // saveProgress is skipped.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // Sends the position about once a second while playing.
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
            send(intent);
            // Reposts itself each second. setState removes it on every change and posts it only
            // for Playing, so at most one copy runs.
            mainHandler.postDelayed(this, 1000);
        }
    };

    /** A playlist manager loaded a playlist; a PLAY waiting for that playlist now goes ahead. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(() -> {
            AudioService service = instance;
            // The id check ignores loads nobody waits for, e.g. a load of another playlist, or one
            // arriving after the service was destroyed.
            if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                service.pendingPlaylistId = null;
                service.setPlaylist(loaded);
                // pendingIndex is the index the PLAY asked for, already clamped to 0 or more.
                service.play(service.pendingIndex);
            }
        });
    }

    /**
     * A playlist manager expanded a playlist. A stopped service holding that playlist takes the
     * expanded one; a playing service keeps its copy until a screen hands over the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(() -> {
            AudioService service = instance;
            // Paused and Preparing services also keep their copy.
            if (service != null && service.state == PlayerState.Stopped && service.playlist != null
                    && service.playlist.isSamePlaylist(expanded)) {
                service.setPlaylist(expanded);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Flags 0: the cache service is not created here, but it is handed over whenever a
        // screen runs it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
        // Notification channels exist only from API 26; older versions ignore the channel id given
        // to NotificationCompat.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The ticker is removed first, as it reads the player that is released next.
        mainHandler.removeCallbacks(positionTicker);
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system never restarts the service with a null intent, so the
        // intent is read unchecked.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // The play button sends the playlist's current index, which is -1 before any track
            // was chosen; play then starts at the first track.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A PLAY naming the held playlist, or lacking an id or a load intent, plays at once
            // from the held playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent after a download for a playlist the service does not hold: have the
                // manager load it, and play when onPlaylistLoaded hands it over.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the waiting play; the service stays in its
                    // current state.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while Preparing, Paused or Stopped is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                // The position is saved while the player is still prepared, so the cache records
                // where playback paused.
                saveProgress(getCurrentPosition(), CacheItem.Status.PAUSED);
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = ACTION_PREVIOUS.equals(action) ? playlist.previous() : playlist.next(Playlist.AdvanceReason.MANUAL);
                // Playing or Preparing moves on to the new track; Paused or Stopped only moves the
                // index.
                if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                    play(index);
                } else {
                    // Only the current index moved; the state broadcast makes the screens redraw.
                    broadcastState();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The action strings are private, so screens get them only through these getters.
     */
    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    /**
     * Holds for the next play only; play sets it back to true.
     */
    public void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // A playlist the service lets go of is no longer played.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = PlayerState.Stopped;
        }
        // The new playlist takes the service's state at once, even in the middle of playback.
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public PlayerState getPlayerState() {
        return state;
    }

    /** Playback position in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Track length in ms, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the current track comes from the network rather than from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        // No current item, as after stop or completion, gives the no_track text.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        // A seek before onPrepared is dropped, not queued.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored on the playlist, so it travels with it; with no playlist the call has no
            // effect.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        // An index with no item leaves everything as it was, including a track that is playing.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index becomes current before the source is opened, so it stays moved even if opening
        // fails.
        playlist.setCurrentIndex(index);
        // E.g. paused on track 2, a PLAY for 2 resumes the same player, while a PLAY for 3, or for
        // 2 after setResumeOnStart(false), builds a new one.
        boolean resume = resumeOnStart && state == PlayerState.Paused && AudioItem.areEqual(item, currentItem);
        // An explicit resumePosition wins; at 0 with resume allowed, a tracked uri's saved
        // progress is used. E.g. saved progress 45000 starts at 45 s, while
        // setResumeOnStart(false) with resumePosition 0 starts at 0.
        startPosition = resumePosition;
        if (startPosition == 0 && resumeOnStart && cacheService != null && cacheService.isTracked(item.uri)) {
            startPosition = cacheService.getItem(item.uri).progress;
        }
        // Both are consumed before the resume branch returns, so they apply to this play only.
        resumePosition = 0;
        resumeOnStart = true;
        if (resume) {
            // Resuming keeps the prepared player and its position, so the startPosition just
            // computed goes unused.
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // Saved under the outgoing item's uri, before currentItem changes.
        saveProgress(getCurrentPosition(), CacheItem.Status.STOPPED);
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        // The player holds a partial wake lock while playing, so playback goes on with the screen
        // off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // E.g. assetFolder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens the uri as is.
                String path = playlist.assetFolder != null && !playlist.assetFolder.isEmpty()
                        ? playlist.assetFolder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                fd.close();
            } else if (item.type == AudioItem.Type.REMOTE_FILE && cacheService != null
                    && cacheService.isTracked(item.uri) && cacheService.getItem(item.uri).cached) {
                // Reached only for a REMOTE_FILE item the cache tracks and marks cached; every
                // other item, LIVE_STREAM and PLAYLIST included, is opened from its uri below.
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException | IllegalArgumentException e) {
            // fail releases the unprepared player; with no prepared player, no progress is saved
            // for the failed item.
            fail("Unable to play " + item.title);
            return;
        }
        // The screens hear Preparing, the track change and the new title before prepareAsync
        // starts loading.
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(textIntent);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // 0 means from the start, so no seek is made.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A track that played to its end starts from the beginning next time.
        saveProgress(0, CacheItem.Status.STOPPED);
        // Cleared so the next play's saveProgress skips it and the 0 saved here stays.
        currentItem = null;
        // -1 is taken as the end of the list and stops the service.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error (" + what + ", " + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    // Stopped goes out first: the screens blank the title on Stopped, and the error then shows.
    private void fail(String message) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void stop() {
        // Saved first: releasePlayer clears prepared, after which getCurrentPosition gives -1 and
        // saveProgress would skip it.
        saveProgress(getCurrentPosition(), CacheItem.Status.STOPPED);
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlayerState.Stopped);
        // The screens blank the title on Stopped; an empty now playing text then shows no_track.
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        // With a PLAY waiting on a playlist load the service keeps running, so onPlaylistLoaded
        // can still find instance.
        if (pendingPlaylistId == null) {
            stopSelf();
        }
    }

    // The cache keeps the position of a track it holds, so a later play can resume there.
    private void saveProgress(int position, CacheItem.Status status) {
        // A -1 position from an unprepared player, a missing item and an untracked uri all skip
        // the save.
        if (position >= 0 && currentItem != null && cacheService != null && cacheService.isTracked(currentItem.uri)) {
            cacheService.setProgress(currentItem.uri, position, status);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Removing before posting keeps one ticker running across repeated Playing states.
        mainHandler.removeCallbacks(positionTicker);
        if (newState == PlayerState.Playing) {
            mainHandler.post(positionTicker);
        }
        if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
            // Preparing already counts as foreground, so the service keeps running while the
            // source loads.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // A paused track keeps its notification, which can then be swiped away.
            stopForeground(newState == PlayerState.Stopped);
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // Always STREAM's ordinal here, whatever the current track's source.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        send(intent);
    }

    private void send(Intent intent) {
        // Receivers' IntentFilters must include CATEGORY_DEFAULT, since an intent matches only
        // filters that list all its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // Built afresh on each Preparing or Playing state, so its text is the title at that
        // moment.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText());
        if (playlist != null && playlist.ownerClassName != null) {
            // Opens the playlist's screen, reusing the running one; fromNotification keeps it
            // from starting autoplay.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
