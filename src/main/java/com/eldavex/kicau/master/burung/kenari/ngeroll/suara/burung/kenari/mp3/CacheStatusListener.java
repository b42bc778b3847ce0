package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

/**
 * Marks the owner of the active audio cache.
 */
interface CacheStatusListener {
}
