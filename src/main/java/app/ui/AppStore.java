/*
 * Keeps per-app user data (registered flag, account, notes, last-update time) in one shared map
 * and mirrors it to userdata.json in the app's files directory. load reads the file once per
 * process and the mutators change the map. save and importJson write the whole map back through an
 * atomic file write. Keys come from keyFor: the lowercased package when there is one, otherwise
 * "name:" plus a normalized name. migrateNameKeys, replaceEntry and importJson move data onto
 * package keys once a matching AppEntry is known.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistente Nutzerdaten je App (registriert, Konto, Notizen) in userdata.json.
 *
 * Schluessel: der Paketname, Apps ohne Paket ueber den
 * normalisierten Namen ("name:...").
 */
public final class AppStore {

    public static final AppStore INSTANCE = new AppStore();

    /**
     * Shared by every caller through the static field. Insertion order is kept, and a put on an
     * existing key keeps its place, so exportJson and entriesNotIn list entries in first-added
     * order.
     */
    public static final LinkedHashMap<String, Registration> entries = new LinkedHashMap<>();
    /**
     * Set before the file is read, so a missing or unreadable file is not tried again until the
     * process restarts.
     */
    public static boolean loaded = false;
    /**
     * The pattern matches every character that is neither a Unicode letter nor a Unicode digit.
     */
    public static final m.m_2 NON_ALNUM = new m.m_2("[^\\p{L}\\p{N}]");

    /**
     * With a package, the key is the package passed through u.i_2.R and lowercased in the root
     * locale, so keys do not depend on the device language. Without a package, or when u.i_2.F
     * holds for it, the key falls back to the name form.
     */
    public static String keyFor(String name, String pkg) {
        if (pkg != null && !u.i_2.F(pkg)) return u.i_2.R(pkg).toString().toLowerCase(Locale.ROOT);
        return "name:" + normalizeName(name);
    }

    public static String keyOf(AppEntry a) {
        return keyFor(a.name, a.packageName);
    }

    /**
     * Lowercases in the root locale, then hands the result and an empty string to NON_ALNUM.a. s
     * must be non-null.
     */
    public static String normalizeName(String s) {
        return NON_ALNUM.a(s.toLowerCase(Locale.ROOT), "");
    }

    public synchronized void load(Context ctx) {
        if (loaded) return;
        loaded = true;
        File f = new File(ctx.getFilesDir(), "userdata.json");
        // Without a file the store simply stays empty.
        if (!f.exists()) return;
        try {
            JSONArray arr = new JSONObject(EventHelper.readFileText(f)).optJSONArray("entries");
            if (arr == null) arr = new JSONArray();
            // Erst komplett aufbauen, dann eintragen - wirft der Aufbau
            // (korrupte Eintraege), bleibt der Store leer statt halb gefuellt
            Map<String, Registration> tmp = new LinkedHashMap<>();
            for (int i = 0, n = arr.length(); i < n; i++) {
                JSONObject o = arr.getJSONObject(i);
                Registration r = parseEntry(o);
                // A stored "key" wins over the computed one. When two array items share a key, the
                // later one replaces the earlier in tmp.
                tmp.put(o.optString("key", keyFor(r.name, r.pkg)), r);
            }
            entries.putAll(tmp);
        } catch (Exception e) {
            // Any failure, including a malformed file, moves the file aside via
            // FileHelper.quarantineFile and leaves the map as it was.
            FileHelper.quarantineFile(ctx, f);
        }
    }

    public static Registration parseEntry(JSONObject o) {
        // A missing "pkg" comes back from optString as an empty string. When u.i_2.F holds for it,
        // the registration gets a null package, which entryToJson then omits. Other missing fields
        // default to empty strings, false and 0.
        String pkg = o.optString("pkg");
        return new Registration(o.optString("name", ""),
                u.i_2.F(pkg) ? null : pkg,
                o.optBoolean("registered", false),
                o.optString("account", ""), o.optString("notes", ""),
                o.optLong("updated", 0L));
    }

    /** Was die App über eine App weiß. */
    public synchronized Registration getEntry(AppEntry a) {
        return entries.get(keyOf(a));
    }

    /** Migrationspfad: alte Namensschluessel ("name:...") wandern an das
     *  Paket der gleichnamigen App aus byName, sofern diese einen
     *  Paketnamen hat. */
    public synchronized void migrateNameKeys(Context ctx, Map<String, AppEntry> byName) {
        boolean changed = false;
        // Iterates over a copy of the keys because mergeEntry removes and adds entries of the same
        // map during the loop.
        for (String k : new ArrayList<>(entries.keySet())) {
            if (!u.q_2.z(k, "name:")) continue;
            AppEntry a = byName.get(u.i_2.I(k, "name:"));
            // Only apps with a non-null package for which u.i_2.F does not hold are targets, so
            // keyOf gives their package form.
            if (a == null || a.packageName == null || u.i_2.F(a.packageName)) continue;
            mergeEntry(k, a);
            changed = true;
        }
        // Writes the file only when at least one key moved.
        if (changed) save(ctx);
    }

    /** Eintrag ans Ziel-Paket wandern lassen - Quelle weg, Ziel verschmelzen */
    public synchronized void replaceEntry(Context ctx, String oldKey, AppEntry target) {
        mergeEntry(oldKey, target);
        save(ctx);
    }

    /**
     * Not synchronized itself; within this class it runs only inside the synchronized
     * migrateNameKeys and replaceEntry.
     */
    public static void mergeEntry(String oldKey, AppEntry target) {
        Registration old = entries.remove(oldKey);
        // Without a registration under oldKey nothing changes.
        if (old == null) return;
        String key = keyOf(target);
        Registration existing = entries.get(key);
        Registration nw;
        // With no data under the target key yet, the old data moves over with the target's name
        // and package and keeps its old timestamp. If oldKey equals the target key, the removal
        // above empties the slot, so this branch re-creates the entry under the same key.
        if (existing == null) {
            nw = new Registration(target.name, target.packageName, old.registered,
                    old.account, old.notes, old.updated);
        } else {
            // Notizen beider Eintraege ohne leere und doppelte zusammenfuehren
            List<String> notes = new ArrayList<>();
            for (Object note : (Iterable<?>) b.j_2.v(new String[]{existing.notes, old.notes})) {
                if (!u.i_2.F((String) note)) notes.add((String) note);
            }
            // The merged entry keeps the existing name and package and is registered if either
            // side was. It keeps the existing account unless u.i_2.F holds for it, and it gets the
            // current time. Notes pass through a LinkedHashSet in the order existing first, then
            // old, before going to b.i_2.I with "\n".
            nw = new Registration(existing.name, existing.pkg,
                    existing.registered || old.registered,
                    u.i_2.F(existing.account) ? old.account : existing.account,
                    b.i_2.I(b.i_2.S(new LinkedHashSet<>(notes)), "\n", null, null, null, 62),
                    System.currentTimeMillis());
        }
        entries.put(key, nw);
    }

    /** Daten aus einem Backup-String uebernehmen (neuere Eintraege gewinnen).
     *  Zuordnung: Paketname zuerst, dann der Backup-Schlüssel, zuletzt der
     *  normalisierte Name über den byName-Index. Ein Eintrag wandert damit an
     *  sein richtiges Paket, auch wenn der Exportschlüssel veraltet war.
     *  Eintrag ohne passende App bleibt unter seinem Schlüssel erhalten. */
    public synchronized ImportResult importJson(MainActivity ctx, String data,
                                                Map<String, AppEntry> index,
                                                Map<String, AppEntry> byName) throws JSONException {
        JSONObject root = new JSONObject(data);
        // Rejects data whose "app" field is not the marker written by exportJson, before anything
        // in the store changes.
        if (!"org.example.appdata".equals(root.optString("app"))) {
            throw new IllegalArgumentException(EventHelper.formatText("Das ist kein LocalAppFinder-Backup."));
        }
        JSONArray arr = root.optJSONArray("entries");
        if (arr == null) arr = new JSONArray();
        int matched = 0, updated = 0;
        List<String> unmatched = new ArrayList<>();
        for (int i = 0, n = arr.length(); i < n; i++) {
            JSONObject o = arr.getJSONObject(i);
            Registration incoming = parseEntry(o);
            String incomingKey = o.optString("key", keyFor(incoming.name, incoming.pkg));
            // The target app is looked up in three steps: the lowercased package in index, then
            // the backup's key in index, then the normalized name in byName. Example: an entry
            // stored under a name key, whose name normalizes to one found in byName, lands under
            // that app's package key.
            AppEntry a = incoming.pkg != null
                    ? index.get(incoming.pkg.toLowerCase(Locale.ROOT))
                    : null;
            if (a == null) a = index.get(incomingKey);
            if (a == null) a = byName.get(normalizeName(incoming.name));
            String targetKey = a != null ? keyOf(a) : incomingKey;
            // matched counts every entry that found an app, whether or not its data is written;
            // unmatched collects the names of the rest.
            if (a != null) matched++; else unmatched.add(incoming.name);
            Registration existing = entries.get(targetKey);
            // Incoming data wins when the target has no entry or its timestamp is equal or newer,
            // so re-importing the same backup rewrites every entry. updated counts only
            // replacements of existing entries, not new ones.
            if (existing == null || incoming.updated >= existing.updated) {
                // A matched entry takes the app's current name and package instead of those in the
                // backup.
                Registration toPut = a != null
                        ? new Registration(a.name, a.packageName, incoming.registered,
                        incoming.account, incoming.notes, incoming.updated)
                        : incoming;
                entries.put(targetKey, toPut);
                if (existing != null) updated++;
            }
        }
        // Saves even when no entry was written.
        save(ctx);
        return new ImportResult(matched, updated, unmatched);
    }

    public synchronized void save(Context ctx) {
        // Rewrites the whole map on every call, not single entries.
        EventHelper.writeFileAtomically(new File(ctx.getFilesDir(), "userdata.json"), exportJson());
    }

    public synchronized String exportJson() {
        try {
            JSONArray arr = new JSONArray();
            for (Map.Entry<String, Registration> e : entries.entrySet()) arr.put(entryToJson(e.getKey(), e.getValue()));
            JSONObject root = new JSONObject();
            root.put("app", "org.example.appdata");
            root.put("schema", 1);
            // Export time uses the device's default time zone and carries no zone offset.
            root.put("exported", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date()));
            root.put("entries", arr);
            // Indented by two spaces per level.
            return root.toString(2);
        } catch (JSONException e) {
            // JSONException ungeprueft weiterreichen
            throw sneakyThrow(e);
        }
    }

    public static JSONObject entryToJson(String key, Registration r) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("key", key);
        o.put("name", r.name);
        if (r.pkg != null) o.put("pkg", r.pkg);
        o.put("registered", r.registered);
        o.put("account", r.account);
        o.put("notes", r.notes);
        o.put("updated", r.updated);
        return o;
    }

    /** Eintraege, deren Schluessel nicht im App-Index steht, als Paare
     *  (Schluessel, Daten). */
    public synchronized ArrayList<a.b_2> entriesNotIn(Map<String, AppEntry> index) {
        // Collects keys missing from index, such as name keys or apps that are gone. It then
        // copies them in map order into a list presized to their count, one a.b_2(key,
        // registration) each.
        LinkedHashMap<String, Registration> rest = new LinkedHashMap<>();
        for (Map.Entry<String, Registration> e : entries.entrySet()) {
            if (!index.containsKey(e.getKey())) rest.put(e.getKey(), e.getValue());
        }
        ArrayList<a.b_2> list = new ArrayList<>(rest.size());
        for (Map.Entry<String, Registration> e : rest.entrySet()) {
            list.add(new a.b_2(e.getKey(), e.getValue()));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
