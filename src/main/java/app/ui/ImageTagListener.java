/*
 * Keeps the shared Companion.viewUrls map in step with the attach state of one ImageView. On
 * attach, a String tag whose bitmap is not yet in Companion.bitmapCache is recorded against the
 * view. On detach, the view's entry is dropped. Both changes hold the map's lock.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

/**
 * Registers the ImageView with its tag while attached and its image is not cached yet,
 * and unregisters it when detached.
 */
public final class ImageTagListener implements View.OnAttachStateChangeListener {
    public final ImageView image;

    public ImageTagListener(ImageView imageView) {
        this.image = imageView;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        m.g_2.e(view, "v");
        Object tag = this.image.getTag();
        String key = tag instanceof String ? (String) tag : null;
        // A null or non-String tag is ignored, as is a key that already has a cached bitmap.
        if (key == null || (Companion.bitmapCache.get(key)) != null) {
            return;
        }
        ImageView imageView = this.image;
        synchronized (Companion.viewUrls) {
            Companion.viewUrls.put(imageView, key);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        m.g_2.e(view, "v");
        ImageView imageView = this.image;
        synchronized (Companion.viewUrls) {
            Companion.viewUrls.remove(imageView);
        }
    }
}
