/*
 * Reacts to a dialog button for one key. Kind 0 deletes that key's entry from AppStore and saves
 * the store. Any other kind records the key in the hiddenConts string set. Both then render the
 * screen again.
 */
package app.ui;

import android.content.DialogInterface;

public final class ConfirmClickListener2 implements DialogInterface.OnClickListener
{
    public final int kind;
    public final MainActivity context;
    public final String key;

    public ConfirmClickListener2( final MainActivity mainActivity, final String str, final int kind )
    {
        this.kind = kind;
        this.context = mainActivity;
        this.key = str;
    }

    @Override
    public final void onClick( final DialogInterface dialogInterface, final int n )
    {
        switch( this.kind )
        {
            case 0:
                final MainActivity mainActivity = this.context;
                final String key = this.key;
                final AppStore instance = AppStore.INSTANCE;
                // Removal and save both happen under the AppStore instance lock, so other code
                // synchronized on it never sees the entry gone but not yet saved. The redraw runs
                // only after the lock is released.
                synchronized( instance )
                {
                    AppStore.entries.remove( key );
                    instance.save( mainActivity );
                }
                AppUtils.renderScreen( mainActivity, null );
                break;
            default:
                this.context.updateStringSet( "hiddenConts", this.key, true );
                AppUtils.renderScreen( this.context, null );
                break;
        }
    }
}
