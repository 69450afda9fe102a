/*
 * Loads country data from the app's assets once and caches it in static fields. loadCountries
 * parses globus/laender.json into Country2 objects. loadGrid calls loadCountries first, then reads
 * a compressed byte grid from globus/laender.bin. Both keep the previous cache on failure and mark
 * success only after a full read, so a later call tries again.
 */
package app.ui;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CountryLoader {

    public static final CountryLoader INSTANCE = new CountryLoader();
    public static Object countries = b.q_2.a;
    public static boolean loaded = false;

    /** Einmal laden und zwischenspeichern; schlaegt das fehl, bleibt die bisherige Liste. */
    public synchronized List loadCountries(Context ctx) {
        if (!loaded) {
            try {
                InputStream in = ctx.getAssets().open("globus/laender.json");
                JSONArray arr;
                try {
                    arr = new JSONArray(new String(a.d_2.m(in), u.a_2.a));
                } finally {
                    a.d_2.b(in, null);
                }
                List<Country2> out = new ArrayList<Country2>();
                for (int i = 0, n = arr.length(); i < n; i++) {
                    JSONObject o = arr.getJSONObject(i);
                    JSONArray ll = o.getJSONArray("ll");
                    // "g" falls back to "a", and "a" to 0, so an item with neither gets 0. A
                    // missing "km" gives 0, while a missing "k" or "ll" throws and discards the
                    // whole list.
                    int a = o.optInt("a", 0);
                    out.add(new Country2(o.getString("k"), ll.getDouble(0), ll.getDouble(1),
                            o.optInt("g", a), o.optLong("km", 0L)));
                }
                countries = out;
                loaded = true;
            } catch (Exception ignored) {
            }
        }
        return (List) countries;
    }

    // Raster aus laender.bin: ein Byte pro Zelle (Breite x Hoehe), deflate-komprimiert
    public static byte[] gridData;
    public static int gridWidth, gridHeight;

    public synchronized void loadGrid(Context ctx) {
        loadCountries(ctx);
        // Returns early once a grid is cached; a failed earlier load left gridData null, so it is
        // retried.
        if (gridData != null) return;
        try {
            InputStream in = ctx.getAssets().open("globus/laender.bin");
            try {
                DataInputStream ds = new DataInputStream(new BufferedInputStream(in, 64 * 1024));
                byte[] magic = new byte[4];
                ds.readFully(magic);
                // A wrong header returns quietly and leaves no grid cached.
                if (!new String(magic, u.a_2.b).equals("LAF1")) return;
                // DataInputStream reads both sizes as big-endian ints right after the four header
                // bytes; data then holds w*h bytes.
                int w = ds.readInt(), h = ds.readInt();
                byte[] data = new byte[w * h];
                Inflater inf = new Inflater();
                try {
                    new DataInputStream(new InflaterInputStream(ds, inf, 64 * 1024)).readFully(data);
                } finally {
                    // Ends the Inflater in every case to release its native memory.
                    inf.end();
                }
                // Fields are set only after readFully has filled the array, so readers never see a
                // partial grid.
                gridWidth = w;
                gridHeight = h;
                gridData = data;
            } finally {
                a.d_2.b(in, null);
            }
        } catch (Exception | OutOfMemoryError ignored) {
        }
    }
}
