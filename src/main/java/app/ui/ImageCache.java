/*
 * Shared process-wide state for loading images into views: a bitmap cache built with an 8 MiB
 * figure, a four-thread pool, a handler bound to the main looper, and maps of pending URLs,
 * per-view URLs, per-view targets and cache keys. clearTag detaches a view by nulling its tag and
 * dropping its URL entry.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ImageCache {
    // 8 MiB
    public static final BitmapCache bitmapCache = new BitmapCache(8388608);
    public static final ExecutorService executor = Executors.newFixedThreadPool(4);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final HashSet<String> pendingUrls = new HashSet<>();
    /**
     * Keys are held weakly, so entries for views that get garbage collected drop out without an
     * explicit remove.
     */
    public static final WeakHashMap<ImageView, String> viewUrls = new WeakHashMap<>();
    public static final WeakHashMap<ImageView, Object> viewTargets = new WeakHashMap<>();
    public static final HashMap<String, String> cacheKeys = new HashMap<>();

    /**
     * The removal locks on viewUrls itself, so any other code that reads or writes this map should
     * hold the same lock.
     */
    public static final void clearTag(ImageView imageView) {
        imageView.setTag(null);
        WeakHashMap<ImageView, String> weakHashMap = viewUrls;
        synchronized (weakHashMap) {
            weakHashMap.remove(imageView);
        }
    }
}
