/*
 * Maps an integer kind to one settings or account action and runs it when invoke is called, with
 * every branch returning Unit.INSTANCE. Most branches change fields or preferences on the
 * MainActivity and then call AppUtils.renderScreen so the screen is rebuilt from that state.
 * Others open a browser or a document picker, or build and show an AlertDialog. Kind 28 creates a
 * kind 23 action as its completion callback, running it at once when not signed in and otherwise
 * handing it to a SyncTask on the sync executor. Any kind without its own case falls through to
 * the signed-in devices dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import a.Unit;
import l.Function0;
import arrays.Intrinsics;

/** One action of the settings and account screens, chosen by {@link #kind}. */
public final class SettingsAction implements Function0 {
    /**
     * Values 0 to 28 have their own case; any other value, negatives included, opens the devices
     * dialog in the default branch.
     */
    public final int kind;
    public final MainActivity activity;

    public SettingsAction(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // l.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                activity.selectLocation(activity.allCountries, null, false, null);
                return Unit.INSTANCE;
            }
            case 1: {
                MainActivity activity = this.activity;
                // Both message and query are cleared before rendering, so the rebuilt screen shows
                // no leftover location text.
                activity.locationMessage = "";
                activity.locationQuery = "";
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 2: {
                MainActivity activity = this.activity;
                activity.panelOpen = false;
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 3: {
                MainActivity activity = this.activity;
                // Kinds 3 and 4 differ only in the flag they set; both also clear the location
                // message.
                activity.locationGranted = true;
                activity.locationMessage = "";
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 4: {
                MainActivity activity = this.activity;
                activity.locationGranted = false;
                activity.locationMessage = "";
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 5: {
                MainActivity activity = this.activity;
                activity.lastNote = "";
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 6: {
                MainActivity activity = this.activity;
                // Reads the current flag through AppUtils.isPlacesOpenOnly and stores its
                // negation; apply() updates the in-memory preferences at once, so the renderScreen
                // call right after already sees the new value.
                activity.getPrefs().edit().putBoolean("placesOpenOnly", !AppUtils.isPlacesOpenOnly(activity)).apply();
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 7: {
                MainActivity activity = this.activity;
                // Leaving the list also resets the search text and collapses every expanded row,
                // so coming back starts from a clean list.
                activity.inList = false;
                activity.searchQuery = "";
                activity.expandedKeys.clear();
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 8: {
                MainActivity activity = this.activity;
                activity.expandedKeys.clear();
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 9: {
                MainActivity activity = this.activity;
                // Same toggle pattern as kind 6: if onlyMissing is currently true, false is
                // stored, and the reverse.
                boolean onlyMissing = !AppListViews.isOnlyMissing(activity);
                activity.getPrefs().edit().putBoolean("onlyMissing", onlyMissing).apply();
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 10: {
                MainTab mainTab = MainTab.HOME;
                MainActivity activity = this.activity;
                // Both the tab and placeOpen are set before one render, so the screen switches to
                // HOME with the place view already open.
                activity.tab = mainTab;
                activity.placeOpen = true;
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 11: {
                MainActivity activity = this.activity;
                try {
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the VIEW intent; that case becomes a toast instead of a crash.
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://portal.example/web/#/konto")));
                } catch (ActivityNotFoundException unused) {
                    EventHelper.showToast(activity, EventHelper.formatText("Kein Browser gefunden"));
                }
                return Unit.INSTANCE;
            }
            case 12: {
                MainActivity activity = this.activity;
                // Only the confirm button is wired here, to DialogActions kind 7; the builder is
                // then passed on together with the cancel label.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(EventHelper.formatText("Abmelden")).setMessage(EventHelper.formatText("Deine Angaben bleiben auf diesem Handy, werden aber nicht mehr abgeglichen.")).setPositiveButton(EventHelper.formatText("Abmelden"), new DialogActions(7, activity));
                m.d_2.f("Abbrechen", new Object[0], builder, null);
                return Unit.INSTANCE;
            }
            case 13:
                EventHelper.openUrl(this.activity);
                return Unit.INSTANCE;
            case 14: {
                String message = EventHelper.formatText("Suche nach Update \u2026");
                MainActivity activity = this.activity;
                EventHelper.showToast(activity, message);
                // The toast is shown first so the user gets feedback before the check runs.
                UpdateChecker.startCheck(activity, false);
                return Unit.INSTANCE;
            }
            case 15: {
                MainActivity activity = this.activity;
                // Confirming goes through DialogActions kind 6; as with logout, the builder is
                // handed on with the cancel label.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(EventHelper.formatText("\u2615 Unterst\u00fctzen")).setMessage(EventHelper.formatText("LocalAppFinder ist kostenlos und ohne Werbung. Wenn dir die App gef\u00e4llt, kannst du die Entwicklung freiwillig mit einem Betrag deiner Wahl unterst\u00fctzen. Du bekommst daf\u00fcr nichts extra, alle Funktionen bleiben f\u00fcr alle frei. Die Zahlung l\u00e4uft \u00fcber Ko-fi. Das ist keine steuerlich absetzbare Spende.")).setPositiveButton(EventHelper.formatText("Zu Ko-fi"), new DialogActions(6, activity));
                m.d_2.f("Abbrechen", new Object[0], builder, null);
                return Unit.INSTANCE;
            }
            case 16: {
                MainActivity activity = this.activity;
                // The names list is built in the same order as ids, so a position chosen in the
                // list maps to the same index in ids, which ChoiceClickListener kind 4 receives.
                final String[] ids = {"play", "aurora", "huawei"};
                AlertDialog.Builder title = new AlertDialog.Builder(activity).setTitle(EventHelper.formatText("Apps \u00f6ffnen in"));
                ArrayList names = new ArrayList(ids.length);
                // The bound 3 equals the number of ids; the two have to stay in step.
                for (int i = 0; i < 3; i++) {
                    names.add(AppUtils.storeDisplayName(ids[i]));
                }
                // String[] can be passed where CharSequence[] is expected because Java arrays are
                // covariant, so the cast holds at run time.
                Object[] array = names.toArray(new String[0]);
                AlertDialog.Builder singleChoiceItems = title.setSingleChoiceItems((CharSequence[]) array, b.g_2.w(ids, AppUtils.getStoreId(activity)), new ChoiceClickListener(4, ids, activity));
                m.d_2.f("Abbrechen", new Object[0], singleChoiceItems, null);
                return Unit.INSTANCE;
            }
            case 17: {
                MainActivity activity = this.activity;
                ColorSwatch current = AppIcons.currentIcon(activity);
                LinearLayout content = AppUtils.createVerticalLayout(activity);
                content.setPadding(AppUtils.dpToPx(activity, 14), AppUtils.dpToPx(activity, 6), AppUtils.dpToPx(activity, 14), AppUtils.dpToPx(activity, 4));
                content.addView(AppUtils.createTextView(activity, EventHelper.formatText("Farbe des Globus-Gitters"), 13.0f, activity.getStyles().mutedColor, false), AppUtils.marginParams(activity, 0, 0, 11, 0, 0, 10, 27));
                // Created before the dialog exists and passed to every cell listener; its b field
                // is set only after show() returns, which is before any cell can be tapped.
                final m.m_2 dialogHolder = new m.m_2();
                // Four icons per row
                for (List chunk : (List<List>) b.i_2.D(AppIcons.icons, 4)) {
                    ViewGroup row = AppUtils.createRow(activity);
                    for (ColorSwatch colorSwatch : (List<ColorSwatch>) chunk) {
                        LinearLayout cell = AppUtils.createVerticalLayout(activity);
                        cell.setGravity(1);
                        cell.setPadding(AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 6), AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 6));
                        // Swatches are matched by key, so the highlight and accent label follow
                        // the current icon even when a different ColorSwatch instance is passed.
                        boolean selected = colorSwatch.key.equals(current.key);
                        cell.setBackground(selected ? AppUtils.roundedBackground(activity, activity.getStyles().selectedColor, 16.0f, activity.getStyles().accentColor) : null);
                        ImageView imageView = new ImageView(activity);
                        imageView.setImageResource(colorSwatch.iconRes);
                        imageView.setOutlineProvider(new RoundedOutlineProvider());
                        imageView.setClipToOutline(true);
                        imageView.setContentDescription(EventHelper.formatText(colorSwatch.label, new Object[0]));
                        cell.addView(imageView, new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 52), AppUtils.dpToPx(activity, 52)));
                        TextView label = AppUtils.createTextView(activity, EventHelper.formatText(colorSwatch.label), 11.0f, selected ? activity.getStyles().accentColor : activity.getStyles().textColor, selected);
                        label.setGravity(17);
                        label.setMaxLines(1);
                        cell.addView(label, AppUtils.marginParams(activity, 0, 0, 0, 4, 0, 0, 55));
                        cell.setClickable(true);
                        // Each cell's listener gets its own swatch plus the shared holder, from
                        // which it can reach the shown dialog.
                        cell.setOnClickListener(new ActionClickListener3(activity, colorSwatch, dialogHolder, 0));
                        // Width 0 with weight 1 makes every cell in a row share the width equally.
                        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    }
                    // Fill a short last row so the cells keep their width
                    for (int size = chunk.size(); size < 4; size++) {
                        // For a chunk of two icons the loop runs for size 2 and 3, adding two
                        // empty spacer views with the same weight as real cells.
                        row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1.0f));
                    }
                    content.addView(row, AppUtils.marginParams(activity, 0, 0, 0, 0, 0, 4, 31));
                }
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(content);
                // The built dialog is stored in the holder so the cell listeners created above can
                // reach it.
                dialogHolder.b = new AlertDialog.Builder(activity).setTitle(EventHelper.formatText("App-Symbol")).setView(scrollView).setNegativeButton(EventHelper.formatText("Schlie\u00dfen"), null).show();
                return Unit.INSTANCE;
            }
            case 18:
                EventHelper.requestLocationPermission(this.activity);
                return Unit.INSTANCE;
            case 19:
                AppUtils.resetScreen(this.activity);
                return Unit.INSTANCE;
            case 20: {
                // Same browser pattern as kind 11, with the same toast when nothing can open the
                // link.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://portal.example"));
                try {
                    this.activity.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    EventHelper.showToast(this.activity, EventHelper.formatText("Kein Browser gefunden"));
                }
                return Unit.INSTANCE;
            }
            case 21: {
                MainActivity activity = this.activity;
                Localizer localizer = Localizer.INSTANCE;
                // Chooses the German page only when Localizer.language is exactly "de"; every
                // other language gets the English page.
                String url = Intrinsics.areEqual(Localizer.language, "de") ? "https://journeyhelp.example" : "https://journeyhelp.example/en.html";
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (ActivityNotFoundException unused) {
                    EventHelper.showToast(activity, EventHelper.formatText("Kein Browser gefunden"));
                }
                return Unit.INSTANCE;
            }
            case 22: {
                MainActivity activity = this.activity;
                // Inverts showSplash and renders, so calling this twice restores the previous
                // state.
                activity.showSplash = !activity.showSplash;
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 23: {
                AccountSync accountSync = AccountSync.INSTANCE;
                MainActivity activity = this.activity;
                // Serves as the completion callback of kind 28; the error text from AccountSync is
                // replaced by the success text when the u.i_2.F test holds, then shown, and the
                // screen is rendered again.
                String errorMessage = AccountSync.getErrorMessage(activity);
                if (u.i_2.F(errorMessage)) {
                    errorMessage = EventHelper.formatText("Abgeglichen");
                }
                EventHelper.showToast(activity, errorMessage);
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 24: {
                MainActivity activity = this.activity;
                // All three keys are removed in one edit; the toast tells the user that the
                // current country will be remembered on the next pass.
                activity.getPrefs().edit().remove("arrHome").remove("arrLastCountry").remove("arrLastCity").apply();
                EventHelper.showToast(activity, EventHelper.formatText("Beim n\u00e4chsten Durchlauf wird das aktuelle Land als Ausgangsland gemerkt."));
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 25: {
                // Locale.ROOT keeps the yyyy-MM-dd part of the file name in plain digits whatever
                // the device locale is.
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("application/json");
                intent.putExtra("android.intent.extra.TITLE", "localappfinder-backup-" + date + ".json");
                // Request code 10 marks the export; the import below uses 11, so the activity's
                // result handling has to tell the two apart by this code.
                this.activity.startActivityForResult(intent, 10);
                return Unit.INSTANCE;
            }
            case 26: {
                MainActivity activity = this.activity;
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                // The broad type lets the picker accept anything, while the extra list names the
                // types to offer, including plain text and octet-stream for backups saved under
                // other types.
                intent.setType("*/*");
                intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/json", "text/plain", "application/octet-stream"});
                activity.startActivityForResult(intent, 11);
                return Unit.INSTANCE;
            }
            case 27: {
                MainActivity activity = this.activity;
                activity.filterOpen = true;
                AppUtils.renderScreen(activity, null);
                return Unit.INSTANCE;
            }
            case 28: {
                String message = EventHelper.formatText("Abgleich \u2026");
                MainActivity activity = this.activity;
                EventHelper.showToast(activity, message);
                // The completion callback is built up front so both the signed-out path and the
                // sync path end the same way.
                SettingsAction onSynced = new SettingsAction(activity, 23);
                if (!AccountSync.isSignedIn(activity)) {
                    // When not signed in, no sync is started and the callback runs at once on the
                    // current thread.
                    onSynced.invoke();
                } else {
                    // The sync runs on the background sync executor, and the callback is handed to
                    // SyncTask along with the activity.
                    BackgroundExecutors.syncExecutor.execute(new SyncTask(activity, true, onSynced));
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = this.activity;
                LinearLayout content = AppUtils.createVerticalLayout(activity);
                content.setPadding(AppUtils.dpToPx(activity, 20), AppUtils.dpToPx(activity, 8), AppUtils.dpToPx(activity, 20), AppUtils.dpToPx(activity, 8));
                content.addView(AppUtils.createTextView(activity, EventHelper.formatText("Hier siehst du, wo dein Konto angemeldet ist. Fremde oder alte Ger\u00e4te kannst du abmelden."), 13.0f, activity.getStyles().mutedColor, false), AppUtils.marginParams(activity, 0, 0, 0, 0, 0, 8, 31));
                LinearLayout rows = AppUtils.createVerticalLayout(activity);
                content.addView(rows);
                ScrollView scrollView = new ScrollView(activity);
                scrollView.addView(content);
                // The dialog is shown before any data arrives, with the rows container still
                // empty, so the loading row and later results fill it in place.
                final AlertDialog sheet = new AlertDialog.Builder(activity).setTitle("\ud83d\udcbb ".concat(EventHelper.formatText("Angemeldete Ger\u00e4te"))).setView(scrollView).setPositiveButton(EventHelper.formatText("Schlie\u00dfen"), null).show();
                final m.m_2 callbackHolder = new m.m_2();
                // The callback is given its own holder, so it can reach itself through the
                // holder's b field.
                callbackHolder.b = new DeviceListCallback(sheet, rows, callbackHolder, activity);
                // A loading row is placed in the container before the background request starts.
                EventHelper.showInfoRow(rows, EventHelper.formatText("Lade \u2026"), activity);
                // The fetch runs on the network executor with the dialog, rows, callback holder
                // and activity, keeping network work off the main thread.
                BackgroundExecutors.networkExecutor.execute(new BackgroundTask2(sheet, rows, callbackHolder, activity));
                return Unit.INSTANCE;
            }
        }
    }
}
