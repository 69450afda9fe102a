/*
 * Runs one of three actions from the trip sharing dialog when b() is invoked. It can export the
 * trip as a JSON file plus a readable itinerary through the system share sheet, manage the
 * read-only view link, or manage the joint planning share. Every branch first dismisses the dialog
 * kept in dialogHolder, and the checkbox state is passed on to the export and to link creation.
 * Existing links open a menu handled by LinkMenuListener, missing ones are created through
 * TripSharing.createShareLink, and a thrown exception is rethrown unchanged.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

import uk.brivoto.reiseapps.AppStart;

public final class TripShareAction implements l.a_2 {
    // 0: share as file, 1: view link, otherwise: plan together
    public final int state;
    public final m.m_2 dialogHolder;
    public final Trip trip;
    public final MainActivity activity;
    public final CheckBox checkBox;

    /**
     * This constructor fixes state to 0, the file-export branch.
     */
    public TripShareAction(m.m_2 dialogHolder, MainActivity activity, Trip trip, CheckBox checkBox) {
        this.state = 0;
        this.dialogHolder = dialogHolder;
        this.activity = activity;
        this.trip = trip;
        this.checkBox = checkBox;
    }

    /**
     * Used for the link branches: state 1 handles the view link, and any other value handles the
     * planning share.
     */
    public TripShareAction(m.m_2 objectHolder, Trip trip, MainActivity mainActivity, CheckBox checkBox, int state) {
        this.state = state;
        this.dialogHolder = objectHolder;
        this.trip = trip;
        this.activity = mainActivity;
        this.checkBox = checkBox;
    }

    @Override
    public final Object b() {
        try {
            MainActivity mainActivity = this.activity;
            CheckBox checkBox = this.checkBox;
            Trip trip = this.trip;
            m.m_2 objectHolder = this.dialogHolder;
            switch (this.state) {
                case 0: {
                    ((AlertDialog) objectHolder.b).dismiss();
                    boolean isChecked = checkBox.isChecked();
                    // Wraps the exported trip with a format marker and version 1; the checkbox
                    // state is passed to the export.
                    JSONObject json = new JSONObject().put("laf", "laf-reise").put("v", 1).put("reise", EventHelper.toExportJson(trip, isChecked));
                    File dir = new File(mainActivity.getCacheDir(), "teilen");
                    // mkdirs does nothing when the folder exists, and each export writes the same
                    // reise.json.
                    dir.mkdirs();
                    File jsonFile = new File(dir, "reise.json");
                    try {
                        // toString(1) indents by one space. If serialising or writing fails, a
                        // toast is shown and no share sheet opens.
                        String jsonText = json.toString(1);
                        EventHelper.writeFileAtomically(jsonFile, jsonText);
                    } catch (Exception e) {
                        EventHelper.showToast(mainActivity, EventHelper.formatText("Teilen ist hier nicht möglich"));
                        return a.g_2.c;
                    }
                    // The display name is the trip's city. Otherwise it is the name of the first
                    // country whose code and the trip code satisfy m.g_2.a, and failing that the
                    // trip code itself.
                    String name = trip.city;
                    if (name == null) {
                        Iterator it = mainActivity.getData().countries.iterator();
                        Object found;
                        while (true) {
                            if (!it.hasNext()) {
                                found = null;
                                break;
                            }
                            found = it.next();
                            if (m.g_2.a(((Country) found).code, trip.tripCode)) {
                                break;
                            }
                        }
                        Country country = (Country) found;
                        name = country != null ? country.name : null;
                        if (name == null) {
                            name = trip.tripCode;
                        }
                    }
                    Pattern pattern = Pattern.compile("[^\\p{L}\\p{N}]+");
                    // Each run of characters that are neither letters nor digits becomes one dash.
                    // For example, "São Paulo!" gives "São-Paulo-", which trims to "São-Paulo".
                    String slug = pattern.matcher(name).replaceAll("-");
                    char[] trimChars = {'-'};
                    // strip leading and trailing '-'
                    int end = slug.length() - 1;
                    int start = 0;
                    boolean startFound = false;
                    // The first phase moves start past leading dashes, then the second moves end
                    // back past trailing ones. For "-ab-" the slice is "ab"; a name made only of
                    // dashes leaves start past end and gives an empty slice.
                    while (start <= end) {
                        boolean isTrimChar = b.g_2.v(trimChars, slug.charAt(!startFound ? start : end));
                        if (!startFound) {
                            if (!isTrimChar) {
                                startFound = true;
                                continue;
                            }
                            start++;
                            continue;
                        }
                        if (!isTrimChar) {
                            break;
                        }
                        end--;
                    }
                    // The trimmed slug goes to u.i_2.Q with 40. When u.i_2.F holds for the result,
                    // the file is named Reise instead.
                    String shortName = u.i_2.Q(slug.subSequence(start, end + 1).toString(), 40);
                    String fileName = u.i_2.F(shortName) ? "Reise" : shortName;
                    // The authority is the package name plus .teilen, and the path ends in the
                    // encoded name with .laf.json. The timestamp query makes each share's URI
                    // differ.
                    Uri uri = Uri.parse("content://" + mainActivity.getPackageName() + ".teilen/reise/" + Uri.encode(fileName.concat(".laf.json")) + "?t=" + System.currentTimeMillis());
                    StringBuilder sb = new StringBuilder("\ud83e\uddf3 ");
                    sb.append(AppUtils.joinWithArrows(mainActivity, trip));
                    TripStore tripStore = TripStore.INSTANCE;
                    String summary = TripStore.summary(trip);
                    if (u.i_2.F(summary)) {
                        summary = null;
                    }
                    if (summary != null) {
                        sb.append("\n");
                        sb.append(summary);
                    }
                    String lastDate = "";
                    // A date heading is written whenever an item's start date differs from the
                    // previous one, so consecutive same-day items share one heading. Because
                    // lastDate starts empty, leading undated items get no heading.
                    for (PlanItem planItem : (List<PlanItem>) trip.filteredPlan()) {
                        // With the checkbox cleared, each item is rebuilt with its eleventh
                        // constructor value set to an empty string, which keeps that value out of
                        // the text.
                        if (!isChecked) {
                            planItem = new PlanItem(planItem.id, planItem.kind, planItem.title, planItem.num, planItem.from, planItem.to, planItem.start, planItem.end, planItem.seat, planItem.info, "", planItem.note, planItem.rem, planItem.cs);
                        }
                        if (!planItem.startDate().equals(lastDate)) {
                            lastDate = planItem.startDate();
                            sb.append("\n\n");
                            sb.append(u.i_2.F(lastDate) ? EventHelper.formatText("Ohne Datum") : AppUtils.formatWeekday(lastDate));
                        }
                        sb.append("\n");
                        // Each line holds the category icon, the route, and the dates after a
                        // middle dot when present. Booking details and the note follow on indented
                        // lines.
                        sb.append(AppUtils.categoryIcon(planItem.kind));
                        sb.append(" ");
                        sb.append(AppUtils.describeRoute(planItem));
                        String describeDates = AppUtils.describeDates(planItem);
                        if (u.i_2.F(describeDates)) {
                            describeDates = null;
                        }
                        if (describeDates != null) {
                            sb.append(" \u00b7 ");
                            sb.append(describeDates);
                        }
                        String summarizeBooking = AppUtils.summarizeBooking(planItem);
                        if (u.i_2.F(summarizeBooking)) {
                            summarizeBooking = null;
                        }
                        if (summarizeBooking != null) {
                            sb.append("\n   ");
                            sb.append(summarizeBooking);
                        }
                        if (!u.i_2.F(planItem.note)) {
                            sb.append("\n   ");
                            sb.append(planItem.note);
                        }
                    }
                    String text = sb.toString();
                    // The itinerary goes to m.d_2.d together with a blank-line separator and a
                    // localized note about opening the attached file.
                    String shareText = m.d_2.d(text, "\n\n", EventHelper.formatText("Mit LocalAppFinder geteilt. Die angehängte Datei in der App öffnen, um die Reise zu übernehmen: {0}", "https://trip-planner.example"));
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, so the receiving app may read the
                    // file URI. The clip data carries the same URI so the grant reaches the chosen
                    // target through the chooser.
                    Intent sendIntent = new Intent("android.intent.action.SEND").setType("application/json").putExtra("android.intent.extra.STREAM", uri).putExtra("android.intent.extra.TEXT", shareText).putExtra("android.intent.extra.SUBJECT", AppUtils.joinWithArrows(mainActivity, trip)).addFlags(1);
                    sendIntent.setClipData(ClipData.newRawUri("", uri));
                    // The app's own AppStart activity is excluded, so the app is not offered as a
                    // target for its own export.
                    Intent chooser = Intent.createChooser(sendIntent, EventHelper.formatText("Reise teilen")).addFlags(1).putExtra("android.intent.extra.EXCLUDE_COMPONENTS", new ComponentName[]{new ComponentName(mainActivity, AppStart.class)});
                    try {
                        mainActivity.startActivity(chooser);
                    } catch (Exception e) {
                        EventHelper.showToast(mainActivity, EventHelper.formatText("Teilen ist hier nicht möglich"));
                    }
                    return a.g_2.c;
                }
                case 1: {
                    ((AlertDialog) objectHolder.b).dismiss();
                    ShareInfo shareInfo = trip.viewLink;
                    // Without a view link, one is created in lesen mode; with one, a menu offers
                    // sending or deleting it.
                    if (shareInfo == null) {
                        TripSharing.createShareLink(mainActivity, trip, "lesen", checkBox.isChecked());
                    } else {
                        new AlertDialog.Builder(mainActivity).setTitle(EventHelper.formatText("Ansehen-Link")).setItems(new String[]{EventHelper.formatText("↗ Link senden"), EventHelper.formatText("🗑️ Link löschen")}, new LinkMenuListener(mainActivity, trip, shareInfo)).show();
                    }
                    return a.g_2.c;
                }
                default: {
                    ((AlertDialog) objectHolder.b).dismiss();
                    ShareInfo shareInfo2 = trip.shared;
                    // With no planning share yet, a planen link is created. An owned share offers
                    // send, renew or end, and a joined share offers leaving, with the participant
                    // count shown.
                    if (shareInfo2 == null) {
                        TripSharing.createShareLink(mainActivity, trip, "planen", checkBox.isChecked());
                    } else if (shareInfo2.own) {
                        new AlertDialog.Builder(mainActivity).setTitle(EventHelper.formatText("Gemeinsam planen")).setItems(new String[]{EventHelper.formatText("↗ Einladung senden"), EventHelper.formatText("🔄 Neue Einladung (alter Link gilt nicht mehr)"), EventHelper.formatText("⏹️ Gemeinsames Planen beenden")}, new LinkMenuListener(shareInfo2, mainActivity, trip)).show();
                    } else {
                        m.d_2.f("Abbrechen", new Object[0], new AlertDialog.Builder(mainActivity).setTitle(EventHelper.formatText("Gemeinsam planen")).setMessage(EventHelper.formatText("Du planst diese Reise gemeinsam mit {0} Personen. Wenn du austrittst, behältst du deine Kopie.", Integer.valueOf(shareInfo2.count))).setPositiveButton(EventHelper.formatText("Austreten"), new TripDialogListener(mainActivity, trip, 5)), null);
                    }
                    return a.g_2.c;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException from put are rethrown as they are rather
            // than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
