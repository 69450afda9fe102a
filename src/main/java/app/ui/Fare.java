/*
 * Immutable fare record; count, price and tax are boxed, so a missing value stays null instead of
 * reading as zero.
 */
package app.ui;

public final class Fare {
    public final String code, label;
    public final double lat, lng;
    public final Integer count;
    public final Double price;
    public final Double tax;
    public final String currency;
    public final boolean refundable;

    /**
     * Parameters come in a different order from the fields: cs is stored as code, refundable comes
     * before price, and label is last.
     */
    public Fare(String cs, double lat, double lng, Integer count,
         boolean refundable, Double price, Double tax,
         String currency, String label) {
        this.refundable = refundable;
        this.label = label;
        this.lat = lat;
        this.lng = lng;
        this.count = count;
        this.code = cs;
        this.price = price;
        this.tax = tax;
        this.currency = currency;
    }
}
