/*
 * Keeps one in-memory AudioCacheMap of audio entries keyed by uri as the current cache. It starts
 * FileDownloader to fetch entries into the cache folder, and hands maps to AudioCacheSaver and
 * AudioCacheLoader through a static filename-to-map registry so they can be written to and read
 * from disk. Results come back as local broadcasts to four inner receivers, registered in onCreate
 * and unregistered in onDestroy; these update the map and re-send the events as AudioCache
 * broadcasts, and downloads that finish for a cache file other than the current one are passed on
 * to AudioCacheUpdater. The savingFileName and loadingFileName fields stop a second save or load
 * of the same file, pendingOperations counts downloads holding the foreground notification, and
 * the lastChangedTime and lastSavedTime stamps decide whether a save is needed. Every other method
 * relies on onCreate having run, since it sets broadcastManager and attaches the status listener.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is an android background service which keeps track of the audio
 * cache file objects and manages downloading and loading them to and
 * from memory cache as well as disk
 */
public class AudioCacheService extends Service implements CacheObserver {

    // Name of the current cache file
    private String currentFileName = "";

    // File waiting to be loaded once the running save has finished
    private String queuedFileName = "";

    // Uris currently being downloaded
    private Set<String> downloadingUris;

    /**
     * Counts calls to showForegroundNotification, one per download that startDownload starts. Each
     * tracked download end, reported by the downloader or the updater, takes one off. When it
     * reaches zero or below it is clamped to 0, pending changes are saved and the foreground
     * notification is removed. Example: two downloads raise it to 2, the first DOWNLOADED drops it
     * to 1 and the second to 0, which triggers the save and stopForeground.
     */
    private int pendingOperations;
    /**
     * Both are System.currentTimeMillis values. hasChangesPending compares them, and lastSavedTime
     * is only set when the saver reports SAVED, to the time that save started.
     */
    private long lastChangedTime, lastSavedTime;
    /**
     * Set in onCreate; used to create the notification channel and to post download progress
     * updates.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each caller changes only the fields it
     * sets and the rest carry over from earlier builds; for example, startDownload clears the
     * content text but keeps the last progress values.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Used to auto-keep track of when there are no more downloads running
     * so that we can call stopForeground
     */
    private void showForegroundNotification(Notification notification) {
        // The count rises on every call, even when the notification is already showing, so each
        // call has to be matched by one decrement when that download ends.
        pendingOperations++;
        // Uses the same id that the PROGRESS handler posts to, so progress updates replace this
        // foreground notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Extra observer that statusListener calls after broadcasting each status change, when it is
     * not null.
     */
    private CacheObserver.StatusListener listener;

    /**
     * Size passed to every AudioCacheMap this service creates: in the field initializer, in
     * onCreate and in switchCurrentFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    // Registry of cache maps by filename, shared with the loader and saver services
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Ignores a null or empty filename. The registry is created on first use, so getCacheMap
     * returns null until some map has been registered. Passing a null cache removes the entry
     * instead of storing null, which ConcurrentHashMap would reject.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;

        if (audioCaches == null)
            audioCaches = new ConcurrentHashMap<>();

        if (audioCaches != null) {
            if (cache != null)
                audioCaches.put(filename, cache);
            else
                audioCaches.remove(filename);
        }
    }

    // Getter method to expose the data
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, before any registration, or when nothing is
        // registered under that name.
        if (filename != null && filename.length() > 0 && audioCaches != null)
            return audioCaches.get(filename);
        return null;
    }

    // Tracks if file isn't present
    private static void markNotFound(Context context, String filename) {
        // Stores a notfound_ flag per filename in the private AudioCacheService preferences.
        // mergeCache checks it through isMarkedNotFound and starts no merge load for a flagged
        // file; nothing in this class clears the flag. apply writes the change to disk in the
        // background.
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, defaulting to false for an unknown, null or empty
     * filename.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;

        if (filename == null || filename.length() <= 0) return result;

        SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (sp != null)
            result = sp.getBoolean("notfound_" + filename, false);
        return result;
    }

    // Broadcast an error message for the given uri
    final void broadcastErrorMessage(String uri, String error) {
        // Unlike broadcastError, this names the uri in FILE and carries the text in ERROR_MESSAGE;
        // it is used when deleting a cached file fails.
        Intent intent = new Intent();
        intent.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FILE", uri);
        // broadcastManager is assigned in onCreate, so each broadcaster here needs onCreate to
        // have run first.
        broadcastManager.sendBroadcast(intent);
    }

    // Name of the file being saved via AudioCacheSaver, empty if none
    private String savingFileName;

    // Start saving the given cache to disk
    private void startCacheSave(String filename, AudioCacheMap cache) {
        // Returns without starting anything when the name is empty, there is no map, or a save of
        // this same file is still running.
        if (filename == null || filename.length() <= 0 || cache == null ||
                filename.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Use the static registry in order to pass arbitrary objects to the other services
        AudioCacheService.registerCacheMap(filename, cache);

        // The saver gets only the name; it finds the map through the registry entry just made.
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME", filename);
        // The SAVED handler stores this start time as lastSavedTime. Example: a save starts at
        // 100, a status change at 105 sets lastChangedTime, and the save ends at 110.
        // lastSavedTime becomes 100, so 105 > 100 keeps hasChangesPending true and the change is
        // saved later.
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.TIMESTAMP", System.currentTimeMillis());
        // savingFileName starts as null and becomes empty when onCreate registers the saver
        // receiver. It is set here before the saver starts, so a repeat call for this file stops
        // at the guard above, and the saver receiver clears it on SAVED, CANCELLED or ERROR. A
        // save for a different file overwrites it, and results for the earlier file then no longer
        // match and are ignored.
        savingFileName = filename;
        // startForegroundService lets the saver start while this app is in the background on
        // Android 8 and later; the started service then has to call startForeground itself within
        // a few seconds.
        ContextCompat.startForegroundService(this, intent);
    }

    // Name of the file being loaded via AudioCacheLoader, empty if none
    private String loadingFileName;

    // Start loading the given cache file via AudioCacheLoader
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME", filename);
        // loadingFileName is empty after onCreate and names the running plain load; merge loads
        // from mergeCache do not set it. It is set before the loader starts, so a repeat request
        // for the same file returns at the guard above.
        loadingFileName = filename;
        // Unlike the saver, the loader is started with plain startService.
        startService(intent);

        // A load that was queued behind a save is no longer waiting once it has started.
        if (filename.equals(queuedFileName))
            queuedFileName = "";
    }

    // Broadcast receivers for AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each of the three results applies only to the file in savingFileName. After handling
         * one, it clears savingFileName and starts any load that was waiting in queuedFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.prilato.KatyPerry.bestsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
                // A result for another file belongs to a save that a newer save replaced, so it is
                // ignored.
                if (filename == null || !filename.equals(savingFileName)) return;

                // Stamped with the time the save started, so a change made while it ran is
                // still pending.
                lastSavedTime = intent.getLongExtra("com.prilato.KatyPerry.bestsong.extra.TIMESTAMP", 0);

                // Re-sent under the AudioCache action so listeners of this service learn the file
                // was written.
                final Intent saved = new Intent();
                saved.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(saved);

                savingFileName = "";

                // A load was waiting for this save to finish
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.prilato.KatyPerry.bestsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastCancelled(filename);

                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.prilato.KatyPerry.bestsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastError();

                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    // Broadcast receivers for AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED and FILE_NOT_FOUND branch on MERGE_AND_DELETE, which marks loads started by
         * mergeCache; CANCELLED and ERROR results apply only to the plain load named in
         * loadingFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.prilato.KatyPerry.bestsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;

                // A missing extra reads as false and takes the plain-load path, which only accepts
                // the current file.
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.prilato.KatyPerry.bestsong.extra.MERGE_AND_DELETE", false);

                // A plain load only applies to the current file
                if (! mergeAndDelete && ! filename.equals(currentFileName)) return;

                // Merge path: the loaded file's map replaces the current one, the current entries
                // are merged into it, and the loaded file is deleted and flagged so it is not
                // merged again.
                if (mergeAndDelete) {
                    if (filename == null || filename.length() <= 0 ||
                        filename.equals(currentFileName)) return;

                    // The loaded map is looked up in the registry under the merged file's name; if
                    // none is registered, the branch returns without changing anything.
                    AudioCacheMap cache = getCacheMap(filename);
                    if (cache != null) {

                        if (cache != null) {
                            // Restore listeners
                            cache.deleteListener = mapDeleteListener;
                            // Without both listeners, deletes and status changes in the adopted
                            // map would not reach this service's broadcasts or mark it changed.
                            cache.statusListener = statusListener;

                            // Merge any changes
                            if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                cache.mergeFrom(AudioCacheService.this.cache);

                            // Write as new current cache
                            AudioCacheService.this.cache = cache;

                            // Swap back the static registry reference
                            AudioCacheService.registerCacheMap(currentFileName, AudioCacheService.this.cache);
                        }

                        // getFileStreamPath resolves the name inside the app's private files
                        // folder, where the merged cache file is looked for.
                        File mergedFileSrc = getFileStreamPath(filename);
                        String mergedFileSrcPath = mergedFileSrc.getAbsolutePath();

                        // Delete the merged file and remember that it is gone
                        if (mergedFileSrc.exists())
                            new FileDeleteTask(deleteSuccess -> {}).execute(mergedFileSrcPath);
                        // The flag is set whether or not the file existed and before the
                        // background delete reports, so later mergeCache calls for this name start
                        // no load.
                        markNotFound(AudioCacheService.this, filename);

                        // Remove the merged cache from the registry
                        if (filename != null && filename.length() > 0 && audioCaches != null)
                            audioCaches.remove(filename);

                        // Marks the adopted map as changed so the next saveIfChanged writes it
                        // under the current file name.
                        lastChangedTime = System.currentTimeMillis();
                        // Listeners get LOADED with the merged file's name, not the current one.
                        broadcastLoaded(filename);
                        return;
                    }
                    // No map was registered for the merged file, so there is nothing to adopt.
                    return;
                }

                // We have the right filename which means we can do a cache swap
                switchCurrentFile(filename, true);
                if (filename.equals(queuedFileName))
                    queuedFileName = "";
                // Marks the swapped-in map as changed so entries merged from the previous map are
                // written on the next saveIfChanged.
                lastChangedTime = System.currentTimeMillis();

                broadcastLoaded(filename);
                loadingFileName = "";
            } else if ("com.prilato.KatyPerry.bestsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
                // Only the running plain load can be cancelled; a cancel for any other name is
                // ignored.
                if (filename == null || !filename.equals(loadingFileName)) return;
                broadcastCancelled(filename);

                loadingFileName = "";
            } else if ("com.prilato.KatyPerry.bestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.prilato.KatyPerry.bestsong.extra.MERGE_AND_DELETE", false);

                // A missing merge source is flagged so mergeCache will not try it again; a missing
                // plain load is reported as the global error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || ! filename.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.prilato.KatyPerry.bestsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.prilato.KatyPerry.bestsong.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without flagging the file, so a later
                // mergeCache call can try it again.
                if (mergeAndDelete || filename == null || ! filename.equals(loadingFileName))
                    return;
                broadcastError();

                loadingFileName = "";
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    // Broadcast receivers for FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each download carries the cache file name that was current when it started, so isCurrent
         * is false once the current file has changed. Such events still update the current map
         * when that map tracks the uri.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String downloadCacheFileName =
                intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing.
            boolean isCurrent = downloadCacheFileName != null &&
                downloadCacheFileName.equals(currentFileName);

            if ("com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;

                // Events for another cache file's uri that the current map does not track are
                // ignored.
                if (! isCurrent && ! cache.isTracked(uri))
                    return;

                String path = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.TO_PATH");
                // The uri may already be in the set from startDownload; adding it again changes
                // nothing.
                cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                trackDownload(uri);

                // Re-sent as the AudioCache DOWNLOADING broadcast with the source uri and target
                // path.
                final Intent status = new Intent();
                status.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.DOWNLOADING");
                status.addCategory(Intent.CATEGORY_DEFAULT);
                status.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", uri);
                status.putExtra("com.prilato.KatyPerry.bestsong.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(status);
            }

            if ("com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;

                String path = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.TO_PATH");

                // The finished file is recorded in the current map when the download belongs to it
                // or the map tracks the uri.
                if (isCurrent || cache.isTracked(uri)) {
                    cache.setCached(uri, true);
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                    // Start playback if it was requested
                    boolean autoplay = intent.getBooleanExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent throws CanceledException, which is caught
                            // so only the playback request is lost and the rest of the handling
                            // continues.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) { }
                        }
                    }

                    // Computed before the uri is removed below, because isDownloading turns false
                    // once it is gone.
                    boolean wasTracked = isCurrent || isDownloading(uri);

                    if (isDownloading(uri)) {
                        downloadingUris.remove(uri);
                        // The set is dropped when empty; isDownloading and trackDownload both
                        // handle null.
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }

                    broadcastDownloaded(uri, path);
                    // Downloads of the current file count even if their uri is no longer in the
                    // set, so one that startDownload counted is released here.
                    if (wasTracked) {
                        --pendingOperations;
                        // At zero each counted download has ended, so pending changes are saved
                        // and the notification removed. Clamping keeps the count from going
                        // negative when more ends than starts arrive.
                        if (pendingOperations <= 0) {
                            pendingOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Forward it to AudioCacheUpdater if it's not for the current cache
                if (! isCurrent) {
                    // Runs whenever the download was for another cache file, including when the
                    // current map also tracks the uri, so that file's saved copy is updated by
                    // AudioCacheUpdater. The forward needs a path, a uri and that file's name.
                    if (path == null || path.isEmpty() || uri == null || uri.isEmpty() ||
                        downloadCacheFileName == null || downloadCacheFileName.isEmpty())
                        return;

                    Intent cacheUpdaterIntent = new Intent(
                        "com.prilato.KatyPerry.bestsong.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null, getApplicationContext(), AudioCacheUpdater.class
                    );

                    // All of the downloader's extras are copied first, including any AUTOPLAY and
                    // AUTOPLAY_INTENT, then the updater's own KEY and PATH are added.
                    if (intent != null)
                        cacheUpdaterIntent.putExtras(intent.getExtras());

                    cacheUpdaterIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUDIO_CACHE_FILENAME",
                            downloadCacheFileName);
                    cacheUpdaterIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.KEY", uri);
                    cacheUpdaterIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.PATH", path);

                    // Started as a foreground service so it can run while this app is in the
                    // background on Android 8 and later.
                    ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
                }
            } else if ("com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;

                // Progress for another cache file's uri is shown only when the current map tracks
                // it.
                if (! isCurrent && ! cache.isTracked(uri))
                    return;

                // Missing extras default to 0.
                long progressBytes = intent.getLongExtra("com.prilato.KatyPerry.bestsong.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.prilato.KatyPerry.bestsong.extra.TOTAL_BYTES", 0);

                String path = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.TO_PATH");
                // Only the last path segment is shown. Example: /storage/audio/track.mp3 gives
                // track.mp3; a\track.mp3, having no forward slash, also gives track.mp3; a path
                // with neither separator is shown whole; a null path shows empty text.
                String filename = "";
                if (path != null) {
                    filename = path;
                    int lastIndex = path.lastIndexOf('/');
                    if (lastIndex < 0)
                        lastIndex = path.lastIndexOf('\\');
                    if (lastIndex >= 0)
                        filename = path.substring(lastIndex + 1);
                }

                // Byte counts are cast to int, so values above Integer.MAX_VALUE wrap. With both
                // counts 0 and a determinate bar, the notification shows no progress bar.
                Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int) totalBytes,
                        (int) progressBytes, false)
                    .build();
                // Posted under the foreground notification's id, so it updates that notification
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;

                if (! isCurrent && ! cache.isTracked(uri))
                    return;

                // The status is set on the current map even for a download of another file whose
                // uri it tracks.
                cache.setStatus(uri, CacheItem.Status.CANCELLED);

                // Same rule as DOWNLOADED: downloads of the current file count, and other files'
                // downloads count only while their uri is in the set.
                boolean wasTracked = isCurrent || isDownloading(uri);

                // Stop tracking the download
                if (wasTracked) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }

                    --pendingOperations;
                    if (pendingOperations <= 0) {
                        pendingOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;

                if (! isCurrent && ! cache.isTracked(uri))
                    return;

                cache.setStatus(uri, CacheItem.Status.ERROR);

                String errorMessage = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.ERROR_MESSAGE");
                // Without a message the global error is sent; otherwise the downloader's message
                // goes out in the FILE extra of the ERROR broadcast.
                if (errorMessage == null || errorMessage.length() <= 0)
                    broadcastError();
                else {
                    Intent error = new Intent();
                    error.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.ERROR");
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra("com.prilato.KatyPerry.bestsong.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(error);
                }

                boolean wasTracked = isCurrent || isDownloading(uri);
                if (wasTracked) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty())
                            downloadingUris = null;
                    }

                    --pendingOperations;
                    if (pendingOperations <= 0) {
                        pendingOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads forwarded from the DOWNLOADED handler. A uri
     * still in downloadingUris here belongs to another cache file and was not tracked by the
     * current map, so the DOWNLOADED handler left it counted; these results release it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.prilato.KatyPerry.bestsong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // A finished download was written to its cache file
                String updateUri = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.KEY");
                if (updateUri == null || updateUri.length() <= 0) return;

                String downloadPath = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.PATH");

                // Playback starts here for downloads of other cache files when AUTOPLAY is set on
                // the updater's broadcast.
                boolean autoplay = intent.getBooleanExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) { }
                    }
                }

                // A uri that is no longer counted is still announced as DOWNLOADED, without
                // touching the counter.
                if (isDownloading(updateUri)) {
                    downloadingUris.remove(updateUri);
                    if (downloadingUris.isEmpty())
                        downloadingUris = null;

                    broadcastDownloaded(updateUri, downloadPath);

                    --pendingOperations;
                    if (pendingOperations <= 0) {
                        pendingOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else
                    broadcastDownloaded(updateUri, downloadPath);
            } else if ("com.prilato.KatyPerry.bestsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String updateUri = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.KEY");
                if (updateUri == null || updateUri.length() <= 0) return;

                // Cancels and errors for uris not being counted are ignored, and no broadcast is
                // sent for either result.
                if (! isDownloading(updateUri))
                    return;

                if (downloadingUris != null) {
                    downloadingUris.remove(updateUri);
                    if (downloadingUris.isEmpty())
                        downloadingUris = null;
                }

                --pendingOperations;
                if (pendingOperations <= 0) {
                    pendingOperations = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.prilato.KatyPerry.bestsong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String updateUri = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.KEY");
                if (updateUri == null || updateUri.length() <= 0) return;

                if (! isDownloading(updateUri))
                    return;

                if (downloadingUris != null) {
                    downloadingUris.remove(updateUri);
                    if (downloadingUris.isEmpty())
                        downloadingUris = null;
                }

                --pendingOperations;
                if (pendingOperations <= 0) {
                    pendingOperations = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true enables onRebind
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    // Current cache instance and accompanying listeners
    LocalBroadcastManager broadcastManager;
    /**
     * Given to every AudioCacheMap created here and restored on adopted ones; turns the map's
     * delete results into a DELETED broadcast or a delete-error broadcast.
     */
    private AudioCacheMap.FileDeleteListener mapDeleteListener = (uri, path, success) -> {
        if (success)
            broadcastDeleted(uri, path);
        else
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * Field initializers run in source order when the service object is constructed, before
     * onCreate, so mapDeleteListener has to stay declared above this line or the map would get
     * null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

    /**
     * Each status change stamps lastChangedTime, which makes hasChangesPending true. The change is
     * then broadcast as STATUS_CHANGE with the status name and uri before the optional listener is
     * told.
     */
    private CacheObserver.StatusListener statusListener = (uri, status) -> {
        lastChangedTime = System.currentTimeMillis();

        final Intent intent = new Intent();
        intent.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.STATUS", status.name());
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);

        if (listener != null)
            listener.onStatusChanged(uri, status);
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, since the broadcasters and receiver registrations below depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The maps name the cached files under this folder, on the external storage that the
        // screens check before they trust a cached file
        AudioCacheMap.cacheDirectory = new File(getExternalCacheDir(), "audio").getPath();

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8, and the id audio_cache has to match the one
            // getNotificationBuilder uses. Low importance with no lights, vibration or badge keeps
            // download progress quiet, and secret visibility hides it on the lock screen.
            String channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Initialize cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The constructed map is replaced when it is null or the EMPTY sentinel.
            cache = new AudioCacheMap(
                getDefaultCacheSize(),
                mapDeleteListener
            );
        }

        // statusListener is declared after cache, so it is attached here rather than in the
        // initializer.
        cache.statusListener = statusListener;

        // Bind receivers as necessary
        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, and onDestroy unregisters
            // it and clears the field, so it is not registered twice. Broadcasts that add the
            // DEFAULT category still match these filters.
            IntentFilter filter = new IntentFilter(
                                    "com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.KatyPerry.bestsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prilato.KatyPerry.bestsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prilato.KatyPerry.bestsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Empty rather than null, so the equals checks in startCacheSave and the receiver
                // compare real strings.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.KatyPerry.bestsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prilato.KatyPerry.bestsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prilato.KatyPerry.bestsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prilato.KatyPerry.bestsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset for the same reason as savingFileName above.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.KatyPerry.bestsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prilato.KatyPerry.bestsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prilato.KatyPerry.bestsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not redeliver a null intent, but each start
        // intent must carry an action, since action.equals is called on it without a null check.
        final String action = intent.getAction();
        if (action.equals("com.prilato.KatyPerry.bestsong.AudioCache.action.START")) {
            // This just ensures the service is created and ready for use
            ; // nothing to do
        } else if (action.equals("com.prilato.KatyPerry.bestsong.AudioCache.action.SAVE_CACHE")) {
            // Save the given cache file, defaulting to the current one
            String filename =
                intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");
            // An empty FILENAME falls back to the current file; when both are empty,
            // startCacheSave receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            boolean onlyIfChanged =
                intent.getBooleanExtra("com.prilato.KatyPerry.bestsong.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED the save runs only when lastChangedTime is newer than
            // lastSavedTime; without it the save runs on each request.
            if (! onlyIfChanged || hasChangesPending())
                saveCacheFile(filename);
        } else if (action.equals("com.prilato.KatyPerry.bestsong.AudioCache.action.LOAD_CACHE")) {
            // Load the given cache file, defaulting to the current one

            String filename =
                intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME");

            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            // An empty name after the fallback is dropped by startLoader.
            startLoader(filename);

        } else if (action.equals("com.prilato.KatyPerry.bestsong.AudioCache.action.SET_ITEM")) {
            /* Do nothing */
        } else if (action.equals("com.prilato.KatyPerry.bestsong.AudioCache.action.DOWNLOAD")) {
            // Begin downloading specified file
            String uri = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prilato.KatyPerry.bestsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY_INTENT");

            // A missing AUTOPLAY_INTENT is passed as null and is then left off the downloader's
            // intent.
            startDownload(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.prilato.KatyPerry.bestsong.AudioCache.action.DELETE")) {
            // Delete it
            String uri = intent.getStringExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI");
            // Does nothing when the uri is not cached; the boolean result is not used here.
            deleteCache(uri);
        }

        // Don't restart the service if the system kills it
        return START_NOT_STICKY;
    }

    /**
     * Called as the service is destroyed. Saves any pending cache updates.
     */
    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no late broadcast updates the map after it is
        // released below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged lets the final save start even if a
            // save of the same file is still running; results of either save are no longer
            // received.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startCacheSave registers the map under currentFileName, so the saver can still reach it
        // after the field is set to null below. Without a current file name nothing is saved.
        saveIfChanged();

        // Remove listeners
        if (cache != null) {
            // The map may stay in the registry, so its listeners are cut to stop it calling into
            // this destroyed service; switchCurrentFile and the merge path set them again.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    // Save cache if it has pending changes
    private void saveIfChanged() {
        // Save any pending changes
        if (hasChangesPending()) {
            // Compares the stamps kept by statusListener and the SAVED handler; an empty
            // currentFileName makes startCacheSave return.
            startCacheSave(currentFileName, cache);
        }
    }

    // Broadcasters
    final void broadcastLoaded(String filename) {
        // Sent for both plain and merge loads, with the name of the file that was read.
        final Intent intent = new Intent();
        intent.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Sent when a load or save is cancelled
    final void broadcastCancelled(String filename) {
        // Sent with the file name for cancelled saves and cancelled plain loads.
        final Intent intent = new Intent();
        intent.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads reported by the downloader and by the updater.
     */
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", uri);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload instead of downloading when the file is already on disk and overwrite
     * is off.
     */
    private void broadcastAlreadyCached(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", uri);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for saver errors, plain-load errors and missing files, and for downloader errors that
     * carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As we're broadcasting a global error, we'll just send an empty filename
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Save specified file
    private void saveCacheFile(String filename) {
        // Saves the in-memory current map whatever name is given, so SAVE_CACHE with another
        // FILENAME writes the current entries under that name.
        startCacheSave(filename, cache);
    }

    // Register the current cache and save it
    private void saveCurrentCache() {
        // Called by setCurrentFile just before the switch, so the outgoing map is written under
        // its own name.
        registerCacheMap(currentFileName, cache);
        saveCacheFile(currentFileName);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.prilato.KatyPerry.bestsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", uri);
        intent.putExtra("com.prilato.KatyPerry.bestsong.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built lazily with the audio_cache channel id that onCreate creates. Ongoing and alert-once,
     * so progress updates neither alert again nor can be swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Track that we're downloading given URI
    private void trackDownload(String uri) {
        // Created on first use and set back to null by the receivers when it empties.
        if (downloadingUris == null)
            downloadingUris = new ArraySet<>();
        downloadingUris.add(uri);
    }

    // Check if we're downloading the given URI
    final boolean isDownloading(String uri) {
        // False when nothing is being tracked or the uri is null.
        return downloadingUris != null && uri != null && downloadingUris.contains(uri);
    }

    // Switch current cache to given filename
    private void switchCurrentFile(String filename, boolean asyncLoad) {
        // Load new cache
        AudioCacheMap newCache = getCacheMap(filename);
        // If the registry has no map for the file, the current entries are dropped for a fresh
        // empty map, which is registered under the file's name, and a load is started; startLoader
        // skips it when that file is already loading.
        if (newCache == null) {
            // Start with an empty cache and load the file into it
            cache = new AudioCacheMap(
                getDefaultCacheSize(),
                mapDeleteListener
            );
            cache.statusListener = statusListener;
            registerCacheMap(filename, cache);
            startLoader(filename);
        } else {
            // Re-set listeners as they were removed in onDestroy()
            newCache.deleteListener = mapDeleteListener;
            newCache.statusListener = statusListener;

            // Use data we received before the new file was loaded if possible
            if (asyncLoad && cache != null && newCache != cache)
                newCache.mergeFrom(cache);
            // When asyncLoad is false the outgoing map is not merged in; setCurrentFile passes
            // false after saving the outgoing map under its own name, or when there is no map.
            cache = newCache;
        }

        // Remember the new current file
        currentFileName = filename;
    }

    // Return true if cache has pending changes since we last
    // flushed it to disk
    private boolean hasChangesPending() {
        // Both stamps start at 0, so nothing is pending until statusListener or a load records a
        // change. Example: a change at 200 after a save that started at 150 gives 200 > 150, so a
        // save is pending.
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Begin downloading the given uri to the cache folder and tracking it further
     * @param uri : uri to download and track
     * @return true if able to start download and track it
     */
    public final boolean download(String uri) {
        // Plain download with no overwrite and no autoplay.
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already being downloaded, a download was started, or the file
     * is already cached; false for a null or empty uri, no current map, or no network.
     */
    public final boolean startDownload(String uri, boolean overwrite,
                          boolean autoplay, PendingIntent autoplayIntent) {

        // A repeat request returns before the counter is raised, so it needs no matching
        // decrement.
        if (isDownloading(uri))
            return true; // already downloading, just return

        if (cache != null && uri != null && uri.length() > 0) {

            // Downloads when overwrite is set, the entry is not marked cached, or its file is
            // missing on disk; otherwise the cached file is reported as ready.
            if (overwrite || !cache.isCached(uri) ||
                !new File(cache.getFilePath(uri)).exists()) {

                // If we have an internet connection, download it
                if (NetworkChecker.isOnline()) {
                    // Keep the service in the foreground while downloads are running
                    showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                    // Mark it as queued for download
                    cache.setStatus(uri, CacheItem.Status.QUEUED);

                    // Ensure it exists prior to requesting file download
                    new File(cache.getCacheDirectory())
                        .mkdirs();

                    // Assign initial partial download path
                    String downloadPath = cache.getTempPath(uri);
                    // The temp path is stored on the entry, while the downloader is given the
                    // final path as TO_PATH.
                    cache.setTempPath(uri, downloadPath);

                    // Start download, can optionally start playing it once downloaded via intent
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI",
                        uri);
                    downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.TO_PATH",
                        cache.getFilePath(uri));
                    // Asks for audio content; text/html is also listed below among the
                    // unacceptable types.
                    downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.ACCEPT_HEADER",
                        "audio/*");
                    downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY",
                        autoplay);
                    // The receivers read this back as AUDIO_CACHE_FILENAME to tell whether the
                    // download belongs to a cache file that is no longer current.
                    downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                    downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.TIMESTAMP",
                        System.currentTimeMillis());
                    if (autoplayIntent != null)
                        downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                    downloadIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.OVERWRITE", overwrite);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");

                    downloadIntent.putStringArrayListExtra("com.prilato.KatyPerry.bestsong.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                    startService(downloadIntent);

                    // Tracked once the request has been handed to the downloader.
                    trackDownload(uri);

                } else return false;
            } else {
                // Update status
                cache.setStatus(uri, CacheItem.Status.READY);
                // Sent with the existing file path, so listeners can use the cached copy without a
                // download.
                broadcastAlreadyCached(uri, cache.getFilePath(uri));
            }
        } else return false;

        return true;
    }

    // Ask FileDownloader to cancel a queued or running download
    public final void cancelDownload(String uri) {
        // Only queued or downloading entries get a cancel request; the counter and tracking are
        // released later by the CANCELLED handler if the downloader reports it.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.prilato.KatyPerry.bestsong.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.TIMESTAMP",
                        System.currentTimeMillis());
                cancelIntent.putExtra("com.prilato.KatyPerry.bestsong.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(cancelIntent);
            }
        }
    }

    // Cache folder of the current cache
    public final String getCacheDirectory() {
        // These getters fall back to empty values when there is no map, as after onDestroy.
        return cache != null ? cache.getCacheDirectory() : "";
    }

    // Cache item for the given uri
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.createEmpty();
    }

    // Whether the current cache tracks the given uri
    public final boolean isTracked(String uri) {
        return cache != null ? cache.isTracked(uri) : false;
    }

    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    // Get filename for cache entry referred to by the given uri
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    // Delete cached file for the given uri
    public final boolean deleteCache(final String uri) {
        // Returns true whenever a non-empty uri is marked cached in the current map, even if its
        // path is empty and nothing changes. The delete itself runs in a FileDeleteTask and
        // reports through its callback.
        if (cache != null && uri != null && uri.length() > 0 && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);

            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(success -> {
                        if (success) {
                            cache.setCached(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                        }
                        else
                            AudioCacheService.this.broadcastErrorMessage(uri,
                                getString(R.string.unable_to_delete_file, path));
                    }).execute(path);
                } else {
                    // The file is already gone, so the entry is just unmarked, without a DELETED
                    // broadcast.
                    cache.setCached(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }

    public final void setCached(String uri, boolean isCached) {
        if (cache != null)
            cache.setCached(uri, isCached);
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    public final void setProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    public final void setProgress(String uri, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgress(uri, progress, status);
    }

    // Load the given cache file and merge it into the current cache, then delete it
    public final void mergeCache(String filename) {
        // filename must not be null. Flagged files and the current file are skipped, and the
        // MERGE_AND_DELETE extra sends the loader's result down the merge path of the LOADED
        // handler.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.prilato.KatyPerry.bestsong.extra.FILENAME", filename);
            intent.putExtra("com.prilato.KatyPerry.bestsong.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // Make the given file the current cache
    public final void setCurrentFile(String filename) {

        // filename must not be null; an empty name does nothing.
        if (filename.length() > 0) {

            if (cache != null) {
                // Already the current file, nothing to do
                if (filename.equals(currentFileName))
                    return;

                // No current file yet, merge what we have into the new cache
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // With no current file yet, entries gathered so far are merged into the new
                    // file's map when one is already registered; otherwise a fresh map is loaded.
                    // Example: entries tracked before any file was set carry over to the first
                    // file if its map is registered.
                    switchCurrentFile(filename, true);
                    return;
                }

                // Save the current cache in the background
                saveCurrentCache();
            }

            // Reached after saving the outgoing map, or directly when there is no map; this switch
            // does not merge the old entries in.
            switchCurrentFile(filename, false);
        }
    }
}
