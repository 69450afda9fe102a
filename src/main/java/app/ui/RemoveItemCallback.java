/*
 * Handles the server's reply to removing one message. On status 200 it drops every entry with the
 * matching id from the shared list and redraws the messages; on any other status it shows the
 * server error from the reply body. The holders and flags it carries are passed on to
 * renderMessages as the same objects, so state shared with other callbacks stays connected.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import arrays.BooleanFlag;
import arrays.ObjectHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public final class RemoveItemCallback implements Function2
{
    /**
     * Shared holder whose value is the current message list; this class replaces the value rather
     * than editing the list.
     */
    public final ObjectHolder listRef;
    public final String itemId;
    public final ScrollView scrollView;
    public final LinearLayout layout;
    public final MainActivity context;
    public final ObjectHolder refsRef;
    public final BooleanFlag successRef;
    public final String room;
    public final BooleanFlag flagRef;

    public RemoveItemCallback( final LinearLayout linearLayout, final ScrollView scrollView, final String itemId, final String room, final BooleanFlag successRef, final BooleanFlag flagRef, final ObjectHolder listRef, final ObjectHolder refsRef, final MainActivity context )
    {
        this.listRef = listRef;
        this.itemId = itemId;
        this.scrollView = scrollView;
        this.layout = linearLayout;
        this.context = context;
        this.refsRef = refsRef;
        this.successRef = successRef;
        this.room = room;
        this.flagRef = flagRef;
    }

    @Override
    public final Object invoke( final Object o, final Object o2 )
    {
        final int intValue = (int) o;
        final JSONObject jsonObject = (JSONObject) o2;
        final MainActivity context = this.context;
        if( intValue == 200 )
        {
            // A new list is built rather than removing in place. For ids a, b, c and itemId b, the
            // result holds a and c. Every matching entry is skipped, so duplicates with the same
            // id go too.
            final ArrayList copy = new ArrayList<JSONObject>();
            for( final JSONObject item : (Iterable<JSONObject>) this.listRef.value )
            {
                if( !Objects.equals( item.optString( "id" ), this.itemId ) )
                {
                    copy.add( item );
                }
            }
            // Assigning the new list to the holder makes it visible to renderMessages and to
            // anything else that reads listRef.
            this.listRef.value = copy;
            EventHelper.renderMessages( this.scrollView, this.layout, this.listRef, context, this.refsRef, this.successRef, this.room, this.flagRef );
        }
        else
        {
            EventHelper.showServerError( context, jsonObject );
        }
        return Unit.INSTANCE;
    }
}
