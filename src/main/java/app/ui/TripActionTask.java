/*
 * Runs one of ten country actions when invoked as a no-argument callback, chosen by the selector
 * given to the constructor. Most branches delegate to EventHelper, AppUtils or MainActivity with
 * the captured activity and country, adding the activity's selectedCity where the call needs it.
 * Branch 6 renders the place's app list to a PNG, writes it to the cache directory and opens a
 * share chooser for it.
 */
package app.ui;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import arrays.Intrinsics;
import functions.Function0;
import lang.CloseableKt;
import lang.Pair;
import lang.Unit;

public final class TripActionTask implements Function0 {
    public final int $r8$classId;
    public final MainActivity f$0;
    public final Country f$1;

    public TripActionTask(MainActivity activity, Country country, int classId) {
        this.$r8$classId = classId;
        this.f$0 = activity;
        this.f$1 = country;
    }

    @Override
    public final Object invoke() {
        Country co = this.f$1;
        MainActivity activity = this.f$0;
        switch ($r8$classId) {
            case 0:
                EventHelper.showSubscribeDialog(activity, co, "pride");
                return Unit.INSTANCE;
            case 1:
                EventHelper.showCalendarDialog(activity, co, "pride");
                return Unit.INSTANCE;
            case 2:
                // Cases 2 and 4 make the same call.
                MainActivity.selectPlace(activity, co, null);
                return Unit.INSTANCE;
            case 3:
                activity.selectLocation(co, null, false, null);
                return Unit.INSTANCE;
            case 4:
                MainActivity.selectPlace(activity, co, null);
                return Unit.INSTANCE;
            case 5:
                EventHelper.showStoreLinksDialog(activity, co, activity.selectedCity);
                return Unit.INSTANCE;
            case 6: {
                City selectedCity = activity.selectedCity;
                // Only the first element of the returned pair is used. Each entry in it is itself
                // a pair whose first value is an AppEntry.
                Iterable entries = (Iterable) EventHelper.buildCountryList(activity.getData(), co, selectedCity, activity.getHiddenCategories()).first;
                ArrayList list = new ArrayList();
                for (Object obj : entries) {
                    // Entries whose usage is exactly "no" are left out of the shared image.
                    if (!((AppEntry) ((Pair) obj).first).usage.equals("no")) {
                        list.add(obj);
                    }
                }
                if (list.isEmpty()) {
                    EventHelper.showToast(activity, EventHelper.formatText("Für diesen Ort sind noch keine Apps hinterlegt."));
                } else {
                    Bitmap bmp = null;
                    try {
                        bmp = AppUtils.renderShareImage(activity, co, selectedCity, list);
                    } catch (Throwable th) {
                        // a failed render is reported below as a null bitmap
                    }
                    if (bmp == null) {
                        EventHelper.showToast(activity, EventHelper.formatText("Teilen ist hier nicht möglich"));
                    } else {
                        File dir = new File(activity.getCacheDir(), "teilen");
                        // The mkdirs result is ignored. If the directory cannot be made, opening
                        // the stream fails and the catch below shows a toast.
                        dir.mkdirs();
                        // The file name is fixed, so each share overwrites the previous image.
                        File out = new File(dir, "liste.png");
                        try {
                            FileOutputStream fos = new FileOutputStream(out);
                            try {
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            } catch (Throwable th) {
                                // On a compress failure the stream is closed with the error passed
                                // along, then the error is rethrown, and exceptions land in the
                                // outer catch.
                                CloseableKt.closeFinally(fos, th);
                                throw th;
                            }
                            CloseableKt.closeFinally(fos, null);
                        } catch (Exception e2) {
                            EventHelper.showToast(activity, EventHelper.formatText("Teilen ist hier nicht möglich"));
                            return Unit.INSTANCE;
                        }
                        // The bitmap is not used after writing, so its pixel memory is released
                        // before the share intent is built.
                        bmp.recycle();
                        // The authority is the package name plus ".teilen". The t parameter
                        // carries the current time, so each share gets a distinct URI even though
                        // the file name never changes.
                        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".teilen/liste.png?t=" + System.currentTimeMillis());
                        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app
                        // read the content URI. The text extra adds the result of buildShareUrl.
                        Intent send = new Intent("android.intent.action.SEND").setType("image/png").putExtra("android.intent.extra.STREAM", uri).putExtra("android.intent.extra.TEXT", EventHelper.formatText("Alle Apps:") + " " + EventHelper.buildShareUrl(co, selectedCity)).addFlags(1);
                        // Also putting the URI into ClipData lets the read grant cover it when the
                        // intent passes through the chooser.
                        send.setClipData(ClipData.newRawUri("", uri));
                        try {
                            // The chooser intent carries the same read-grant flag.
                            activity.startActivity(Intent.createChooser(send, EventHelper.formatText("Als Bild teilen")).addFlags(1));
                        } catch (Exception e) {
                            EventHelper.showToast(activity, EventHelper.formatText("Teilen ist hier nicht möglich"));
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 7:
                // Cases 7 and 8 fail fast on a null country before handing it on.
                Intrinsics.checkNotNull(co);
                EventHelper.showMapDialog(activity, co, activity.selectedCity);
                return Unit.INSTANCE;
            case 8:
                Intrinsics.checkNotNull(co);
                AppUtils.showPlannedTripDialog(activity, co, activity.selectedCity);
                return Unit.INSTANCE;
            default:
                EventHelper.toggleFavorite(activity, co, activity.selectedCity);
                return Unit.INSTANCE;
        }
    }
}
