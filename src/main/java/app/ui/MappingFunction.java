/*
 * One callback object serves seven small uses, chosen by mode, with state holding the captured
 * value that each mode needs. The uses are: a map lookup with fallback, a location-to-coordinates
 * reply, key-equality tests on Record and on Entry, storing a string in a holder, a city-name
 * prefix test and a JSON not-deleted test. Every exception, checked or not, leaves invoke through
 * sneakyThrow.
 */
package app.ui;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import arrays.Intrinsics;
import arrays.ObjectHolder;
import base.Pair;
import base.Unit;
import functions.AddressCallback;
import regex.TextUtils2;

public final class MappingFunction implements AddressCallback {
    public final int mode;
    public final Object state;

    public MappingFunction(int i, Object obj) {
        this.mode = i;
        this.state = obj;
    }

    @Override
    public final Object invoke(Object input) {
        try {
            Object state = this.state;
            switch (this.mode) {
                case 0: {
                    String code = (String) input;
                    Intrinsics.checkNotNullParameter(code, "cc");
                    String mapped = (String) ((HashMap) state).get(code);
                    // Codes missing from the map are returned unchanged.
                    return mapped != null ? mapped : code;
                }
                case 1: {
                    Location location = (Location) input;
                    ResultErrorCallback callback = (ResultErrorCallback) state;
                    if (location == null) {
                        // When no location is found, the callback gets null coordinates and an
                        // error text. On success it gets [latitude, longitude] and an empty error
                        // string.
                        callback.onResult(null, EventHelper.formatText("Standort nicht gefunden."));
                    } else {
                        callback.onResult(new double[]{location.getLatitude(), location.getLongitude()}, "");
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    Record record = (Record) input;
                    Intrinsics.checkNotNullParameter(record, "it");
                    String key = ((Record) state).key;
                    return Intrinsics.areEqual(record.key, key);
                }
                case 3: {
                    String text = (String) input;
                    Intrinsics.checkNotNullParameter(text, "it");
                    ((ObjectHolder) state).value = text;
                    return Unit.INSTANCE;
                }
                case 4: {
                    Pair pair = (Pair) input;
                    Intrinsics.checkNotNullParameter(pair, "it");
                    ObjectHolder searchInstance = PrideSearch.INSTANCE;
                    // Returns true when the normalized city name does not start with element 0 of
                    // the captured list, so the list must not be empty.
                    return !TextUtils2.startsWith(PrideSearch.normalize(((City) pair.second).name), (String) ((ArrayList) state).get(0));
                }
                case 5: {
                    String key = (String) input;
                    // getJSONObject throws when the key is missing or does not hold an object.
                    // optBoolean treats a missing "del" as false, so such entries count as
                    // present.
                    return !((JSONObject) state).getJSONObject(key).optBoolean("del");
                }
                default: {
                    Entry entry = (Entry) input;
                    Intrinsics.checkNotNullParameter(entry, "it");
                    return Intrinsics.areEqual(entry.key, (String) state);
                }
            }
        } catch (Throwable thrown) {
            // The exception is rethrown as it is, so callers see its original type.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions such as JSONException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
