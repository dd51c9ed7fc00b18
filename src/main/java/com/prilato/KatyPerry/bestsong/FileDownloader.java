/*
 * onStartCommand runs on the main thread and either flags a running uri as cancelled or starts a
 * worker thread for a new uri. The three shared collections are thread-safe because workers read
 * them while the main thread writes them. Workers check the cancelled set after connecting and
 * between reads, and a disconnect from CANCEL unblocks a read that is waiting. Cleanup is posted
 * back to the main thread after the final broadcast, and the service stops once nothing is
 * pending.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP for each request (an intent without action), each on its own worker
 * thread: into TO_PATH + ".tmp", renamed to TO_PATH when complete. DOWNLOADING, PROGRESS and one of
 * DOWNLOADED, CANCELLED or ERROR are broadcast locally, each with the request's extras. The CANCEL
 * action stops the download of its FROM_URI, breaking its connection off.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.prilato.KatyPerry.bestsong.extra.";
    private static final String BROADCAST = "com.prilato.KatyPerry.bestsong.FileDownloader.broadcast.";

    // Uris being downloaded, and those of them asked to cancel
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    // The connection of each running download, which CANCEL breaks off
    private final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<>();
    /**
     * Cleanup runs through this main-thread handler, which is the same thread as onStartCommand,
     * so the pending checks there and here never interleave.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.prilato.KatyPerry.bestsong.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel for a uri that is not downloading is ignored; if nothing is downloading at
            // all, the service was started only for the cancel and stops.
            if (pending.contains(uri)) {
                cancelled.add(uri);
                HttpURLConnection connection = connections.get(uri);
                // Null while the worker has not yet registered its connection; in that case the
                // worker sees the flag on its own.
                if (connection != null)
                    connection.disconnect();
            } else if (pending.isEmpty())
                stopSelf();
        } else if (pending.add(uri)) {
            // add returns false for a uri that is already downloading, so a repeated request
            // starts no second thread.
            new Thread(() -> download(intent)).start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        final String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File temp = new File(target.getPath() + ".tmp");
        // The result stays DOWNLOADED when the target exists and OVERWRITE is off, so no request
        // is made at all.
        Intent result = result(request, "DOWNLOADED");

        // Without OVERWRITE a file already at TO_PATH counts as downloaded
        if (request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
            HttpURLConnection connection = null;
            try {
                send(result(request, "DOWNLOADING"));
                connection = (HttpURLConnection) new URL(uri).openConnection();
                // Registered before the cancelled check, so a CANCEL that lands on either side of
                // this line is caught, either by the check or by the disconnect.
                connections.put(uri, connection);
                if (cancelled.contains(uri))
                    throw new IOException("Cancelled " + uri);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + uri);

                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    for (String mimeType : refused) {
                        // Prefix match against the lowercased type: an entry "audio/x-mpegurl"
                        // refuses "audio/x-mpegurl; charset=utf-8". Entries must be lower case to
                        // match.
                        if (type.toLowerCase(Locale.US).startsWith(mimeType))
                            throw new IOException("Unacceptable content type " + type + " " + uri);
                    }
                }

                // -1 when the server sends no length; it is broadcast as it is.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
                long reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while (!cancelled.contains(uri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        // At most two progress broadcasts a second
                        if (System.currentTimeMillis() - reported >= 500) {
                            reported = System.currentTimeMillis();
                            send(result(request, "PROGRESS")
                                    .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }

                // A cancel seen by the loop ends here: the partial temp file is removed and
                // CANCELLED is reported.
                if (cancelled.contains(uri)) {
                    temp.delete();
                    result = result(request, "CANCELLED");
                } else if (!temp.renameTo(target)) {
                    // A failed rename throws into the catch below, which deletes the temp file.
                    throw new IOException("Unable to write " + target);
                }
            } catch (IOException | RuntimeException e) {
                temp.delete();
                // A cancel ends the download by breaking its connection off, which some
                // connections report with a RuntimeException
                result = cancelled.contains(uri) ? result(request, "CANCELLED")
                        : result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            } finally {
                connections.remove(uri);
                if (connection != null)
                    connection.disconnect();
            }
        }

        send(result);
        // Runs after the result is sent, so a new request for the same uri that arrives before
        // this runs is still treated as a duplicate and ignored.
        handler.post(() -> {
            pending.remove(uri);
            cancelled.remove(uri);
            if (pending.isEmpty())
                stopSelf();
        });
    }

    // A broadcast carrying every extra of the request
    private Intent result(Intent request, String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
