/*
 * Loads one globe tile on a worker thread and stores it in the GlobeView's shared tile cache,
 * keyed by the packed coordinate value.
 */
package app.ui;

import android.graphics.Bitmap;

public final class BitmapLoadTask implements Runnable {
    public final int zoom;
    public final int packedCoords;
    public final GlobeView tileCache;

    public BitmapLoadTask(final GlobeView tileCache, final int zoom, final int packedCoords) {
        this.tileCache = tileCache;
        this.zoom = zoom;
        this.packedCoords = packedCoords;
    }

    @Override
    public final void run() {
        final GlobeView tileCache = this.tileCache;
        final int zoom = this.zoom;
        final int n = this.packedCoords;
        // Two coordinates are unpacked from decimal digits, so 1203 gives 3 and 12; loading
        // happens outside the lock so readers are not blocked.
        final Bitmap loadTile = tileCache.loadTile(zoom, n % 100, (n / 100) % 100);
        if (loadTile != null) {
            synchronized (tileCache.tileCache) {
                // Another task may have stored the same key meanwhile, and the duplicate bitmap is
                // then recycled instead of replacing it.
                if (!tileCache.tileCache.containsKey(n)) {
                    tileCache.tileCache.put(n, loadTile);
                }
                else {
                    loadTile.recycle();
                }
            }
        }
        // Runs even when loading returned null, so the key can be requested again later.
        tileCache.loadingSet.remove(n);
    }
}
