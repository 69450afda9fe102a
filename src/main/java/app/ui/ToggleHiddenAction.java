/*
 * Deferred action for app list entries, chosen by constructor. Kind 0 opens an AppEntry's link
 * with the given flag. Kind 1 adds or removes an AppInfo id in the activity's expandedKeys and
 * then renders the screen again, so the change shows on the next draw.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ToggleHiddenAction implements Function0
{
    public final int kind;
    public final MainActivity context;
    public final Object arg;
    public final boolean flag;

    public ToggleHiddenAction( final MainActivity mainActivity, final AppEntry appEntry, final boolean b )
    {
        this.kind = 0;
        this.context = mainActivity;
        this.arg = appEntry;
        this.flag = b;
    }

    public ToggleHiddenAction( final boolean flag, final MainActivity context, final AppInfo arg )
    {
        this.kind = 1;
        this.flag = flag;
        this.context = context;
        this.arg = arg;
    }

    @Override
    public final Object invoke()
    {
        switch( this.kind )
        {
            case 0:
                EventHelper.openAppLink( this.context, (AppEntry) this.arg, this.flag );
                return Unit.INSTANCE;
            default:
                final AppInfo appInfo = (AppInfo) this.arg;
                final boolean flag = this.flag;
                final MainActivity context = this.context;
                final String id = appInfo.id;
                // A true flag removes the id and false adds it. The full screen render afterwards
                // is what makes the change visible.
                if( flag )
                {
                    context.expandedKeys.remove( id );
                }
                else
                {
                    context.expandedKeys.add( id );
                }
                AppUtils.renderScreen( context, null );
                return Unit.INSTANCE;
        }
    }
}
