/*
 * Stores one registration record per app in a static, insertion-ordered map and persists it as
 * JSON in userdata.json under the app's files directory. load fills the map once per process, and
 * each mutating call (updateEntry, applyNameKeys, importJson) ends by rewriting the whole file
 * through save and exportJson. A record is keyed by its app's package when one is usable, and
 * otherwise by "name:" plus the normalized name. mergeEntry moves such name-keyed records onto a
 * scanned app's key and combines them with any record already stored there. The static mergeEntry
 * is only called here from inside synchronized methods.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import u.q_2;

public final class AppDataStore {
    public static final AppDataStore INSTANCE = new AppDataStore();

    /**
     * Maps key strings to Registration. Insertion order decides the order of exported entries. A
     * record moved by mergeEntry is removed and put again, so it goes to the end unless its target
     * key was already present.
     */
    public static final LinkedHashMap entries = new LinkedHashMap();

    public static boolean loaded;

    public static final m.n_2 nonAlnumRegex = new m.n_2("[^\\p{L}\\p{N}]");

    // Eindeutige Identitaet: package ?: normalisierter Name mit Prefix
    public static final String keyFor(AppEntry a) {
        m.g_2.e(a, "a");
        return makeKey(a.name, a.packageName);
    }

    /**
     * Package keys carry no prefix and are lower-cased with Locale.ROOT, so "Com.Foo" and
     * "com.foo" share one record. Only records without a usable package fall back to a "name:"
     * key, which applyNameKeys and importJson later try to re-key.
     */
    public static final String makeKey(String name, String pkg) {
        return (pkg == null || u.i_2.G(pkg)
            ? "name:" + normalizeName(name)
            : u.i_2.S(pkg).toString().toLowerCase(Locale.ROOT));
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the device language. importJson looks up
     * byName with this result, so that map's keys only match if they were built the same way.
     */
    public static final String normalizeName(String s) {
        m.g_2.e(s, "s");
        return nonAlnumRegex.b(s.toLowerCase(Locale.ROOT), "");
    }

    /**
     * Every field is optional: missing values become "", false or 0. "pkg" becomes null when
     * u.i_2.G returns true for it, the same test makeKey uses, so such a record gets a name key.
     */
    public static Registration parseEntry(JSONObject obj) {
        String name = obj.optString("name", "");
        String rawPkg = obj.optString("pkg");
        String pkg = u.i_2.G(rawPkg) ? null : rawPkg;
        boolean registered = obj.optBoolean("registered", false);
        String account = obj.optString("account", "");
        String notes = obj.optString("notes", "");
        long updated = obj.optLong("updated", 0L);
        return new Registration(name, pkg, registered, account, notes, updated);
    }

    public static JSONObject toJson(String key, Registration v) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("key", key);
        obj.put("name", v.name);
        String pkg = v.packageName;
        if (pkg != null) {
            obj.put("pkg", pkg);
        }
        obj.put("registered", v.registered);
        obj.put("account", v.account);
        obj.put("notes", v.notes);
        obj.put("updated", v.updated);
        return obj;
    }

    public final synchronized void load(android.content.Context ctx) {
        m.g_2.e(ctx, "ctx");
        if (loaded) return;
        loaded = true;
        java.io.File f = new java.io.File(ctx.getFilesDir(), "userdata.json");
        if (!f.exists()) return;
        try {
            JSONObject root = new JSONObject(EventUtils.readFileText(f));
            JSONArray arr = root.optJSONArray("entries");
            if (arr == null) arr = new JSONArray();
            java.util.Map loadedMap = new LinkedHashMap();
            int n = arr.length();
            for (int i = 0; i < n; i++) {
                JSONObject obj = arr.getJSONObject(i);
                m.g_2.b(obj);
                Registration v = parseEntry(obj);
                String key = obj.optString("key", makeKey(v.name, v.packageName));
                loadedMap.put(key, v);
            }
            // The map is only merged after every element has parsed, so a bad element leaves it
            // untouched. putAll overwrites records already in memory under the same key, and of
            // two elements sharing a key the later one wins.
            entries.putAll(loadedMap);
        } catch (Exception ex) {
            // Any failure while reading or parsing goes to ApiClient.handleCorruptFile. loaded is
            // already true, so the file is not read again in this process.
            ApiClient.handleCorruptFile(ctx, f);
        }
    }

    public final synchronized void save(android.content.Context ctx) {
        m.g_2.e(ctx, "ctx");
        EventUtils.writeTextFile(new java.io.File(ctx.getFilesDir(), "userdata.json"), exportJson());
    }

    /**
     * Saves even when oldKey has no record and nothing changed. oldKey must be the exact stored
     * key, since mergeEntry removes by it.
     */
    public final synchronized void updateEntry(android.content.Context ctx, String oldKey, AppEntry newApp) {
        m.g_2.e(ctx, "ctx");
        m.g_2.e(oldKey, "oldKey");
        mergeEntry(oldKey, newApp);
        save(ctx);
    }

    public final synchronized void applyNameKeys(android.content.Context ctx, java.util.Map byName) {
        m.g_2.e(ctx, "ctx");
        m.g_2.e(byName, "byName");
        boolean changed = false;
        java.util.Set ks = entries.keySet();
        m.g_2.d(ks, "<get-keys>(...)");
        // Name keys are collected first because mergeEntry removes keys from entries and puts keys
        // into it. Doing that while iterating the key set would throw
        // ConcurrentModificationException.
        List nameKeys = new ArrayList();
        for (Object element : ks) {
            String k = (String) element;
            m.g_2.b(k);
            if (q_2.A(k, "name:")) nameKeys.add(element);
        }
        Iterator it = nameKeys.iterator();
        while (it.hasNext()) {
            String k = (String) it.next();
            Object obj = byName.get(u.i_2.J(k, "name:"));
            AppEntry app = (AppEntry) obj;
            if (app == null) continue;
            String pkg = app.packageName;
            // Apps without a usable package are skipped, since only an app with a package can give
            // the record a package key.
            if (pkg == null || u.i_2.G(pkg)) continue;
            mergeEntry(k, app);
            changed = true;
        }
        if (changed) {
            save(ctx);
        }
    }

    /**
     * Returns, in store order, one a.b_2 built from key and record for each stored key that index
     * lacks. An empty store, or an index holding every key, gives an empty list.
     */
    public final synchronized java.util.ArrayList entriesNotIn(java.util.Map index) {
        m.g_2.e(index, "index");
        java.util.Map owned = new LinkedHashMap();
        for (java.util.Map.Entry e : ((java.util.Set<java.util.Map.Entry>) entries.entrySet())) {
            if (!index.containsKey(e.getKey())) owned.put(e.getKey(), e.getValue());
        }
        java.util.ArrayList<a.b_2> result = new ArrayList(owned.size());
        for (java.util.Map.Entry e : ((java.util.Set<java.util.Map.Entry>) owned.entrySet())) {
            Object key = e.getKey();
            Object value = e.getValue();
            result.add(new a.b_2(key, value));
        }
        return result;
    }

    // Eintrag auf ein (gescanntes) Ziel mergen.
    //  - Zielkey belegt  -> loeschen, Eintraege zusammenfuehren
    //  - Zielkey frei    -> unter neuem Key umhaengen
    public static final void mergeEntry(String oldKey, AppEntry tgt) {
        // Removing first makes a missing oldKey a no-op. A target key equal to oldKey then finds
        // no existing record, so the record is simply put back with the target's name and package.
        Registration v = (Registration) entries.remove(oldKey);
        if (v == null) return;
        String tk = keyFor(tgt);
        Registration existing = (Registration) entries.get(tk);
        Registration merged;
        if (existing == null) {
            merged = Registration.copyWith(v, tgt.name, tgt.packageName, false, null, null, 0L, 60);
        } else {
            // Leere Notizen verwerfen, gleiche Notizen nur einmal uebernehmen
            ArrayList notes = new ArrayList();
            // Existing notes come before incoming ones, and the LinkedHashSet keeps first-seen
            // order. Notes "A" and "A" leave a single "A", while "A" and "B" keep both in that
            // order.
            for (Object note : b.j_2.w(new String[]{existing.notes, v.notes})) {
                if (!u.i_2.G((String) note)) notes.add(note);
            }
            // The merged record is registered if either record was. It keeps the existing account
            // unless u.i_2.G returns true for it, takes the deduplicated notes passed to b.i_2.J
            // with "\n", and gets the current time as its update stamp.
            merged = Registration.copyWith(existing, null, null, existing.registered || v.registered, u.i_2.G(existing.account) ? v.account : existing.account, b.i_2.J(b.i_2.T(new LinkedHashSet(notes)), "\n", null, null, null, 62), System.currentTimeMillis(), 3);
        }
        entries.put(tk, merged);
    }

    public final synchronized Registration getEntry(AppEntry a) {
        m.g_2.e(a, "a");
        return (Registration) entries.get(keyFor(a));
    }

    public final synchronized String exportJson() {
        try {
            JSONArray arr = new JSONArray();
            for (Object element : entries.entrySet()) {
                String k = (String) ((java.util.Map.Entry) element).getKey();
                Registration v = (Registration) ((java.util.Map.Entry) element).getValue();
                arr.put(toJson(k, v));
            }
            JSONObject root = new JSONObject();
            // importJson rejects any file whose "app" field differs from this marker, so the two
            // strings must stay equal.
            root.put("app", "com.example.travelapps");
            root.put("schema", 1);
            root.put("exported", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new java.util.Date()));
            root.put("entries", arr);
            String string = root.toString(2);
            m.g_2.d(string, "toString(...)");
            return string;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Liefert die Anzahl zugeordneter Apps, die Anzahl ueberschriebener Eintraege
    // und die Liste der verwaisten Namen.
    public final synchronized ImportResult importJson(HostActivity ctx, String jsonStr, java.util.Map index, java.util.Map byName) throws JSONException {
        m.g_2.e(index, "index");
        m.g_2.e(byName, "byName");
        JSONObject root = new JSONObject(jsonStr);
        if (!m.g_2.a(root.optString("app"), "com.example.travelapps")) {
            throw new IllegalArgumentException(EventUtils.translate("Das ist kein LocalAppFinder-Backup."));
        }
        JSONArray arr = root.optJSONArray("entries");
        if (arr == null) {
            arr = new JSONArray();
        }
        List orphaned = new ArrayList();
        int matched = 0;
        int imported = 0;
        int n = arr.length();
        for (int i = 0; i < n; i++) {
            JSONObject obj = arr.getJSONObject(i);
            m.g_2.b(obj);
            Registration v = parseEntry(obj);
            String rawKey = obj.optString("key", makeKey(v.name, v.packageName));
            AppEntry app = null;
            // Matching tries three steps in order: the lower-cased package against index, then the
            // stored or recomputed key against index, then normalizeName(name) against byName.
            if (v.packageName != null) {
                Locale locale = Locale.ROOT;
                m.g_2.d(locale, "ROOT");
                String lowerPkg = v.packageName.toLowerCase(locale);
                m.g_2.d(lowerPkg, "toLowerCase(...)");
                app = (AppEntry) index.get(lowerPkg);
            }
            if (app == null) {
                app = (AppEntry) index.get(rawKey);
                if (app == null) {
                    app = (AppEntry) byName.get(normalizeName(v.name));
                }
            }
            // A matched record moves to the app's own key, so a former name key can become a
            // package key. Orphans keep their original key and are still stored.
            if (app != null) {
                rawKey = keyFor(app);
            }
            if (app != null) {
                matched++;
            } else {
                orphaned.add(v.name);
            }
            Registration existingAtKey = (Registration) entries.get(rawKey);
            // Newer-or-equal wins. With a stored updated of 100, an incoming 100 replaces it and
            // counts as overwritten, while 99 is skipped but was already counted as matched or
            // orphaned. New keys are added without counting as overwritten.
            if (existingAtKey == null || v.updated >= existingAtKey.updated) {
                java.util.Map map = entries;
                if (app != null) {
                    String str = app.name;
                    v = Registration.copyWith(v, str, app.packageName, false, null, null, 0L, 60);
                }
                map.put(rawKey, v);
                if (existingAtKey != null) {
                    imported++;
                }
            }
        }
        // Saved even when nothing changed. An exception inside the loop leaves the records applied
        // so far in memory without saving them.
        save(ctx);
        return new ImportResult(matched, imported, orphaned);
    }

    // Reicht geprueft deklarierte Ausnahmen ungeprueft weiter
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
