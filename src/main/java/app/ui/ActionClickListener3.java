/*
 * Handles clicks for many unrelated buttons in one class, picking one of nine behaviours by mode
 * and reading the three untyped slots with casts that differ per branch. Branches either change
 * shared state and then re-render the screen or call a redraw callback, or build and show a
 * dialog. Several branches receive Ref.ObjectRef holders whose contents the creator may set after
 * construction, such as a dialog or a draw callback, so they are read at click time rather than
 * when the listener is built. Giving a mode the wrong kinds of objects fails with a
 * ClassCastException only when clicked.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class ActionClickListener3 implements View.OnClickListener {
	/**
	 * Only the first constructor fixes the mode (2); the others take it from the caller.
	 */
	public final int mode;
	/**
	 * What each slot holds depends on mode; for example in mode 6 first is the activity, second
	 * the Trip and third the PlanItem.
	 */
	public final Object first, second, third;
	/**
	 * Mode 2 keeps the holder of the current choice in third, the code this button stands for in
	 * first, and the holder of the redraw function in second.
	 */
	public ActionClickListener3(Ref.ObjectRef chosen, String code, Ref.ObjectRef draw) { this.mode = 2; this.third = chosen; this.first = code; this.second = draw; }
	/**
	 * These three overloads differ only in parameter order and static types and store the
	 * arguments in the fields of the same names.
	 */
	public ActionClickListener3(Object second, Object third, MainActivity first, int mode) { this.mode = mode; this.second = second; this.third = third; this.first = first; }
	public ActionClickListener3(Object second, MainActivity first, Object third, int mode) { this.mode = mode; this.second = second; this.first = first; this.third = third; }
	public ActionClickListener3(Object m, Object a, Object p, int mode) { this.mode = mode; this.first = m; this.second = a; this.third = p; }

	@Override public final void onClick(View v) {
		// Starts empty and is used as the cleared value in modes 2 and 5 and as the default map
		// address in mode 6.
		String s1 = "";
		switch (this.mode) {
		case 0:
			{
                List<ColorSwatch> list = AppIcons.icons;
                MainActivity ctx = (MainActivity) this.first;
                ColorSwatch s = (ColorSwatch) this.second;
                // Writes the chosen swatch id as pending under preferences file "app" with private
                // mode 0; the toast only tells the user the icon changes after leaving the app.
                ctx.getSharedPreferences("app", 0).edit().putString("appIconPending", s.id).apply();
                // The holder may still be empty if the dialog was not yet stored, so dismissing is
                // skipped on null.
                AlertDialog d = (AlertDialog) ((Ref.ObjectRef) this.third).element;
                if (d != null) d.dismiss();
                EventHelper.showToast(ctx, EventHelper.formatText("Das neue Symbol erscheint, sobald du die App verlässt. Manche Startbildschirme brauchen dafür einen Moment."));
                AppUtils.renderScreen(ctx, null);
            }
            break;
		case 1:
			{
				boolean z = ((CategoryFilter) this.second).selected;
				MainActivity mainActivity = (MainActivity) this.first;
				String str = ((CategoryFilter) this.second).categoryId;
				// Toggles by the filter's own selected flag rather than by asking the set: a
				// selected filter is removed from seenItems, an unselected one added.
				if (z) {
					mainActivity.seenItems.remove(str);
				} else {
					mainActivity.seenItems.add(str);
				}
				// The adapter's listener is optional; a null one means no refresh is triggered.
				Function0 actionCallback = ((ItemListAdapter) this.third).listener;
				if (actionCallback != null) {
					actionCallback.invoke();
				}
			}
			break;
		case 2:
			Ref.ObjectRef objectHolder = (Ref.ObjectRef) this.third;
			Object obj2 = objectHolder.element;
			String str2 = (String) this.first;
			// Clicking the current choice clears it, any other click selects it: with element "DE"
			// and code "DE" the result is "", with element "FR" it becomes "DE".
			objectHolder.element = !Intrinsics.areEqual(obj2, str2) ? str2 : s1;
			Object object = this.second;
			Ref.ObjectRef objectHolder2 = (Ref.ObjectRef) object;
			Object obj3 = objectHolder2.element;
			// The draw callback must be stored before any click; otherwise Kotlin's
			// uninitialized-property exception naming "draw" is thrown.
			if (obj3 != null) {
				((Function0) obj3).invoke();
			} else {
				Intrinsics.throwUninitializedPropertyAccessException("draw");
				throw null;
			}
			break;
		case 3:
                MainActivity ctx = (MainActivity) this.first;
                AppEntry a = (AppEntry) this.second;
                String c = (String) this.third;
                Intrinsics.checkNotNullParameter(a, "a");
                String lab = Localizer.countryName(c, c);
                // The paragraphs are joined with a blank line between them into the dialog
                // message.
                String body = b.i_2.I(b.j_2.v(new String[]{
                    EventHelper.formatText("{0} gibt es bei Google Play nur für Konten aus bestimmten Ländern, zum Beispiel {1}. Mit deinem Konto zeigt der Play Store dann „In deinem Land nicht verfügbar“.", new Object[]{a.name, lab}),
                    EventHelper.formatText("Andere Wege:"),
                    "• APKMirror: " + EventHelper.formatText("bietet nur kostenlose Apps an und prüft, dass jede Datei mit dem Schlüssel des echten Entwicklers signiert ist."),
                    "• Aurora Store: " + EventHelper.formatText("freie App (Open Source), die die Originaldatei direkt von Google Play lädt. Ob eine fremde Region klappt, hängt vom Konto ab."),
                    "• " + EventHelper.formatText("Ein Google-Konto aus {0}: Das Land deines Play-Kontos lässt sich nur einmal im Jahr ändern, und meist nur mit einer Zahlungsart aus dem neuen Land.", lab),
                    EventHelper.formatText("Manche Apps verlangen trotzdem eine örtliche Telefonnummer, Bankkarte oder Adresse.")
                }), "\n\n", null, null, null, 62);
		        // The neutral button's label depends on whether the Aurora Store package is
		        // installed; both store buttons get a StoreLinkListener for the same app, told
		        // apart by 0 and 1.
		        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(EventHelper.googleAccountNotice(ctx, c)).setMessage(body)
		            .setPositiveButton("APKMirror", new StoreLinkListener(ctx, a, 0))
		            .setNeutralButton(AppUtils.isPackageInstalled(ctx, "com.aurora.store") ? EventHelper.formatText("In Aurora Store öffnen") : "Aurora Store", new StoreLinkListener(ctx, a, 1));
		        m.d_2.f("Schließen", new Object[0], builder, null);
		        break;
		case 4:
			{
				EditText editText = (EditText) this.second;
				LinearLayout linearLayout = (LinearLayout) this.third;
				MainActivity mainActivity2 = (MainActivity) this.first;
				// Defers the scroll by 250 ms through the edit text's handler, so it runs later on
				// the UI thread instead of inside this click.
				editText.postDelayed(new ScrollToViewRunnable(linearLayout, editText, mainActivity2, 1), 250);
			}
			break;
		case 5:
			HashMap hashMap = (HashMap) this.first;
			String str3 = (String) this.second;
			// Sets the date under this key to empty and then refreshes its label from both maps.
			hashMap.put(str3, s1);
			AppUtils.updateDateLabel(hashMap, (HashMap) this.third, str3);
			break;
		case 6:
			// Collects the plain detail lines; arrayList2 below collects label and action pairs,
			// one clickable row each.
			ArrayList arrayList = new ArrayList();
			PlanItem r = (PlanItem) this.third;
			String dates = AppUtils.describeDates(r);
			if (!StringsKt.isBlank(r.startDate()))
				arrayList.add(AppUtils.formatWeekday(r.startDate()) + (StringsKt.isBlank(dates) ? s1 : " \u00B7 " + dates));
			for (Pair pair : (List<Pair>) AppUtils.fieldsForType(r.kind)) {
				String key = (String) pair.getFirst();
				String label = (String) pair.getSecond();
				// Start and end are skipped because the weekday and dates line already shows them.
				if (!Intrinsics.areEqual(key, "start") && !Intrinsics.areEqual(key, "end")) {
					String field = AppUtils.getSegmentField(r, key);
					if (!StringsKt.isBlank(field)) {
						arrayList.add(label + ": " + field);
					}
				}
			}
			ArrayList arrayList2 = new ArrayList();
			String str10 = r.kind;
			// Only flights get a normalized number; null here means no FlightAware or
			// Flightradar24 rows and no tracking note.
			String nativeId = str10.equals("flight") ? AppUtils.normalizeFlightNumber(r.num) : null;
			MainActivity act = (MainActivity) this.first;
			// Live tracking is offered for a recognised flight number or for any item with a
			// non-blank checkStatus.
			if (nativeId != null || !StringsKt.isBlank(r.checkStatus)) {
				arrayList2.add(new Pair(EventHelper.formatText("🛰️ Live verfolgen und Verspätung"), new FlightDialogBuilder(act, r, 0)));
			}
			if (nativeId != null) {
				arrayList2.add(new Pair(EventHelper.formatText("📡 FlightAware"), new ActionTask3(act, nativeId, 10)));
				arrayList2.add(new Pair(EventHelper.formatText("📡 Flightradar24"), new ActionTask3(act, nativeId, 11)));
			}
			// Only these four kinds use their from field as a map address; for other kinds s1
			// stays empty and no map row is added.
			switch (str10) {
			case "activity":
			case "car":
                case "hotel":
			case "other":
				s1 = r.from;
			}
			if (!StringsKt.isBlank(s1)) {
				arrayList2.add(new Pair(EventHelper.formatText("🗺️ Auf der Karte"), new ActionTask3(act, s1, 12)));
			}
			if (!StringsKt.isBlank(r.ref)) {
				arrayList2.add(new Pair(EventHelper.formatText("📋 Buchungscode kopieren"), new FlightDialogBuilder(act, r, 1)));
			}
			arrayList2.add(new Pair(EventHelper.formatText("✏️ Bearbeiten"), new EntryAction(act, (Trip) this.second, r, 0)));
			// Created before the rows so every ClickAction shares it; it only receives the dialog
			// when show() returns below.
			Ref.ObjectRef objectHolder3 = new Ref.ObjectRef();
			arrayList2.add(new Pair(EventHelper.formatText("🗑️ Löschen"), new EntryAction(act, (Trip) this.second, r, 1)));
			LinearLayout createVerticalLayout = AppUtils.createVerticalLayout(act);
			createVerticalLayout.setPadding(AppUtils.dpToPx(act, 22), AppUtils.dpToPx(act, 6), AppUtils.dpToPx(act, 22), AppUtils.dpToPx(act, 4));
			// The detail text is added only when at least one line was collected, and it is
			// selectable so values can be copied.
			if (!arrayList.isEmpty()) {
				TextView createTextView = AppUtils.createTextView(act, b.i_2.I(arrayList, "\n", null, null, null, 62), 14.0f, act.getStyles().text, false);
				createTextView.setTextIsSelectable(true);
				createTextView.setLineSpacing(0.0f, 1.25f);
				createVerticalLayout.addView(createTextView);
			}
			if (nativeId != null) {
				TextView c2 = AppUtils.createTextView(act, EventHelper.formatText("Live verfolgen nutzt die freien Positionsdaten von adsb.lol, die Verspätung rechnet die App selbst. FlightAware und Flightradar24 öffnen im Browser. Die Zeiten hier sind deine eigenen Angaben."), 12.0f, act.getStyles().muted, false);
				createVerticalLayout.addView(c2, AppUtils.marginParams(act, 0, 0, 0, 8, 0, 0, 55));
			}
			Iterator it = arrayList2.iterator();
			Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
			while (it.hasNext()) {
				Object next = it.next();
				Intrinsics.checkNotNullExpressionValue(next, "next(...)");
				Pair pair2 = (Pair) next;
				String str11 = (String) pair2.getFirst();
				Function0 action = (Function0) pair2.getSecond();
				TextView c3 = AppUtils.createTextView(act, str11, 15.0f, act.getStyles().accent, true);
				c3.setPadding(0, AppUtils.dpToPx(act, 12), 0, AppUtils.dpToPx(act, 4));
				// Each row gets the shared holder alongside its action, so it can reach the dialog
				// once it is shown.
				c3.setOnClickListener(new ClickAction(objectHolder3, action));
				createVerticalLayout.addView(c3);}
			ScrollView scrollView = new ScrollView(act);
			scrollView.addView(createVerticalLayout);
			// show() returns the dialog, and storing it here fills the holder the rows were given.
			objectHolder3.element = new AlertDialog.Builder(act).setTitle(AppUtils.categoryIcon(r.kind) + "  " + AppUtils.describeRoute(r)).setView(scrollView).setNegativeButton(EventHelper.formatText("Schließen"), null).show();
            break;
		case 7:
			Set set = ((Trip) this.second).doneItems;
			String itemId = (String) this.third;
			// Toggles whether the item is done, then marks the trip updated before re-rendering so
			// the screen shows the saved state.
			if (set.contains(itemId)) {
				set.remove(itemId);
			} else {
				set.add(itemId);
			}
            TripStore.INSTANCE.markUpdated((MainActivity) this.first, (Trip) this.second);
			AppUtils.renderScreen((MainActivity) this.first, null);
			break;
		case 8:
			HashSet hashSet = (HashSet) this.first;
			String str6 = ((Country) this.second).code;
			// remove returns false when the code was absent, so membership toggles with a single
			// lookup; the stored callback must be set before the click.
			if (!hashSet.remove(str6)) {
				hashSet.add(str6);
			}
			((Function0) ((Ref.ObjectRef) this.third).element).invoke();
			break;
		default:
			((Function0) this.second).invoke();
            TripStore.INSTANCE.markUpdated((MainActivity) this.first,
                    (Trip) this.third);
			AppUtils.renderScreen((MainActivity) this.first, null);
		}
	}
}
