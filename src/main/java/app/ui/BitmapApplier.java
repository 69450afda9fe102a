/*
 * Hands a decoded tile bitmap to the globe renderer and then frees it. run first clears the key's
 * flagged marker. It uploads the bitmap as a texture only when the renderer's tiles map still
 * holds this exact key object and the key has no texture yet (count 0). After an upload it asks
 * the GL view for a new frame. The two constructors differ only in argument order and kind; kind 1
 * also accepts a null bitmap.
 */
package app.ui;

import android.graphics.Bitmap;

public final class BitmapApplier implements Runnable {
    public final int kind;
    public final GlobeView bitmap;
    public final DateKey cache;
    public final GlobeRenderer task;
    /**
     * run recycles this bitmap whether or not it was uploaded, so the caller must not use it after
     * posting this runnable.
     */
    public final Bitmap what;

    public BitmapApplier(DateKey dateKey, Bitmap bitmap, GlobeRenderer globeRenderer, GlobeView globeView) {
        this.kind = 1;
        this.cache = dateKey;
        this.task = globeRenderer;
        this.what = bitmap;
        this.bitmap = globeView;
    }

    public BitmapApplier(DateKey dateKey, GlobeRenderer globeRenderer, Bitmap bitmap, GlobeView globeView) {
        this.kind = 0;
        this.cache = dateKey;
        this.task = globeRenderer;
        this.what = bitmap;
        this.bitmap = globeView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                DateKey dateKey = this.cache;
                dateKey.flagged = false;
                // The identity check drops a stale result whose tile was replaced or removed while
                // decoding. count != 0 means another applier already uploaded this key, so no
                // second texture is made.
                if (this.task.tiles.get(dateKey.key) == this.cache && dateKey.count == 0) {
                    // Storing the upload's result in count is what makes later appliers for the
                    // same key skip.
                    dateKey.count = this.task.uploadTexture(this.what, true);
                    this.bitmap.glView.requestRender();
                }
                this.what.recycle();
                break;
            default:
                DateKey dateKey2 = this.cache;
                dateKey2.flagged = false;
                Bitmap bitmap = this.what;
                // With a null bitmap, kind 1 only clears the flag; there is nothing to upload or
                // recycle.
                if (bitmap != null) {
                    if (this.task.tiles.get(dateKey2.key) == this.cache && dateKey2.count == 0) {
                        dateKey2.count = this.task.uploadTexture(bitmap, true);
                        this.bitmap.glView.requestRender();
                    }
                    bitmap.recycle();
                }
                break;
        }
    }
}
