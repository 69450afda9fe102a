/*
 * Comparator for pairs whose b field holds a Boolean and whose a field holds an AppEntry. Pairs
 * with b true come first, then owned entries, then essential entries, and any remaining ties are
 * ordered by lowercased name.
 */
package app.ui;

import java.util.Comparator;
import java.util.Locale;

public final class ListOrderComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        a.b_2 left = (a.b_2) first;
        a.b_2 right = (a.b_2) second;
        boolean flag = (Boolean) left.b;
        // Only the first boolean that differs decides: true on the left gives -1 and false gives
        // 1. For example, left owned and right not owned sorts left first.
        int result = 1;
        if (flag != (Boolean) right.b) {
            flag = (Boolean) left.b;
        } else {
            AppEntry entry = (AppEntry) left.a;
            AppEntry otherEntry = (AppEntry) right.a;
            if (entry.owned != otherEntry.owned) {
                flag = entry.owned;
            } else {
                if (entry.essential != otherEntry.essential) {
                    flag = entry.essential;
                } else {
                    // Locale.ROOT keeps lowercasing the same under every device locale; equal
                    // names give 0.
                    Locale locale = Locale.ROOT;
                    String name = entry.name.toLowerCase(locale);
                    String otherName = otherEntry.name.toLowerCase(locale);
                    return name.compareTo(otherName);
                }
            }
        }

        // Entries with the flag set sort first
        if (flag) {
            result = -1;
        }

        return result;
    }
}
