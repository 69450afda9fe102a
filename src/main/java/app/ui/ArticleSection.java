/*
 * Helpers for tip screens. formatDate turns an ISO-style day string into a localized date and
 * falls back to the input. addArticles adds a heading and then groups tips under category
 * subheadings. It follows the fixed order of articleTypes, and each tip row opens its tip through
 * a click listener.
 */
package app.ui;

import android.widget.LinearLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class ArticleSection {
    // Tip categories and their emoji, in display order
    public static final List articleTypes = b.j_2.w(new a.b_2[]{new a.b_2("warnung", "⚠️"), new a.b_2("do", "✅"), new a.b_2("dont", "🚫"), new a.b_2("gesetz", "⚖️"), new a.b_2("fakt", "🤓")});

    /**
     * Parses with Locale.ROOT, then formats in medium style for Messages.LOCALE. Input that does
     * not parse as yyyy-MM-dd, such as "soon", is returned unchanged, since the exception is
     * swallowed.
     */
    public static final String formatDate(String str) {
        m.g_2.e(str, "d");
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(str);
            m.g_2.b(date);
            Messages messages = Messages.DEFAULT;
            str = DateFormat.getDateInstance(2, Messages.LOCALE).format(date);
        } catch (Exception unused) {
        }
        return str;
    }

    /**
     * An empty list adds nothing, not even the heading.
     */
    public static final void addArticles(LinearLayout linearLayout, HostActivity hostActivity, String str, List list) {
        if (list.isEmpty()) {
            return;
        }
        // The optional heading is added only when u.i_2.G is false for str. Later, str is reused
        // to hold each category heading.
        if (!u.i_2.G(str)) {
            linearLayout.addView(TripLayouts.createTextView(hostActivity, str, 12.0f, hostActivity.palette().muted, true), TripLayouts.makeLayoutParams(hostActivity, 0, 0, 16, 6, 16, 2, 3));
        }
        // Categories are shown in articleTypes order, and those with no matching tips are skipped.
        // A tip whose type is in none of them is never shown.
        for (a.b_2 pair : (List<a.b_2>) articleTypes) {
            String str2 = (String) pair.a;
            String str3 = (String) pair.b;
            Iterable iterable = list;
            ArrayList arrayList = new ArrayList();
            for (Object obj : iterable) {
                if (((Tip) obj).type.equals(str2)) {
                    arrayList.add(obj);
                }
            }
            List list2 = arrayList;
            if (!list2.isEmpty()) {
                m.g_2.e(str2, "art");
                switch (str2) {
                    case "fakt":
                        str = EventUtils.translate("Schon gewusst?");
                        break;
                    case "warnung":
                        str = EventUtils.translate("Reisewarnung des Auswärtigen Amts");
                        break;
                    case "dont":
                        str = EventUtils.translate("Lieber lassen");
                        break;
                    case "do":
                        str = EventUtils.translate("Das kommt gut an");
                        break;
                    case "gesetz":
                        str = EventUtils.translate("Gesetze, die überraschen");
                        break;
                    default:
                        str = "";
                        break;
                }
                // One subheading per category that has tips.
                linearLayout.addView(TripLayouts.createTextView(hostActivity, str, 13.0f, hostActivity.palette().muted, false), TripLayouts.makeLayoutParams(hostActivity, 0, 0, 16, 6, 16, 0, 35));
                Iterator it = list2.iterator();
                while (it.hasNext()) {
                    Tip tip = (Tip) it.next();
                    LinearLayout linearLayoutCreateRow = TripLayouts.createRow(hostActivity);
                    linearLayoutCreateRow.setGravity(48);
                    linearLayoutCreateRow.setPadding(TripLayouts.dpToPx(hostActivity, 16), TripLayouts.dpToPx(hostActivity, 4), TripLayouts.dpToPx(hostActivity, 16), TripLayouts.dpToPx(hostActivity, 4));
                    // Each row shows the category emoji first, then a weighted text with the name
                    // AirportNames gives for the tip's code.
                    linearLayoutCreateRow.addView(TripLayouts.createTextView(hostActivity, str3, 15.0f, hostActivity.palette().text, false), TripLayouts.makeLayoutParams(hostActivity, -2, 0, 0, 0, 10, 0, 46));
                    m.d_2.e(0, -2, 1.0f, linearLayoutCreateRow, TripLayouts.createTextView(hostActivity, AirportNames.instance.nameFor(hostActivity, tip.code), 14.0f, hostActivity.palette().text, false));
                    linearLayoutCreateRow.setClickable(true);
                    // The click listener gets the tip itself.
                    linearLayoutCreateRow.setOnClickListener(new ClickListener(tip, hostActivity, 3));
                    linearLayout.addView(linearLayoutCreateRow);
                }
            }
        }
    }
}
