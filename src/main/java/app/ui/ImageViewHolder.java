/*
 * Pairs a callback with an ImageView held only weakly, so this holder does not keep the view from
 * being garbage collected.
 */
package app.ui;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

public final class ImageViewHolder {
    public final ImageCallback callback;
    public final WeakReference imageRef;

    public ImageViewHolder(ImageView imageView, ImageCallback imageCallback) {
        this.callback = imageCallback;
        this.imageRef = new WeakReference(imageView);
    }
}
