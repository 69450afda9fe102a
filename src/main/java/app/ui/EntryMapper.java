package app.ui;

import java.util.Map;

import org.json.JSONObject;

import l.Function1;
import arrays.Intrinsics;

/**
 * kind 0 schlaegt den Treffer der ersten Gruppe in einer Map nach, sonst wird ein Schluessel mit
 * seinem JSON-Wert als "schluessel":wert ausgegeben (leere Werte ergeben null).
 */
public final class EntryMapper implements Function1 {
    public final Object source;

    public final int kind;

    public EntryMapper(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                u.e_2 match = (u.e_2) obj;
                Intrinsics.checkNotNullParameter(match, "it");
                // Group 1 of the match is the lookup key. The result is null when the map has no
                // entry for it.
                Object group = ((u.d_2) match.a()).get(1);
                return (LookupEntry) ((Map) source).get(group);
            default:
                String k = (String) obj;
                String json = EventHelper.jsonToString(((JSONObject) source).opt(k));
                // An empty JSON text becomes null, so the key is left out entirely instead of
                // being written with an empty value.
                if (!(json.length() > 0)) {
                    json = null;
                }
                // The key is quoted with JSONObject.quote. For example, a becomes "a".
                return json != null ? m.d_2.d(JSONObject.quote(k), ":", json) : null;
        }
    }
}
