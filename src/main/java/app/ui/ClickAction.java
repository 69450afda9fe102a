/*
 * Maps an integer kind to one main-screen action, which runs when invoke is called, and always
 * returns Unit.INSTANCE. Most kinds change a field or a preference on the shared HostActivity and
 * then call TripLayouts.renderScreen, so the screen is rebuilt from that state. The other kinds
 * open a browser, a document picker or an AlertDialog, or start background work. Kind 28 builds
 * another ClickAction with kind 23 and either runs it directly or hands it to a ConnectTask, so
 * the sync step lives in one place. Any kind outside 0 to 28 falls through to the device-list
 * dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import a.Unit;
import b.ArraysKt;
import b.CollectionsKt;
import l.Function0;
import m.Intrinsics;
import m.Ref;
import u.StringsKt;

/** Aktionen des Hauptbildschirms, über {@code kind} ausgewählt. */
public final class ClickAction implements Function0 {
    /**
     * Chooses the branch taken in invoke; it is fixed at construction, so one instance always
     * performs the same action.
     */
    public final int kind;
    public final HostActivity screen;
    public ClickAction(HostActivity screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final Object invoke() {
        // Every branch returns on its own, so there is never fall-through between cases.
        switch (kind) {
            case 0:
                screen.runQuery(screen.pendingQuery, null, false, null);
                return Unit.INSTANCE;
            case 1:
                // Both the city filter and the query text are cleared before rendering, so the
                // rebuilt screen shows the unfiltered state.
                screen.cityFilter = "";
                screen.queryText = "";
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 2:
                screen.opened = false;
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 3:
                // Entering and leaving search (kinds 3 and 4) both reset cityFilter, so a filter
                // never carries over between the two modes.
                screen.searchActive = true;
                screen.cityFilter = "";
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 4:
                screen.searchActive = false;
                screen.cityFilter = "";
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 5:
                screen.recommendationsSearch = "";
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 6: {
                // The stored value is the negation of what TripLayouts.isOpenOnlyEnabled reports,
                // so each call flips the flag; apply updates the in-memory preferences at once, so
                // the render that follows already sees the new value.
                screen.prefs().edit().putBoolean("placesOpenOnly", !TripLayouts.isOpenOnlyEnabled(screen)).apply();
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            }
            case 7:
                // Leaving selection mode also clears the name and the selected set, whereas kind 8
                // empties the set but stays in selection mode.
                screen.selectionMode = false;
                screen.selectedName = "";
                screen.selected.clear();
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 8:
                screen.selected.clear();
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 9: {
                // Same toggle pattern as kind 6, with ButtonFactory.isOnlyMissing supplying the
                // current value of onlyMissing.
                boolean v = !ButtonFactory.isOnlyMissing(screen);
                screen.prefs().edit().putBoolean("onlyMissing", v).apply();
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            }
            case 10:
                screen.tab = Tab.HOME;
                screen.tabChanged = true;
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 11:
                try {
                    // startActivity throws ActivityNotFoundException when no app handles the view
                    // intent; the catch turns that into a toast instead of letting it propagate.
                    screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example/app/#/konto")));
                } catch (ActivityNotFoundException e) {
                    EventUtils.showToast(screen, EventUtils.translate("Kein Browser gefunden"));
                }
                return Unit.INSTANCE;
            case 12:
                HostActivity activity12 = this.screen;
                // Only the positive button carries a listener, a ViewExtensions with kind 7; the
                // negative button passes null, which just dismisses the dialog.
                new AlertDialog.Builder(activity12).setTitle(EventUtils.translate("Abmelden")).setMessage(EventUtils.translate("Deine Angaben bleiben auf diesem Handy, werden aber nicht mehr abgeglichen.")).setPositiveButton(EventUtils.translate("Abmelden"), new ViewExtensions(7, activity12)).setNegativeButton(EventUtils.translate("Abbrechen", new Object[0]), null).show();
                return Unit.INSTANCE;
            case 13:
                EventUtils.openWebsite(this.screen);
                return Unit.INSTANCE;
            case 14:
                EventUtils.showToast(screen, EventUtils.translate("Suche nach Update …"));
                UpdateChecker.startUpdateCheck(screen, false);
                return Unit.INSTANCE;
            case 15:
                HostActivity activity15 = this.screen;
                // The dialog itself only informs; leaving the app happens solely through the
                // positive button's ViewExtensions with kind 6.
                new AlertDialog.Builder(activity15).setTitle(EventUtils.translate("☕ Unterstützen")).setMessage(EventUtils.translate("LocalAppFinder ist kostenlos und ohne Werbung. Wenn dir die App gefällt, kannst du die Entwicklung freiwillig mit einem Betrag deiner Wahl unterstützen. Du bekommst dafür nichts extra, alle Funktionen bleiben für alle frei. Die Zahlung läuft über Ko-fi. Das ist keine steuerlich absetzbare Spende.")).setPositiveButton(EventUtils.translate("Zu Ko-fi"), new ViewExtensions(6, activity15)).setNegativeButton(EventUtils.translate("Abbrechen", new Object[0]), null).show();
                return Unit.INSTANCE;
            case 16:
                HostActivity activity = this.screen;
                // The order of stores fixes the order of the list entries: displayNames[i] is
                // built from stores[i], and the listener receives the same array, so a tapped
                // index maps back to a store key.
                final String[] stores = new String[]{"play", "aurora", "huawei"};
                AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(EventUtils.translate("Apps öffnen in"));
                String[] displayNames = new String[3];
                for (int i = 0; i < 3; i++) displayNames[i] = TripLayouts.storeDisplayName(stores[i]);
                // indexOf gives the position of the saved store so that it is pre-checked; if the
                // saved name is not among the three, the result is -1 and the dialog shows no item
                // checked.
                b.setSingleChoiceItems(displayNames, ArraysKt.indexOf(stores, TripLayouts.getStoreName(activity)), new SingleChoiceListener(4, stores, activity));
                b.setNegativeButton(EventUtils.translate("Abbrechen", new Object[0]), null).show();
                return Unit.INSTANCE;
            case 17:
                ThemePalette theme;
                HostActivity activity17 = this.screen;
                // The current icon is compared by id below, so that exactly one cell is
                // highlighted.
                AppIcon selected = AppIcons.getCurrentIcon(activity17);
                LinearLayout body = TripLayouts.createColumn(activity17);
                body.setPadding(TripLayouts.dpToPx(activity17, 14), TripLayouts.dpToPx(activity17, 6), TripLayouts.dpToPx(activity17, 14), TripLayouts.dpToPx(activity17, 4));
                TextView hint = TripLayouts.createTextView(activity17, EventUtils.translate("Farbe des Globus-Gitters"), 13.0f, activity17.theme().surfaceVariant, false);
                LinearLayout.LayoutParams hintP = TripLayouts.makeLayoutParams(activity17, 0, 0, 11, 0, 0, 10, 27);
                body.addView(hint, hintP);
                // The dialog does not exist yet while the cells are built, so every cell listener
                // gets this holder, and the dialog is stored into it after show.
                Ref.ObjectRef dialogHolder = new Ref.ObjectRef();
                // Icons are laid out four per row; with ten icons, chunked yields rows of 4, 4 and
                // 2.
                Iterator<List<AppIcon>> it = CollectionsKt.chunked(AppIcons.icons, 4).iterator();
                while (it.hasNext()) {
                    List<AppIcon> rowIcons = it.next();
                    LinearLayout row = TripLayouts.createRow(activity17);
                    for (final AppIcon appIcon : rowIcons) {
                        final LinearLayout cell = TripLayouts.createColumn(activity17);
                        cell.setGravity(1);
                        cell.setPadding(TripLayouts.dpToPx(activity17, 4), TripLayouts.dpToPx(activity17, 6), TripLayouts.dpToPx(activity17, 4), TripLayouts.dpToPx(activity17, 6));
                        // z marks the currently chosen icon and decides the rounded background,
                        // the label colour and the last createTextView argument.
                        boolean z = appIcon.id.equals(selected.id);
                        cell.setBackground(!z ? null : TripLayouts.createRoundedDrawable(activity17, activity17.theme().outline, 16.0f, activity17.theme().onPrimary));
                        ImageView image = new ImageView(activity17);
                        image.setImageResource(appIcon.iconRes);
                        image.setOutlineProvider(new RoundedOutlineProvider());
                        image.setClipToOutline(true);
                        image.setContentDescription(EventUtils.translate(appIcon.label, new Object[0]));
                        cell.addView(image, new LinearLayout.LayoutParams(TripLayouts.dpToPx(activity17, 52), TripLayouts.dpToPx(activity17, 52)));

                        String iconLabel = EventUtils.translate(appIcon.label);
                        theme = activity17.theme();
                        TextView labelView = TripLayouts.createTextView(activity17, iconLabel, 11.0f, !z ? theme.surface : theme.onPrimary, z);
                        labelView.setGravity(17);
                        labelView.setMaxLines(1);
                        LinearLayout.LayoutParams lp = TripLayouts.makeLayoutParams(activity17, 0, 0, 0, 4, 0, 0, 55);
                        cell.addView(labelView, lp);
                        cell.setClickable(true);
                        // Each cell listener receives the activity, its own icon and the shared
                        // dialog holder.
                        cell.setOnClickListener(new TripActionListener(activity17, appIcon, dialogHolder, 0));
                        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    }
                    // Rows with fewer than four icons are padded with weighted empty views; in the
                    // ten-icon example the last row gets two spacers, so its two cells keep the
                    // width of cells in full rows.
                    int i = rowIcons.size();
                    for (int j = i; j < 4; j++) {
                        View spacer = new View(activity17);
                        row.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1.0f));
                    }
                    body.addView(row, TripLayouts.makeLayoutParams(activity17, 0, 0, 0, 0, 0, 4, 31));
                }
                // Wrapping the column in a ScrollView keeps every row reachable when the rows
                // exceed the dialog height.
                ScrollView sv = new ScrollView(activity17);
                sv.addView(body);
                // show both displays the dialog and returns it, and that return value fills the
                // holder the cell listeners read.
                dialogHolder.element = new AlertDialog.Builder(activity17).setTitle(EventUtils.translate("App-Symbol")).setView(sv).setNegativeButton(EventUtils.translate("Schließen"), null).show();
                return Unit.INSTANCE;
            case 18:
                EventUtils.requestCoarseLocation(this.screen);
                return Unit.INSTANCE;
            case 19:
                TripLayouts.resetScreen(screen);
                return Unit.INSTANCE;
            case 20:
                Intent intent20 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example"));
                try {
                    screen.startActivity(intent20);
                } catch (ActivityNotFoundException e) {
                    EventUtils.showToast(screen, EventUtils.translate("Kein Browser gefunden"));
                }
                return Unit.INSTANCE;
            case 21:
                HostActivity activity21 = this.screen;
                // The German page is chosen only when Messages.language equals de; every other
                // language gets the English page.
                String site21 = Intrinsics.areEqual(Messages.language, "de") ? "https://other-site.example" : "https://other-site.example/en.html";
                try {
                    activity21.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site21)));
                } catch (ActivityNotFoundException e2) {
                    EventUtils.showToast(activity21, EventUtils.translate("Kein Browser gefunden"));
                }
                return Unit.INSTANCE;
            case 22:
                screen.compactMode = !screen.compactMode;
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 23:
                // sync runs on the calling thread and returns a message. A blank result counts as
                // success and shows the fixed confirmation; otherwise the returned text itself is
                // shown.
                String result = ApiClient.sync(screen);
                EventUtils.showToast(screen, StringsKt.isBlank(result) ? EventUtils.translate("Abgeglichen") : result);
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 24:
                // Removes the three arr keys in one edit; the toast tells the user that the next
                // run records the current country again.
                screen.prefs().edit().remove("arrHome").remove("arrLastCountry").remove("arrLastCity").apply();
                EventUtils.showToast(screen, EventUtils.translate("Beim nächsten Durchlauf wird das aktuelle Land als Ausgangsland gemerkt."));
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 25:
                Activity activity25 = this.screen;
                // Locale.ROOT keeps the day as yyyy-MM-dd with plain digits whatever the device
                // locale, so the suggested file name has a stable form.
                String day25 = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
                Intent doc = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                doc.addCategory(Intent.CATEGORY_OPENABLE);
                doc.setType("application/json");
                doc.putExtra(Intent.EXTRA_TITLE, "localappfinder-backup-" + day25 + ".json");
                // Request code 10 tells this export apart from the import, which uses 11, because
                // both results come back through the activity's result callback.
                activity25.startActivityForResult(doc, 10);
                return Unit.INSTANCE;
            case 26:
                Activity activity26 = this.screen;
                Intent doc2 = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                doc2.addCategory(Intent.CATEGORY_OPENABLE);
                doc2.setType("*/*");
                doc2.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "text/plain", "application/octet-stream"});
                activity26.startActivityForResult(doc2, 11);
                return Unit.INSTANCE;
            case 27:
                screen.refreshRequested = true;
                TripLayouts.renderScreen(screen, null);
                return Unit.INSTANCE;
            case 28:
                HostActivity activity28 = this.screen;
                EventUtils.showToast(activity28, EventUtils.translate("Abgleich …"));
                // A fresh kind-23 action holds the sync step, so both paths below run the same
                // code.
                ClickAction actionSync = new ClickAction(activity28, 23);
                // When offline, the sync action runs right away on this thread; when online, it
                // goes to the network executor inside a ConnectTask created with true.
                if (!ApiClient.isOnline(activity28)) {
                    actionSync.invoke();
                } else {
                    Background.network.execute(new ConnectTask(activity28, true, actionSync));
                }
                return Unit.INSTANCE;
            default:
                HostActivity activityDev = this.screen;
                LinearLayout body2 = TripLayouts.createColumn(activityDev);
                body2.setPadding(TripLayouts.dpToPx(activityDev, 20), TripLayouts.dpToPx(activityDev, 8), TripLayouts.dpToPx(activityDev, 20), TripLayouts.dpToPx(activityDev, 8));
                body2.addView(TripLayouts.createTextView(activityDev, EventUtils.translate("Hier siehst du, wo dein Konto angemeldet ist. Fremde oder alte Geräte kannst du abmelden."), 13.0f, activityDev.theme().surfaceVariant, false), TripLayouts.makeLayoutParams(activityDev, 0, 0, 0, 0, 0, 8, 31));
                LinearLayout listView = TripLayouts.createColumn(activityDev);
                body2.addView(listView);
                ScrollView sv2 = new ScrollView(activityDev);
                sv2.addView(body2);
                final AlertDialog dlg = new AlertDialog.Builder(activityDev).setTitle("💻 " + EventUtils.translate("Angemeldete Geräte")).setView(sv2).setPositiveButton(EventUtils.translate("Schließen"), null).show();
                // The callback gets its own holder, so it can refer to itself later; the holder is
                // filled before the background work starts.
                final Ref.ObjectRef callbackHolder = new Ref.ObjectRef();
                callbackHolder.element = new DeviceListCallback(listView, activityDev, dlg, callbackHolder);
                // The list shows a loading text until the disk work replaces its contents.
                EventUtils.setLayoutText(listView, EventUtils.translate("Lade …"), activityDev);
                // BackgroundWork with kind 4 receives the dialog, the callback holder and the list
                // container it fills.
                Background.disk.execute(new BackgroundWork(activityDev, dlg, callbackHolder, listView, 4));
                return Unit.INSTANCE;
        }
    }
}
