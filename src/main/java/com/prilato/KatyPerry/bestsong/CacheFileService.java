/*
 * Subclasses queue each request's work on the single-thread executor, so no two requests ever
 * overlap. When the work is done they call finish, which broadcasts a local result intent named
 * after the concrete subclass and stops the service for that request's startId. onDestroy shuts
 * the executor down: tasks already queued still run, but no new ones are accepted.
 */
package com.prilato.KatyPerry.bestsong;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the services that read and write cache files (AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater): each request runs on one worker thread, one after the other, and ends in
 * a broadcast "<class name>.broadcast.<result>" that carries the request's extras.
 */
abstract class CacheFileService extends Service {

    final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    /** For a service started with startForegroundService; the channel is AudioCacheService's. */
    void startForeground(int notificationId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    /**
     * stopSelf(startId) stops the service only when this is its latest start request, so a request
     * that is still queued keeps the service alive.
     */
    void finish(Intent request, String result, int startId) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(getClass().getName() + ".broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(request));
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
