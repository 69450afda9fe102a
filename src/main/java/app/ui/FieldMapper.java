/*
 * Function1 whose behaviour is chosen by kind. Each branch extracts or formats one value: AppEntry
 * names from Pairs, City names, PlanItem and Trip start dates, Trip status and update time, JSON
 * id and text fields, bullet prefixes and "label (code)" strings. The argument is cast to the type
 * each branch expects, so a different type throws ClassCastException. Any kind above 22 falls to
 * the default branch and returns Trip.updatedAt.
 */
package app.ui;

import java.util.Locale;

import org.json.JSONObject;

import a.Pair;
import a.Unit;
import l.Function1;
import arrays.Intrinsics;
import arrays.ObjectRef;
import regex.StringsKt;

/** Sammlung kleiner Abbildungen (Namen, Schluessel, Anzeigetexte), ausgewaehlt ueber kind. */
public final class FieldMapper implements Function1 {
    public final int kind;

    public FieldMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                return ((AppEntry) ((Pair) obj).first).name;
            case 1:
                return ((AppEntry) ((Pair) obj).first).name;
            case 2:
                return ((AppEntry) obj).name;
            case 3:
                String it = (String) obj;
                Intrinsics.checkNotNullParameter(it, "it");
                // Kind 3 uses its string only for the null check and refreshes the active
                // RoomListBuilder, if one is set.
                RoomListBuilder c2 = EventsView.activeScreen;
                if (c2 != null) {
                    c2.refresh();
                }
                return Unit.INSTANCE;
            case 4:
                return "• ".concat((String) obj);
            case 5:
                return Unit.INSTANCE;
            case 6:
                Pair it2 = (Pair) obj;
                Intrinsics.checkNotNullParameter(it2, "<destruct>");
                String empt = (String) it2.first;
                String elem = (String) it2.second;
                // Kinds 6, 15 and 17 give "label (code)" when the second element is not blank and
                // the first element otherwise. For example, ("DE","Germany") gives "Germany (DE)"
                // and ("DE"," ") gives "DE".
                return !StringsKt.isBlank(elem) ? elem + " (" + empt + ")" : empt;
            case 7:
                return "• ".concat((String) obj);
            case 8:
                return ((AppEntry) ((Pair) obj).first).name;
            case 9:
                Object item = ((Pair) obj).second;
                ObjectRef reinigNornormal = PrideSearch.ACCENTS;
                // Normalizes the name of the City held as the Pair's second element.
                return PrideSearch.normalize2(((City) item).name);
            case 10:
                City it3 = (City) obj;
                Intrinsics.checkNotNullParameter(it3, "it");
                return it3.name;
            case 11:
                // Essential entries map to 0 and all others to 1, so an ascending order puts
                // essential entries first.
                return Integer.valueOf(!((AppEntry) ((Pair) obj).first).essential ? 1 : 0);
            case 12:
                // Locale.ROOT keeps the lowercasing the same on every device language.
                String lowerCase = ((AppEntry) ((Pair) obj).first).name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                return lowerCase;
            case 13:
                // True when the start text is blank. Kind 21 applies the same test to
                // Trip.startDate.
                return Boolean.valueOf(StringsKt.isBlank(((PlanItem) obj).start));
            case 14:
                return ((PlanItem) obj).start;
            case 15:
                Pair it4 = (Pair) obj;
                Intrinsics.checkNotNullParameter(it4, "<destruct>");
                String code = (String) it4.first;
                String label = (String) it4.second;
                return !StringsKt.isBlank(label) ? label + " (" + code + ")" : code;
            case 16:
                return TripExport.escapeHtml((String) obj);
            case 17:
                Pair it5 = (Pair) obj;
                Intrinsics.checkNotNullParameter(it5, "<destruct>");
                String code2 = (String) it5.first;
                String label2 = (String) it5.second;
                return !StringsKt.isBlank(label2) ? label2 + " (" + code2 + ")" : code2;
            case 18:
                return ((JSONObject) obj).optString("id");
            case 19:
                return ((JSONObject) obj).optString("text");
            case 20:
                // Returns Trip.isClosed() as it is.
                return ((Trip) obj).isClosed();
            case 21:
                return Boolean.valueOf(StringsKt.isBlank(((Trip) obj).startDate));
            case 22:
                return ((Trip) obj).startDate;
            default:
                return ((Trip) obj).updatedAt;
        }
    }
}
