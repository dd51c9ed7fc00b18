/*
 * Marker interface for cache observers, with a nested callback for status changes of single
 * records, keyed by uri.
 */
package com.prilato.KatyPerry.bestsong;

/**
 * Observer of the audio cache. AudioCacheService is one; StatusListener receives the status
 * changes of the cache records, each with the uri of the changed record.
 */
public interface CacheObserver {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
