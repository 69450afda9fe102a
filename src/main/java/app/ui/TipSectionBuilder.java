/*
 * Builds the tips part of a screen. addTipSections groups CustomerItem entries by type into
 * sections in the fixed order of tipTags. Each section gets a heading and one clickable row per
 * item, showing the tag's icon and the translated item text. formatDate is a separate helper that
 * turns a yyyy-MM-dd string into a localized date for Localizer's locale.
 */
package app.ui;

import android.widget.LinearLayout;

import arrays.HashUtil;
import app.ui.AirportData;
import kotlin.Pair;
import regex.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class TipSectionBuilder
{
    /**
     * This order sets the section order on screen. Item types not listed here are never shown, and
     * each tag needs a heading case in addTipSections.
     */
    public static final List<Pair<String, String>> tipTags = Arrays.asList( new Pair<>( "warnung", "⚠️" ),
            new Pair<>( "do", "✅" ), new Pair<>( "dont", "🚫" ), new Pair<>( "gesetz", "⚖️" ),
            new Pair<>( "fakt", "🤓" ) );

    public static String formatDate( String str )
    {
        try
        {
            // Parsing uses Locale.ROOT so the numeric pattern reads the same everywhere, while the
            // output follows Localizer's locale. Text that fails to parse is returned unchanged.
            final Date parse = new SimpleDateFormat( "yyyy-MM-dd", Locale.ROOT ).parse( str );
            str = DateFormat.getDateInstance( 2, Localizer.INSTANCE.locale ).format( parse );
        }
        catch( final Exception ignored )
        {
        }
        return str;
    }

    public static void addTipSections( final LinearLayout linearLayout, final MainActivity mainActivity, final String title, final List<CustomerItem> list )
    {
        // An empty list adds nothing, not even the title.
        if( list.isEmpty() )
        {
            return;
        }
        if( !StringUtils.isBlank( title ) )
        {
            linearLayout.addView( AppUtils.createTextView( mainActivity, title, 12.0f, mainActivity.getStyles().mutedColor, true ),
                    AppUtils.marginParams( mainActivity, 0, 0, 16, 6, 16, 2, 3 ) );
        }
        // Sections follow tipTags order, not input order. For example, types fakt, do, fakt
        // produce a do section with one row, then a fakt section with two rows in input order.
        for( final Pair<String, String> pair : TipSectionBuilder.tipTags )
        {
            final String tag = pair.getFirst();
            final String icon = pair.getSecond();
            final ArrayList<CustomerItem> matching = new ArrayList<>();
            for( final CustomerItem next : list )
            {
                // The type must match the tag exactly, case included. The input is scanned once
                // per tag, five passes in all.
                if( next.type.equals( tag ) )
                {
                    matching.add( next );
                }
            }
            if( !matching.isEmpty() )
            {
                String s;
                // Each tag has its own heading text. The default leaves the heading empty rather
                // than null.
                switch( tag )
                {
                    case "warnung":
                        s = EventHelper.formatText( "Reisewarnung des Auswärtigen Amts" );
                        break;
                    case "do":
                        s = EventHelper.formatText( "Das kommt gut an" );
                        break;
                    case "dont":
                        s = EventHelper.formatText( "Lieber lassen" );
                        break;
                    case "gesetz":
                        s = EventHelper.formatText( "Gesetze, die überraschen" );
                        break;
                    case "fakt":
                        s = EventHelper.formatText( "Schon gewusst?" );
                        break;
                    default:
                        s = "";
                        break;
                }
                final String sectionTitle = s;
                linearLayout.addView( AppUtils.createTextView( mainActivity, sectionTitle, 13.0f, mainActivity.getStyles().mutedColor, false ),
                        AppUtils.marginParams( mainActivity, 0, 0, 16, 6, 16, 0, 35 ) );
                for( final CustomerItem customerItem : matching )
                {
                    final LinearLayout row = AppUtils.createRow( mainActivity );
                    row.setGravity( 48 );
                    row.setPadding( AppUtils.dpToPx( mainActivity, 16 ), AppUtils.dpToPx( mainActivity, 4 ), AppUtils.dpToPx( mainActivity, 16 ), AppUtils.dpToPx( mainActivity, 4 ) );
                    row.addView( AppUtils.createTextView( mainActivity, icon, 15.0f, mainActivity.getStyles().textColor, false ),
                            AppUtils.marginParams( mainActivity, -2, 0, 0, 0, 10, 0, 46 ) );
                    final LinearLayout rowLayout = row;
                    final MainActivity activity = mainActivity;
                    // The translated text view is added with weight 1.0f beside the fixed-size
                    // icon view.
                    HashUtil.addWeightedView( 0, -2, 1.0f, rowLayout, AppUtils.createTextView( activity, AirportData
                            .translate( activity, customerItem.text ), 14.0f, activity.getStyles().textColor, false ) );
                    row.setClickable( true );
                    // The whole row is the click target, handled by ClickAction with kind 3 for
                    // this item.
                    row.setOnClickListener( new ClickAction( customerItem, activity, 3 ) );
                    linearLayout.addView( row );
                }
            }
        }
    }
}
