/*
 * Handles a click on a view tied to one Pride entry, and the kind fixed at construction decides
 * what happens. Depending on kind it shows the entry's message dialog, opens its url, or toggles
 * its star. Each listener instance therefore always performs the same action.
 */
package app.ui;

import android.os.Build;
import android.view.View;

public final class ActionClickListener2 implements View.OnClickListener
{
    public final int kind;
    public final MainActivity context;
    public final Pride info;

    public ActionClickListener2( final MainActivity mainActivity, final Pride pride, final int kind )
    {
        this.kind = kind;
        this.context = mainActivity;
        this.info = pride;
    }

    @Override
    public final void onClick( final View view )
    {
        // Kinds 0 and 2 show the dialog, kind 3 toggles the star, and kind 1 or any other value
        // opens info.url.
        switch( this.kind )
        {
            case 0:
                EventHelper.showMessageDialog( this.context, this.info );
                break;
            case 1:
                EventHelper.openLink( this.context, this.info.url );
                break;
            case 2:
                EventHelper.showMessageDialog( this.context, this.info );
                break;
            case 3:
                final Pride info = this.info;
                final MainActivity context = this.context;
                // A true result from toggleStar leads to the starred branch. From API level 33 on,
                // the notification permission is requested only when checkSelfPermission reports
                // it not granted. requestPermissions returns at once, so the toast appears without
                // waiting for the user's answer.
                if( EventHelper.toggleStar( context, info ) )
                {
                    if( Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission( "android.permission.POST_NOTIFICATIONS" ) != 0 && Build.VERSION.SDK_INT >= 33 )
                    {
                        context.requestPermissions( new String[] { "android.permission.POST_NOTIFICATIONS" }, 12 );
                    }
                    EventHelper.showToast( context, EventHelper.formatText( "⭐ Gemerkt – du bekommst am Vortag eine Mitteilung." ) );
                }
                else
                {
                    EventHelper.showToast( context, EventHelper.formatText( "Nicht mehr gemerkt" ) );
                }
                // The screen is rendered again in both branches, so the star change is redrawn
                // whichever way it went.
                AppUtils.renderScreen( context, null );
                break;
            default:
                EventHelper.openLink( this.context, this.info.url );
                break;
        }
    }
}
