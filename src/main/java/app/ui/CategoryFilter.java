/*
 * Immutable list row holding a category id, its Category rule, a list of ranges and two flags, all
 * fixed at construction.
 */
package app.ui;

import java.util.List;

public final class CategoryFilter extends ListRow {

    public final String categoryId;
    public final Category rule;
    public final List ranges;
    public final boolean flagD;
    public final boolean flagE;

    public CategoryFilter(String catId, Category rule, List ranges, boolean flagD, boolean flagE) {
        super();
        this.categoryId = catId;
        this.rule = rule;
        this.ranges = ranges;
        this.flagD = flagD;
        this.flagE = flagE;
    }
}
