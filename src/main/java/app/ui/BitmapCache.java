package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

import kotlin.jvm.internal.Intrinsics;

/**
 * Bitmap cache keyed by string.
 */
public final class BitmapCache extends LruCache {
    @Override
    public final int sizeOf(Object keyObject, Object valueObject) {
        String key = (String) keyObject;
        Bitmap bitmap = (Bitmap) valueObject;
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(bitmap, "value");
        // entries are weighed by the bytes the bitmap occupies, not counted one each
        return bitmap.getByteCount();
    }

    /**
     * maxSize is in bytes, because sizeOf returns byte counts. A 100x100 ARGB_8888 bitmap weighs
     * 40000.
     */
    public BitmapCache(int maxSize) {
        super(maxSize);
    }
}
