/*
 * Free-text search over pride events. search normalizes the query, splits it on whitespace and
 * drops empty pieces; if no words remain, it returns b.q_2.a. Otherwise it keeps upcoming events
 * in the chosen category whose combined normalized text contains every word. Both the query and
 * the event text go through normalize, so accent and umlaut spellings match each other.
 */
package app.ui;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PrideSearch {
    /**
     * ACCENTS matches runs of combining marks left by NFD decomposition. UMLAUT matches a, o or u
     * followed by e and keeps only the vowel.
     */
    public static final m.m_2 ACCENTS = new m.m_2("\\p{Mn}+");
    public static final m.m_2 UMLAUT = new m.m_2("([aou])e");

    public static List search(List all, String q, String cat, l.l_2 countryName) {
        m.g_2.e(all, "all");
        m.g_2.e(q, "q");
        String query = normalize(q);
        Pattern patternCompile = Pattern.compile("\\s+");
        m.g_2.d(patternCompile, "compile(...)");
        u.i_2.J(0);
        Matcher matcher = patternCompile.matcher(query);
        Iterable parts;
        // With no whitespace the whole query is one word.
        if (!matcher.find()) {
            parts = a.d_2.k(query.toString());
        } else {
            ArrayList pieces = new ArrayList(10);
            int from = 0;
            // Manual split: " koln pride" gives "", "koln" and "pride". The empty piece from the
            // leading space is dropped below.
            do {
                pieces.add(query.subSequence(from, matcher.start()).toString());
                from = matcher.end();
            } while (matcher.find());
            pieces.add(query.subSequence(from, query.length()).toString());
            parts = pieces;
        }
        ArrayList arrayList = new ArrayList();
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (str.length() > 0) {
                arrayList.add(str);
            }
        }
        // A query of only spaces returns no events rather than all of them.
        if (arrayList.isEmpty()) {
            return b.q_2.a;
        }
        Iterable listUpcoming = EventText.filterUpcoming(all);
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = listUpcoming.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            if (EventText.matchesCategory((Pride) next, cat)) {
                arrayList2.add(next);
            }
        }
        ArrayList arrayList3 = new ArrayList();
        Iterator it3 = arrayList2.iterator();
        candidates:
        while (it3.hasNext()) {
            Object next2 = it3.next();
            Pride pride = (Pride) next2;
            // A Locale with empty language and only the country lets getDisplayCountry name the
            // country. With the English, German and app-language names, the callback's name and
            // the raw code, "Deutschland", "Germany" and "DE" all find the same event.
            Locale locale = new Locale("", pride.countryCode);
            String[] strArr = new String[8];
            strArr[0] = pride.name;
            strArr[1] = pride.city;
            strArr[2] = b.i_2.I(pride.alternatives, " ", null, null, null, 62);
            strArr[3] = (String) countryName.a(pride.countryCode);
            strArr[4] = pride.countryCode;
            strArr[5] = locale.getDisplayCountry(Locale.ENGLISH);
            strArr[6] = locale.getDisplayCountry(Locale.GERMAN);
            AppLocale appLocale = AppLocale.INSTANCE;
            strArr[7] = locale.getDisplayCountry(AppLocale.locale);
            // The eight parts are joined with spaces and normalized like the query, so words can
            // match across name, city and country.
            String strNormalize = normalize(b.i_2.I(b.j_2.v(strArr), " ", null, null, null, 62));
            // Every search word has to appear somewhere in the entry's text
            if (!arrayList.isEmpty()) {
                Iterator it4 = arrayList.iterator();
                while (it4.hasNext()) {
                    // One missing word skips straight to the next candidate through the labeled
                    // continue.
                    if (!u.i_2.A(strNormalize, (String) it4.next(), false)) {
                        continue candidates;
                    }
                }
            }
            arrayList3.add(next2);
        }
        return arrayList3;
    }

    public static String normalize(String s) {
        m.g_2.e(s, "s");
        // Lower-case, then NFD splits "ü" into "u" plus a combining mark, which ACCENTS removes.
        // Next ß becomes ss, and UMLAUT turns "ue" into "u". So "Zürich" and "Zuerich" both become
        // "zurich", and "Straße" becomes "strasse".
        String decomposed = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        m.g_2.d(decomposed, "normalize(...)");
        String withoutSharpS = u.q_2.y(ACCENTS.a(decomposed, ""), "ß", "ss");
        return UMLAUT.a(withoutSharpS, "$1");
    }
}
