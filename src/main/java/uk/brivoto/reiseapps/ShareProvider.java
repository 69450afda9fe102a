/*
 * Read-only content provider that maps two kinds of request URI onto fixed files in a cache
 * subfolder. openFile and query both resolve through findSharedFile, so an unknown URI or a
 * missing staged file ends as FileNotFoundException or a null cursor. query reports a cleaned
 * display name and the file size, and getType picks JSON or PNG with the same request test.
 * insert, delete and update change nothing.
 */
package uk.brivoto.reiseapps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;


/**
 * Übergibt geteilte Reisen und Listenbilder als Anhang. Staging unter cacheDir/teilen/;
 * <name> = "reise.json" (Reise) bzw. "liste.png" (Listenbild). Anfragen, die nicht auf
 * das Staging verweisen, werden abgelehnt. Nur lesen.
 */
public final class ShareProvider extends ContentProvider {

    @Override
    public boolean onCreate() { return true; }

    /** Reise-Anfrage: genau zwei Segmente, das erste heisst "reise". */
    public static boolean isReiseRequest(Uri uri) {
        List<String> seg = uri.getPathSegments();
        // For example "/reise/Paris.json" gives segments ["reise", "Paris.json"] and matches,
        // while "/reise" or "/reise/a/b" does not.
        return seg.size() == 2 && Intrinsics.areEqual(seg.get(0), "reise");
    }

    public File findSharedFile(Uri uri) {
        Context ctx = getContext();
        // Without a context no cache folder can be resolved, so the request is handled like an
        // unknown one.
        if (ctx == null) return null;
        String name;
        if (isReiseRequest(uri)) {
            name = "reise.json";
        } else if (Intrinsics.areEqual(uri.getLastPathSegment(), "liste.png")) {
            name = "liste.png";
        } else {
            return null; // alles andere verweigern
        }
        File f = new File(new File(ctx.getCacheDir(), "teilen"), name);
        return f.exists() ? f : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", is refused before any file lookup.
        if (!mode.equals("r")) throw new SecurityException("nur lesen");
        File f = findSharedFile(uri);
        if (f == null) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File f = findSharedFile(uri);
        if (f == null) return null;
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE});
        String display;
        if (isReiseRequest(uri)) {
            // Dateinamen bereinigen, sonst Standardname.
            String raw = uri.getLastPathSegment();
            // The segment cannot be null here because isReiseRequest has already required two
            // segments.
            Intrinsics.checkNotNull(raw);
            // Every character that is not a letter, digit, dot, underscore or hyphen becomes a
            // hyphen. For example "Mein Trip!.json" becomes "Mein-Trip-.json", which is then cut
            // to 60 characters. If the cut or the original name no longer ends in ".json", the
            // name falls back to "Reise.laf.json".
            Pattern p = Pattern.compile("[^\\p{L}\\p{N}._-]");
            String safe = p.matcher(raw).replaceAll("-");
            display = StringsKt.take(safe, 60);
            if (!display.endsWith(".json")) display = "Reise" + ".laf.json";
        } else {
            display = "LocalAppFinder" + ".png";
        }
        // The size is the length of the staged file, not anything taken from the URI.
        c.addRow(new Object[]{display, f.length()});
        return c;
    }

    @Override public String getType(Uri uri) {
        // getType does not check that the staged file exists, so every URI that is not a Reise
        // request reports image/png.
        if (isReiseRequest(uri)) return "application/json";
        return "image/png";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
