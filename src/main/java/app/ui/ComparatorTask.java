/*
 * Two-way callback whose kind picks the job. Kind 0 compares two PrideEvent objects by name with
 * the captured Collator and returns the Integer result. Other kinds build a NamedText from the
 * captured String and the two Booleans.
 */
package app.ui;

import java.text.Collator;

public final class ComparatorTask implements l.p_2 {
    public final int kind;
    public final Object captured;

    public ComparatorTask(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object c(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                PrideEvent prideEvent = (PrideEvent) obj;
                PrideEvent prideEvent2 = (PrideEvent) obj2;
                String str = prideEvent.name;
                String str2 = prideEvent2.name;
                // The order comes from the Collator's rules, not from String.compareTo.
                Integer numValueOf = Integer.valueOf(((Collator) this.captured).compare(str, str2));
                return numValueOf;
            default:
                boolean zBooleanValue = ((Boolean) obj).booleanValue();
                NamedText namedText = new NamedText((String) this.captured, zBooleanValue, ((Boolean) obj2).booleanValue());
                return namedText;
        }
    }
}
