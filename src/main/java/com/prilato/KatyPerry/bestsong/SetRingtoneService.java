/*
 * Takes an intent carrying the audio item, an optional asset folder and the ringtone type. An
 * asset is handled straight away; for anything else the service first binds AudioCacheService to
 * look up a cached copy, unbinds, then starts. Each request gets its own thread running setSound,
 * which picks the folder and label by type, copies the bytes, registers the file through register
 * and makes it the default. It then broadcasts, posts a toast on the main thread and stops with
 * its own startId.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an audio item as the default ringtone, notification sound or alarm sound: on a worker
 * thread it copies the item (a bundled asset, else the cached file or the remote file itself) to
 * the shared Ringtones, Notifications or Alarms folder, registers it in MediaStore and makes it
 * the default. Broadcasts RINGTONE_SET or ERROR and tells the user with a toast.
 */
public class SetRingtoneService extends Service {

    /**
     * Prefix shared by the intent extras this service reads and the actions it broadcasts.
     */
    private static final String PREFIX = "com.prilato.KatyPerry.bestsong.SetRingtoneService.";

    /**
     * Bound to the main looper so setSound, which runs on a worker thread, can show its toast.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound; onBind returns null.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The AUDIO_ITEM extra must be present, since isAsset() is called on it right away.
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone, and setSound also uses the ringtone folder and
        // label for any type other than notification or alarm.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if (item.isAsset()) {
            start(item, folder, type, null, startId);
        } else {
            // Asks AudioCacheService where the remote file is cached
            bindService(new Intent(this, AudioCacheService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // When the weak reference is already cleared, no cached path is used and
                    // setSound downloads the file from its uri.
                    AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    String cachedPath = cacheService != null ? cacheService.getFilePath(item.uri) : null;
                    // Unbinds before the copy starts, since only the path is needed.
                    unbindService(this);
                    start(item, folder, type, cachedPath, startId);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, BIND_AUTO_CREATE);
        }
        // A killed service is not restarted, so an unfinished request is dropped.
        return START_NOT_STICKY;
    }

    private void start(final AudioItem item, final String folder, final int type, final String cachedPath,
            final int startId) {
        // Moves file and network IO off the main thread, where onStartCommand and
        // onServiceConnected run.
        new Thread(() -> setSound(item, folder, type, cachedPath, startId)).start();
    }

    private void setSound(AudioItem item, String folder, int type, String cachedPath, int startId) {
        // Ringtone values are the default; notification and alarm switch both the folder and the
        // toast label.
        String directory = Environment.DIRECTORY_RINGTONES;
        int label = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            label = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            label = R.string.alarm_sound;
        }

        boolean success = true;
        try {
            InputStream in;
            // Source order: the bundled asset (under folder when it is non-empty), then an
            // existing cached file, else a direct download from item.uri.
            if (item.isAsset())
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            else if (cachedPath != null && new File(cachedPath).exists())
                in = new FileInputStream(cachedPath);
            else
                in = new URL(item.uri).openStream();

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is not checked; before Android 10 a folder that cannot be made makes the
            // FileOutputStream throw, which the catch reports as ERROR.
            dir.mkdirs();
            // Names the copy after the last path segment of the item uri, e.g. sounds/bell.mp3
            // becomes bell.mp3, so a file of that name in the folder is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // From Android 10 on, the MediaStore row comes first and the copy is written through it
            Uri sound = Build.VERSION.SDK_INT >= 29 ? register(file, directory, item, type) : null;
            // Mode "wt" truncates a reused MediaStore row so no bytes of an earlier, longer copy
            // remain.
            OutputStream out = sound != null ? getContentResolver().openOutputStream(sound, "wt") : new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                in.close();
                out.close();
            }

            // Before Android 10 the file is registered only after it is written; either way the
            // resulting uri becomes the default for the type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound != null ? sound : register(file, directory, item, type));
        } catch (Exception e) {
            // IO, MediaStore and settings (SecurityException) failures alike
            success = false;
        }

        // Sent in both outcomes with the default category, so receivers filtering on that category
        // match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
        // The label (ringtone, notification sound or alarm sound) fills the format argument of the
        // message.
        final String message = getString(success ? R.string.sound_set : R.string.unable_to_set, getString(label));
        handler.post(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
        // stopSelf(startId) stops only if this is the latest start request, so a request that
        // arrived later keeps the service alive.
        stopSelf(startId);
    }

    // The MediaStore uri of the file, flagged for the type; a row the file already has is updated.
    // From Android 10 on, apps name the file by its folder and name, not by its path.
    private Uri register(File file, String folder, AudioItem item, int type) throws IOException {
        boolean scoped = Build.VERSION.SDK_INT >= 29;
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one flag is true for ringtone, notification or alarm; any other type leaves all
        // three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        // Before Android 10 the table is chosen from the file's path; from Android 10 on it is
        // always the external audio table.
        Uri table = scoped ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.getContentUriForPath(path);
        Uri uri = null;
        // Looks up an existing row, when scoped by relative path and display name (e.g.
        // "Ringtones/" and "bell.mp3"), otherwise by the absolute path in DATA.
        Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID }, scoped
                ? MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?"
                : MediaStore.MediaColumns.DATA + "=?",
                scoped ? new String[] { folder + "/", file.getName() } : new String[] { path }, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            cursor.close();
        }
        if (uri != null) {
            // Refreshes title and flags on the existing row, so setting the same file again adds
            // no second row.
            resolver.update(uri, values, null, null);
        } else {
            // A new row gets the same location columns the lookup matched on, so a later call
            // finds it.
            if (scoped) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            } else {
                values.put(MediaStore.MediaColumns.DATA, path);
            }
            uri = resolver.insert(table, values);
            // A null insert becomes an IOException, so setSound reports ERROR.
            if (uri == null)
                throw new IOException("Unable to add " + path + " to MediaStore");
        }
        return uri;
    }
}
