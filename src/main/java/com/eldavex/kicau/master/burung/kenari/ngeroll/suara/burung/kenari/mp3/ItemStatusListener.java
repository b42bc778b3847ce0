package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

/**
 * Hears each status change of a cached item.
 */
interface ItemStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
