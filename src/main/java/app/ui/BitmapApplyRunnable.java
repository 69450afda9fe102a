/*
 * Uploads a decoded bitmap as a calendar day's texture and then recycles the bitmap. The two
 * constructors differ only in argument order, which selects mode 0 or 1. Mode 1 also accepts a
 * null bitmap and then only clears the loaded flag.
 */
package app.ui;

import android.graphics.Bitmap;

public final class BitmapApplyRunnable implements Runnable {
	public BitmapApplyRunnable(CalendarDay calendarDay, BitmapCache bitmapCache, Bitmap bitmap, LookupTables lookupTables) {
		this.mode = 0;
		this.entry = calendarDay;
		this.cache = bitmapCache;
		this.bitmap = bitmap;
		this.view = lookupTables;
	}

	public BitmapApplyRunnable(CalendarDay calendarDay, Bitmap bitmap, BitmapCache bitmapCache, LookupTables lookupTables) {
		this.mode = 1;
		this.entry = calendarDay;
		this.bitmap = bitmap;
		this.cache = bitmapCache;
		this.view = lookupTables;
	}

	@Override
	public final void run() {
		// In both modes loaded is cleared first, even when no upload follows.
		switch (mode) {
			case 0:{
				this.entry.loaded = false;
				BitmapCache bitmapCache = this.cache;
				// Identity check: if the cache now holds another entry for this dateKey, the
				// bitmap is stale and is not uploaded. The upload also needs retries to be 0, and
				// the result of uploadTexture is stored there, so a non-zero result blocks later
				// uploads.
				if (bitmapCache.entries.get(this.entry.dateKey) == this.entry) {
					CalendarDay calendarDay = this.entry;
					if (calendarDay.retries == 0) {
						calendarDay.retries = bitmapCache.uploadTexture(this.bitmap, true);
						this.view.glView.requestRender();
					}
				}
				// The bitmap is recycled whether or not it was uploaded.
				this.bitmap.recycle();
				break;
			}
			default:{
				this.entry.loaded = false;
				Bitmap bitmap = this.bitmap;
				if (bitmap == null) {
					break;
				}
				BitmapCache bitmapCache2 = this.cache;
				if (bitmapCache2.entries.get(this.entry.dateKey) == this.entry) {
					CalendarDay calendarDay2 = this.entry;
					if (calendarDay2.retries == 0) {
						calendarDay2.retries = bitmapCache2.uploadTexture(bitmap, true);
						this.view.glView.requestRender();
					}
				}
				bitmap.recycle();
				break;
			}
		}
	}

	public final BitmapCache cache;
	public final CalendarDay entry;
	public final Bitmap bitmap;
	public final LookupTables view;
	public final int mode;
}
