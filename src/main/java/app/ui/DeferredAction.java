/*
 * Packs a deferred UI action into a no-argument Kotlin function. The constructor stores kind and
 * two untyped arguments, and invoke casts them according to kind. The actions are: show a
 * subscribe dialog, replace an AppStore entry, run a callback and redraw places, show a letter
 * icon, open an edit/delete menu for a PackItem, append template items to a Trip, or store the
 * teilenBeitreten preference. Each branch returns Unit.INSTANCE so the object fits Function0.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import icons.IconHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

public final class DeferredAction implements Function0
{
    public final int kind;
    public final Object arg1;
    public final MainActivity context;
    public final Object arg2;

    /**
     * This constructor sets the same four fields as the other two; only the parameter order
     * differs.
     */
    public DeferredAction( Object arg1, MainActivity context, Object arg2, int kind )
    {
        this.kind = kind;
        this.arg1 = arg1;
        this.context = context;
        this.arg2 = arg2;
    }

    public DeferredAction( MainActivity context, Object arg1, Object arg2, int kind )
    {
        this.kind = kind;
        this.context = context;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * When the second argument's static type is String, Java's most-specific-overload rule picks
     * this constructor over the one above, and the String lands in arg2 rather than arg1. Callers
     * must match the slots that the kind's branch casts.
     */
    public DeferredAction( MainActivity context, String arg2, Object arg1, int kind )
    {
        this.kind = kind;
        this.context = context;
        this.arg2 = arg2;
        this.arg1 = arg1;
    }

    @Override
    public final Object invoke()
    {
        switch( kind )
        {
            case 0:
                EventHelper.showSubscribeDialog( context, (Country) arg1, (String) arg2 );
                return Unit.INSTANCE;
            case 1:
                AppStore.INSTANCE.replaceEntry( context, (String) arg2, (AppEntry) arg1 );
                AppUtils.renderScreen( context, null );
                return Unit.INSTANCE;
            // The supplied callback is invoked first, so the places list in the layout held in
            // arg2 is rebuilt only after it has run.
            case 2:
                ( (Function0) arg1 ).invoke();
                EventHelper.renderPlaces( context, (LinearLayout) arg2 );
                return Unit.INSTANCE;
            case 3:
                AppListViews.showLetterIcon( (IconHolder) arg1, context, (AppEntry) arg2 );
                return Unit.INSTANCE;
            case 4:
                PackItem item = (PackItem) arg1;
                Trip dest = (Trip) arg2;
                MainActivity maChecklist = context;
                // The menu lists its two entries in that order, and ActionClickListener with kind
                // 4 receives the chosen index together with the item and its trip.
                new AlertDialog.Builder( maChecklist )
                        .setTitle( item.text )
                        .setItems( new String[] { EventHelper.formatText( "✏️ Ändern" ), EventHelper.formatText( "🗑️ Löschen" ) }, new ActionClickListener( maChecklist, (PackItem) item, dest, 4 ) )
                        .show();
                return Unit.INSTANCE;
            case 5:
                ArrayList<String> templateTexts = (ArrayList<String>) arg1;
                Trip trip = (Trip) arg2;
                // Each template text becomes a new PackItem created with false and appended in
                // list order. An empty list adds nothing but still marks the trip updated and
                // redraws the screen.
                for( String t : templateTexts )
                {
                    PackItem newItem = new PackItem( t, false );
                    trip.items.add( newItem );
                }
                TripStore.INSTANCE.markUpdated( context, trip );
                AppUtils.renderScreen( context, null );
                return Unit.INSTANCE;
            default:
                // Stores arg2 and arg1 joined by a dot: arg2 "ab" and arg1 "cd" give "ab.cd".
                // apply writes the value asynchronously without waiting for disk.
                context.getPrefs().edit().putString( "teilenBeitreten", ( (String) arg2 ) + "." + ( (String) arg1 ) ).apply();
                return Unit.INSTANCE;
        }
    }
}
