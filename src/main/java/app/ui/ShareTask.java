/*
 * Runs one of three share steps, chosen by the constructor used. Kind 0 renders a list image into
 * the cache and hands the outcome to the main thread. Kind 1 asks the server to create a share for
 * a trip, then posts a new kind-2 ShareTask to mainHandler with the reply and the same flag,
 * category, trip and trip JSON, so the two steps form a chain. Kind 2 records a successful share
 * on the trip, or shows an error. Any throwable escaping a branch is rethrown unchanged.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;

import arrays.BooleanFlag;
import kotlin.Pair;
import regex.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

import org.json.JSONObject;

public final class ShareTask implements Runnable
{
    /**
     * Selects the branch in run; arg1, arg2 and arg3 hold different types per kind, as the casts
     * in each branch show.
     */
    public final int kind;
    public final Object arg1;
    public final MainActivity context;
    public final boolean flag;
    public final String category;
    public final Object arg2;
    public final Object arg3;

    /**
     * Kind 2: arg1 is the server reply pair, arg2 the trip and arg3 the trip JSON that was sent.
     */
    public ShareTask( final Pair pair, final MainActivity mainActivity, final boolean b, final String s, final Trip trip, final JSONObject tripJson )
    {
        this.kind = 2;
        this.arg1 = pair;
        this.context = mainActivity;
        this.flag = b;
        this.category = s;
        this.arg2 = trip;
        this.arg3 = tripJson;
    }

    /**
     * Kind 1: arg1 is the Context used for the request, arg2 the trip JSON and arg3 the trip.
     */
    public ShareTask( final Context context, final String category, final JSONObject arg2, final MainActivity activity, final boolean flag, final Trip arg3)
    {
        this.kind = 1;
        this.arg1 = context;
        this.category = category;
        this.arg2 = arg2;
        this.context = activity;
        this.flag = flag;
        this.arg3 = arg3;
    }

    /**
     * Kind 0: arg1 is the set to render, arg2 is passed to renderMapBitmap, and arg3 goes to the
     * BackgroundTask posted at the end.
     */
    public ShareTask( final MainActivity mainActivity, final Set arg2, final boolean flag, final String category, final String s, final String arg3)
    {
        this.kind = 0;
        this.context = mainActivity;
        this.arg1 = arg2;
        this.flag = flag;
        this.category = category;
        this.arg2 = s;
        this.arg3 = arg3;
    }

    @Override
    public final void run()
    {
        try
        {
            switch( this.kind )
            {
                case 0:
                {
                    // Render the list as an image into the cache, then report the result on the main thread
                    final MainActivity context = this.context;
                    final Set set = (Set) this.arg1;
                    final boolean flag = this.flag;
                    final String category = this.category;
                    Bitmap bitmap;
                    try
                    {
                        // Any failure while rendering, including errors such as running out of
                        // memory, counts as no bitmap instead of ending the task.
                        bitmap = AppUtils.renderMapBitmap( context, set, flag, category, (String) this.arg2 );
                    }
                    catch( final Throwable t )
                    {
                        bitmap = null;
                    }
                    final BooleanFlag booleanFlag = new BooleanFlag();
                    // The flag starts as whether a bitmap exists and is cleared if writing fails,
                    // so the receiver learns whether liste.png was written this time. When no
                    // bitmap was made, an older file may still be present, but the flag is false.
                    booleanFlag.value = (bitmap != null);
                    final File file = new File( context.getCacheDir(), "teilen" );
                    // The result of mkdirs is not checked; an existing directory is fine, and a
                    // missing one shows up as the write failing.
                    file.mkdirs();
                    final File imageFile = new File( file, "liste.png" );
                    if( bitmap != null )
                    {
                        try( final FileOutputStream fileOutputStream = new FileOutputStream( imageFile ) )
                        {
                            // PNG is lossless, so the quality value 100 does not change the
                            // output.
                            bitmap.compress( Bitmap.CompressFormat.PNG, 100, fileOutputStream );
                        }
                        catch( final Exception ex )
                        {
                            booleanFlag.value = false;
                        }
                        // The bitmap is recycled after the write attempt, whether it succeeded or
                        // not, to release its pixel memory at once.
                        bitmap.recycle();
                    }
                    this.context.mainHandler.post( new BackgroundTask( booleanFlag, context, (String) this.arg3, 10 ) );
                    break;
                }
                case 1:
                {
                    // Create the share on the server, then handle the reply on the main thread
                    final Context appContext = (Context) this.arg1;
                    final String category = this.category;
                    final JSONObject tripJson = (JSONObject) this.arg2;
                    Pair<Integer, JSONObject> pair;
                    try
                    {
                        // Sends the category as art and the trip JSON as reise to the neu
                        // endpoint.
                        pair = AccountSync.shareRequest( appContext, "POST", "neu", new JSONObject().put( "art", category ).put( "reise", (Object) tripJson ) );
                    }
                    catch( final Exception ex )
                    {
                        // Any failure becomes status 0 with an empty body. The kind-2 step treats
                        // that like any non-200 reply and shows the generic connection message.
                        pair = new Pair<Integer, JSONObject>( 0, new JSONObject() );
                    }
                    final Pair<Integer, JSONObject> result = pair;
                    // The reply is processed on the main thread by a new kind-2 task. It carries
                    // the trip JSON as arg3 so that JSON can be stored as the share base.
                    this.context.mainHandler.post( new ShareTask( result, this.context, this.flag, this.category, (Trip) this.arg3, tripJson ) );
                    break;
                }
                default:
                {
                    final Pair response = (Pair) this.arg1;
                    final MainActivity activity = this.context;
                    final boolean flag = this.flag;
                    final String category = this.category;
                    final Trip trip = (Trip) this.arg2;
                    final JSONObject tripJson = (JSONObject) this.arg3;
                    final JSONObject body = (JSONObject) response.getSecond();
                    // Success needs both status 200 and a non-blank id; a 200 reply without an id
                    // falls through to the error toast.
                    if( ( (Number) response.getFirst() ).intValue() == 200 )
                    {
                        final String optString = body.optString( "id" );
                        if( !StringUtils.isBlank( optString ) )
                        {
                            String s = body.getString( "id" );
                            // The share is always marked as own, hasRefs takes this task's flag,
                            // and count defaults to 1 when mitglieder is absent.
                            final ShareInfo shareInfo = new ShareInfo( s, body.optInt( "stand" ), body.optString( "link" ), true, flag, body.optInt( "mitglieder", 1 ) );
                            // For planen, the share becomes trip.shared. If the server returned a
                            // reise object, it is merged into the trip with the inverted flag and
                            // saved as the share base. For any other category, the share becomes
                            // trip.viewLink, and the locally sent trip JSON becomes the base.
                            if( category.equals( "planen" ) )
                            {
                                trip.shared = shareInfo;
                                JSONObject jsonEntry;
                                if( ( jsonEntry = body.optJSONObject( "reise" ) ) != null )
                                {
                                    EventHelper.mergeTrip( trip, jsonEntry, !flag );
                                    EventHelper.saveShareBase( activity, s, jsonEntry );
                                }
                            }
                            else
                            {
                                trip.viewLink = shareInfo;
                                final String id = shareInfo.id;
                                // The read-modify-write of teilen-basis.json runs under
                                // EventHelper.lock, so writers holding the same lock do not lose
                                // each other's entries. A missing or unreadable file starts a
                                // fresh object. The entry is keyed by share id and overwrites an
                                // older one.
                                synchronized( EventHelper.lock )
                                {
                                    JSONObject baseJson;
                                    try
                                    {
                                        baseJson = new JSONObject( EventHelper.readFileText(new File( activity.getNoBackupFilesDir(), "teilen-basis.json" ) ) );
                                    }
                                    catch( final Exception ex )
                                    {
                                        baseJson = new JSONObject();
                                    }
                                    baseJson.put( id, (Object) tripJson );
                                    EventHelper.writeFileAtomically(new File( activity.getNoBackupFilesDir(), "teilen-basis.json" ), baseJson.toString() );
                                }
                            }
                            // Trips are saved and the screen redrawn before the system share is
                            // launched with the new link.
                            TripStore.INSTANCE.save( activity );
                            AppUtils.renderScreen( activity, null );
                            TripSharing.shareTrip( activity, trip, category, shareInfo.link );
                            return;
                        }
                    }
                    // The server's fehler text is shown when present; otherwise the generic
                    // no-connection message is shown.
                    String str = body.optString( "fehler" );
                    if( StringUtils.isBlank( str ) )
                    {
                        str = EventHelper.formatText( "Keine Verbindung zum Server." );
                    }
                    EventHelper.showToast( activity, str );
                    break;
                }
            }
        }
        catch( final Throwable throwable )
        {
            throw sneakyThrow( throwable );
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( final Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
