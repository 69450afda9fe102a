/*
 * Supplier whose b() returns a.g_2.c for every kind. Kind 0 also reads EventsView.searchQuery
 * first.
 */
package app.ui;

public final class ConstantSupplier implements l.a_2 {

    public final int kind;

    public ConstantSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object b() {
        switch (this.kind) {
            case 0:
                String query = EventsView.searchQuery;
                return a.g_2.c;
            default:
                return a.g_2.c;
        }
    }
}
