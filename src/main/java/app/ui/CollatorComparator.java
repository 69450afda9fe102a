/*
 * A two-argument function whose behavior is fixed by kind. Kind 0 orders two Pride entries by name
 * using the Collator held in arg. Any other kind builds a TextLabel from arg, treated as a String,
 * and the two arguments cast to boolean.
 */
package app.ui;

import java.text.Collator;

import kotlin.jvm.functions.Function2;

public final class CollatorComparator implements Function2
{
    public final int kind;
    public final Object arg;

    @Override
    public final Object invoke( final Object o, final Object o2 )
    {
        switch( this.kind )
        {
            case 0:
                // The Collator's negative, zero or positive int is returned boxed, so callers must
                // cast it back to a number.
                return ( (Collator) this.arg ).compare( ( (Pride) o ).name, ( (Pride) o2 ).name );
            default:
                return new TextLabel( (String) this.arg, (boolean) o, (boolean) o2 );
        }
    }

    public CollatorComparator( final int kind, final Object arg )
    {
        this.kind = kind;
        this.arg = arg;
    }
}
