/*
 * Sends a report for one message when the dialog button is pressed. It builds a body with raum, id
 * and the reason typed into reasonField, then posts it to melden through runRequest. All captured
 * views, holders and flags go to ReportCallback, which handles the reply.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import arrays.BooleanFlag;
import arrays.ObjectHolder;

import org.json.JSONObject;

public final class ReportDialogListener implements DialogInterface.OnClickListener
{
    public final String room;
    public final String itemId;
    public final EditText reasonField;
    public final JSONObject payload;
    public final ObjectHolder listRef;
    public final MainActivity context;
    public final ScrollView scrollView;
    public final LinearLayout layout;
    public final ObjectHolder itemsRef;
    public final BooleanFlag successRef;
    public final BooleanFlag onDone;

    public ReportDialogListener( String room, String itemId, EditText reasonField, JSONObject payload, ObjectHolder listRef, MainActivity context, ScrollView scrollView, LinearLayout layout, ObjectHolder itemsRef, BooleanFlag successRef, BooleanFlag onDone )
    {
        this.room = room;
        this.itemId = itemId;
        this.reasonField = reasonField;
        this.payload = payload;
        this.listRef = listRef;
        this.context = context;
        this.scrollView = scrollView;
        this.layout = layout;
        this.itemsRef = itemsRef;
        this.successRef = successRef;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int i)
    {
        try
        {
            // The reason text is read at click time, so it is whatever the field holds when the
            // button is pressed. JSONObject.put declares JSONException, which is why the block is
            // wrapped.
            final JSONObject content = new JSONObject()
                    .put( "raum", room )
                    .put( "id", itemId )
                    .put( "grund", reasonField.getText().toString() );
            EventHelper.runRequest( context, onDone, "POST", "melden",
                    content,
                    new ReportCallback( layout, scrollView, itemId, room, successRef, onDone, listRef, itemsRef, payload, context ) );
        }
        catch( final Throwable throwable )
        {
            // Any throwable, checked or not, leaves as the same object, so callers see the
            // original exception type.
            throw sneakyThrow( throwable );
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T
    {
        // The cast to T is unchecked and erased, so no check happens at run time and the given
        // object is thrown unchanged. The RuntimeException return type only lets callers write
        // throw sneakyThrow(...) so the compiler sees the path end.
        throw (T) thrown;
    }
}
