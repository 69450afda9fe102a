/*
 * Runs one of eleven trip actions when invoked as a no-argument callback, chosen by the integer
 * given to the constructor. Values 0 to 9 each open a dialog or picker, toggle archiving, toggle
 * app visibility or start an HTML export. Any other value builds the sharing dialog. Each branch
 * reads only the activity and trip captured at construction. Most branches pass further work to
 * AppUtils, TripExport or listener objects that receive the same pair.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import arrays.DialogOutline;
import arrays.Intrinsics;
import arrays.ObjectRef;
import collections.CollectionsKt;
import functions.Function0;
import lang.Unit;

public final class DialogAction implements Function0 {
    /**
     * Branch selector read by invoke. Values 0 to 9 map to explicit cases, and every other value
     * falls through to the sharing dialog.
     */
    public final int $r8$classId;
    public final Trip f$1;
    public final MainActivity f$0;

    public DialogAction(MainActivity mainActivity, Trip trip, int i) {
        this.$r8$classId = i;
        this.f$0 = mainActivity;
        this.f$1 = trip;
    }

    /**
     * Sets the same fields as the other constructor, with trip and activity in reverse parameter
     * order.
     */
    public DialogAction(Trip trip, MainActivity mainActivity, int i) {
        this.$r8$classId = i;
        this.f$1 = trip;
        this.f$0 = mainActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.$r8$classId) {
            case 0: {
                // The same kind list builds the labels below and is handed to TripChoiceListener,
                // so item i in the dialog is built from kind i.
                Iterable kinds = TripItem.KINDS;
                MainActivity mainActivity = this.f$0;
                AlertDialog.Builder title = new AlertDialog.Builder(mainActivity).setTitle(EventHelper.formatText("Was möchtest du eintragen?"));
                // The result only sets the initial capacity of the label list; it does not limit
                // how many labels are added.
                int size = CollectionsKt.collectionSizeOrDefault(kinds, 10);
                ArrayList labels = new ArrayList<>(size);
                for (String k : (Iterable<String>) kinds) {
                    labels.add(AppUtils.categoryIcon(k) + "  " + AppUtils.categoryLabel(k));
                }
                CharSequence[] items = (CharSequence[]) labels.toArray(new String[0]);
                Trip trip = this.f$1;
                AlertDialog.Builder withItems = title.setItems(items, new TripChoiceListener(mainActivity, trip, kinds, 2));
                DialogOutline.showWithButton("Abbrechen", new Object[0], withItems, null);
                return Unit.INSTANCE;
            }
            case 1: {
                Trip trip2 = this.f$1;
                MainActivity mainActivity2 = this.f$0;
                AppUtils.showStationPicker(mainActivity2, EventHelper.formatText("Nächste Station"), new PickCallback((Object) trip2, mainActivity2, (Object) null, 2));
                return Unit.INSTANCE;
            }
            case 2:
                AppUtils.showTripOptions(this.f$0, this.f$1);
                return Unit.INSTANCE;
            case 3:
                AppUtils.showTripAddedDialog(this.f$0, this.f$1, false);
                return Unit.INSTANCE;
            case 4:
                AppUtils.setTripArchived(this.f$0, this.f$1, false);
                return Unit.INSTANCE;
            case 5:
                AppUtils.setTripArchived(this.f$0, this.f$1, true);
                return Unit.INSTANCE;
            case 6: {
                // Cases 6 and 7 differ only in the value written to allApps. The trip is then
                // marked updated in TripStore and the screen is redrawn so the change shows at
                // once.
                this.f$1.allApps = false;
                TripStore tripStore = TripStore.INSTANCE;
                MainActivity mainActivity3 = this.f$0;
                tripStore.markUpdated(mainActivity3, this.f$1);
                AppUtils.renderScreen(mainActivity3, null);
                return Unit.INSTANCE;
            }
            case 7: {
                this.f$1.allApps = true;
                TripStore tripStore2 = TripStore.INSTANCE;
                MainActivity mainActivity4 = this.f$0;
                tripStore2.markUpdated(mainActivity4, this.f$1);
                AppUtils.renderScreen(mainActivity4, null);
                return Unit.INSTANCE;
            }
            case 8: {
                MainActivity activity = this.f$0;
                Trip this_downloadTrip = this.f$1;
                // Linear search for the first country whose code equals the trip's tripCode. When
                // none matches, obj stays null and the branch returns without exporting.
                Iterator it = activity.getData().countries.iterator();
                Object obj;
                while (true) {
                    if (!it.hasNext()) {
                        obj = null;
                        break;
                    }
                    Object next = it.next();
                    if (Intrinsics.areEqual(((Country) next).code, this_downloadTrip.tripCode)) {
                        obj = next;
                        break;
                    }
                }
                Country country = (Country) obj;
                if (country != null) {
                    // The trip id goes into a static field before the document picker launches, so
                    // it is already set when a result for request code 14 arrives.
                    TripExport.shareKey = this_downloadTrip.tripId;
                    String name = this_downloadTrip.city;
                    // The city name is preferred; the country name is the fallback when the trip
                    // has no city.
                    if (name == null) {
                        name = country.name;
                    }
                    // Every run of characters that are neither letters nor digits becomes one
                    // hyphen. For example, "New York, NY" becomes "New-York-NY".
                    Pattern compile = Pattern.compile("[^\\p{L}\\p{N}]+");
                    String replaceAll = compile.matcher(name).replaceAll("-");
                    // The suggested file name is the prefix, a hyphen, the cleaned name and
                    // ".html". The OPENABLE category asks for a document that can be opened as a
                    // stream.
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("text/html").putExtra("android.intent.extra.TITLE", EventHelper.formatText("Reisepaket") + "-" + replaceAll + ".html");
                    try {
                        activity.startActivityForResult(intent, 14);
                    } catch (Exception e) {
                        EventHelper.showToast(activity, EventHelper.formatText("Speichern ist hier nicht möglich"));
                    }
                }
                return Unit.INSTANCE;
            }
            case 9: {
                String prompt = EventHelper.formatText("Was willst du mitnehmen oder erledigen?");
                Trip trip = this.f$1;
                MainActivity mainActivity = this.f$0;
                // The edit dialog starts with empty text, and TripCallback with selector 5
                // receives what the user enters.
                TripExport.showEditDialog(mainActivity, prompt, "", new TripCallback(5, trip, mainActivity));
                return Unit.INSTANCE;
            }
            default: {
                MainActivity mainActivity5 = this.f$0;
                Trip trip3 = this.f$1;
                LinearLayout v = AppUtils.createVerticalLayout(mainActivity5);
                v.setPadding(AppUtils.dpToPx(mainActivity5, 20), AppUtils.dpToPx(mainActivity5, 8), AppUtils.dpToPx(mainActivity5, 20), 0);
                CheckBox codeBox = new CheckBox(mainActivity5);
                codeBox.setText(EventHelper.formatText("Buchungscodes mitschicken"));
                codeBox.setTextColor(mainActivity5.getStyles().primaryText);
                // Booking codes start unticked. This single CheckBox instance is passed to all
                // three row listeners.
                codeBox.setChecked(false);
                // Starts empty because the three row listeners are created before the dialog
                // exists. It is filled in after create, so the listeners can reach the dialog only
                // when clicked later.
                ObjectRef dHolder = new ObjectRef();
                v.addView(TripSharing.createTripRow(mainActivity5, "💬", EventHelper.formatText("Als Nachricht mit Datei"), EventHelper.formatText("Lesbarer Text für alle, dazu eine Datei, die man in LocalAppFinder als eigene Reise übernehmen kann. Ohne Konto."), new ShareOptionListener(dHolder, mainActivity5, trip3, codeBox)));
                // This row's title depends on whether viewLink is set, and the next row's on
                // whether shared is set, so an existing link or shared plan is labelled as active.
                v.addView(TripSharing.createTripRow(mainActivity5, "🔗", trip3.viewLink != null ? EventHelper.formatText("Ansehen-Link (aktiv)") : EventHelper.formatText("Link zum Ansehen"), EventHelper.formatText("Wer den Link hat, sieht die Reise im Browser. Deine Änderungen kommen automatisch mit. Endet 30 Tage nach der Reise, löschen geht jederzeit. Braucht ein Konto."), new ShareOptionListener(dHolder, trip3, mainActivity5, codeBox, 1)));
                v.addView(TripSharing.createTripRow(mainActivity5, "👥", trip3.shared != null ? EventHelper.formatText("Gemeinsam planen (aktiv)") : EventHelper.formatText("Gemeinsam planen"), EventHelper.formatText("Mitreisende mit Konto planen mit: Flüge, Unterkünfte und Packliste gleichen sich bei allen ab. Deine App-Häkchen und Erinnerungen bleiben privat."), new ShareOptionListener(dHolder, trip3, mainActivity5, codeBox, 2)));
                v.addView(codeBox, AppUtils.marginParams(mainActivity5, 0, 0, 0, 6, 0, 0, 55));
                v.addView(AppUtils.createTextView(mainActivity5, EventHelper.formatText("Buchungscodes reichen oft schon, um eine Buchung zu ändern. Schick sie nur an Personen, denen du vertraust."), 12.0f, mainActivity5.getStyles().secondaryText, false), AppUtils.marginParams(mainActivity5, 0, 0, 4, 0, 0, 8, 27));
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity5).setTitle(EventHelper.formatText("Reise teilen"));
                // Wrapping the rows in a ScrollView lets the dialog content scroll when it is
                // taller than the screen.
                ScrollView scrollView = new ScrollView(mainActivity5);
                scrollView.addView(v);
                Dialog dialog = builder.setView(scrollView).setNegativeButton(EventHelper.formatText("Schließen"), null).create();
                // Must happen after create, which produces the Dialog, and before show, so the
                // listeners holding dHolder see it once the dialog is on screen.
                dHolder.element = dialog;
                dialog.show();
                return Unit.INSTANCE;
            }
        }
    }
}
