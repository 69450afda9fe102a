package app.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import arrays.BooleanFlag;
import arrays.Checks;
import arrays.ObjectHolder;
import arrays.Support;
import base.NoValue;
import base.ValuePair;
import callbacks.ActionCallback;
import regex.StringUtils;
import regex.TextOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The types of target and source depend on kind, and call() casts them without checks, so a
 * mismatched pair fails with ClassCastException. Kind 0: BooleanFlag and ObjectHolder. Kinds 1, 3
 * and 4: MainActivity with double[] or null, LinearLayout, or List. Kind 2: String key and
 * KeyListAdapter. Any other kind: Trip and String.
 */
public final class MapDialogTask implements ActionCallback {
   public final int kind;
   public final Object target;
   public final Object source;

   public MapDialogTask(Object t0, Object t1, int kind) {
      this.kind = kind;
      this.target = t0;
      this.source = t1;
   }

   @Override
   public final Object call() {
      try {
         switch (this.kind) {
            case 0: {
               ((BooleanFlag) target).value ^= true;
               Object render = ((ObjectHolder) source).value;
               if (render == null) {
                  // An unset render holder is treated as an error and raised instead of calling a
                  // null callback.
                  Checks.throwUninitialized("render");
                  throw null;
               }
               ((ActionCallback) render).call();
               return NoValue.INSTANCE;
            }
            case 1: {
               // Maps each chat room's "raum" value to its "n" count, so pins can show a count.
               // Events with no matching room fall back to 0 below.
               HashMap<String, Integer> cntMap = new HashMap<>();
               ArrayList chatRooms = EventsView.chatRooms;
               if (chatRooms != null) {
                  for (JSONObject room : (ArrayList<JSONObject>) chatRooms) {
                     cntMap.put(room.optString("raum"), room.optInt("n"));
                  }
               }

               Iterable events = EventsView.events;
               MainActivity activity = (MainActivity) target;
               ArrayList<Pride> geoItems = new ArrayList<>();
               for (Object element : events) {
                  Pride event = (Pride) element;
                  // Only events whose latitude and longitude are both exactly 0.0 are dropped; one
                  // non-zero coordinate is enough to place the pin.
                  if (event.lat != 0.0 || event.lon != 0.0) {
                     geoItems.add(event);
                  }
               }

               Dialog dlg = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
               LinearLayout root = AppUtils.verticalLayout(activity);
               root.setBackgroundColor(activity.styles().background);
               LinearLayout top = AppUtils.horizontalLayout(activity);
               top.setGravity(16);
               top.setPadding(AppUtils.dpToPx(activity, 16), AppUtils.dpToPx(activity, 10), AppUtils.dpToPx(activity, 12), AppUtils.dpToPx(activity, 10));
               String heading;
               // Picks the singular or plural heading; an empty list still opens the dialog with a
               // count of 0.
               if (geoItems.size() == 1) {
                  heading = EventHelper.formatText("\ud83d\uddfa\ufe0f 1 Termin auf der Karte");
               } else {
                  heading = EventHelper.formatText("\ud83d\uddfa\ufe0f {0} Termine auf der Karte", Integer.valueOf(geoItems.size()));
               }

               Support.addWeighted(0, -2, 1.0F, top, AppUtils.createTextView(activity, heading, 16.0F, activity.styles().textPrimary, true));
               View btnClose = AppListViews.createChip(activity, EventHelper.formatText("Schlie\u00dfen"), true, new DismissAction(dlg, 1));
               top.addView(btnClose, AppUtils.marginParams(activity, -2, 0, 0, 0, 0, 0, 62));
               root.addView(top);
               // The order of these five colours must match the order of the bullets in the legend
               // text and the ci indices chosen per event below.
               int[] legendRgb = new int[]{-8635667, -680437, -2349530, -14326805, -2414729};
               TextView legendView = AppUtils.createTextView(activity, "\u25cf  Pride & CSD     \u25cf  " + EventHelper.formatText("Festival") + "     \u25cf  " + EventHelper.formatText("Weihnachtsmarkt") + "     \u25cf  " + EventHelper.formatText("Silvester") + "     \u25cf  " + EventHelper.formatText("Karneval"), 12.0F, activity.styles().textSecondary, false);
               legendView.setPadding(AppUtils.dpToPx(activity, 16), 0, AppUtils.dpToPx(activity, 16), AppUtils.dpToPx(activity, 8));
               SpannableString legend = new SpannableString(legendView.getText());
               String legendText = legendView.getText().toString();
               int from = 0;

               // colour each legend bullet with its category colour
               for (int i = 0; i < 5; ++i) {
                  int rgb = legendRgb[i];
                  int idx = StringUtils.indexOfChar(legendText, '\u25cf', from, 4);
                  if (idx < 0) {
                     break;
                  }

                  ForegroundColorSpan span = new ForegroundColorSpan(rgb);
                  // Searching resumes one character after the bullet just found, so each pass
                  // colours the next bullet. If fewer bullets exist, the loop stops early.
                  from = idx + 1;
                  legend.setSpan(span, idx, from, 0);
               }

               legendView.setText(legend);
               root.addView(legendView);
               WebView mapWeb = new WebView(activity);
               mapWeb.getSettings().setJavaScriptEnabled(true);
               mapWeb.getSettings().setDomStorageEnabled(false);
               mapWeb.getSettings().setUserAgentString("MapViewer/1.0 (Android; +https://mapviewer.example)");
               mapWeb.setWebViewClient(new EventMapWebViewClient(geoItems, activity, dlg));
               root.addView(mapWeb, new LinearLayout.LayoutParams(-1, 0, 1.0F));
               // The date string for offset 0 is computed once and used to mark every event that
               // is active on it.
               String today = EventInfo.dateOffset(0);
               JSONArray points = new JSONArray();

               for (Pride event : geoItems) {
                  int ci;
                  // Non-festival events take colour 0. Festivals map "xmas" to 2, "nye" to 3,
                  // "carn" to 4 and any other category to 1, matching the legend order.
                  if (!EventInfo.isFest(event)) {
                     ci = 0;
                  } else {
                     String category = event.category;
                     ci = Checks.areEqual(category, "xmas") ? 2 : Checks.areEqual(category, "nye") ? 3 : Checks.areEqual(category, "carn") ? 4 : 1;
                  }

                  char[] chars = KeyHasher.chars;
                  // The chat count is looked up under the event's hashed key; a missing entry
                  // gives 0, which shows the plain label without a count.
                  Integer count = cntMap.get(KeyHasher.hashKey(event));
                  int chatCount;
                  if (count != null) {
                     chatCount = count;
                  } else {
                     chatCount = 0;
                  }

                  JSONObject point = new JSONObject().put("la", event.lat).put("lo", event.lon).put("n", event.name);
                  String prefix;
                  // Festival pins get their festival label and a middle dot before the place;
                  // other pins show the place alone.
                  if (EventInfo.isFest(event)) {
                     prefix = Support.concat(EventInfo.festivalLabel(event), " \u00b7 ");
                  } else {
                     prefix = "";
                  }

                  // Short keys are the field names the page script reads: n name, k place line, w
                  // date text, b status badge, h whether a website link is shown, c chat label, on
                  // active today, f fill colour. For f, masking with 0xffffff drops the alpha
                  // byte: for example -1 becomes 0xFFFFFF and is formatted as "#FFFFFF".
                  points.put(point
                        .put("k", prefix + event.place)
                        .put("w", EventInfo.dateDescription(event))
                        .put("b", EventInfo.statusLabel(event))
                        .put("h", TextOps.startsWith(event.url, "http"))
                        .put("c", chatCount > 0 ? EventHelper.formatText("\ud83d\udcac Chat ({0})", Integer.valueOf(chatCount)) : EventHelper.formatText("\ud83d\udcac Chat"))
                        .put("on", EventInfo.isActiveOn(event, today))
                        .put("f", String.format("#%06X", Arrays.copyOf(new Object[]{Integer.valueOf(legendRgb[ci] & 0xffffff)}, 1))));
               }

               // source holds the user's own position as {lat, lon} or is null. Null becomes the
               // JavaScript literal null, so the script's if(ME) skips the own-position marker.
               double[] own = (double[]) source;
               String mePoint = own != null ? "[" + own[0] + "," + own[1] + "]" : null;
               if (mePoint == null) {
                  mePoint = "null";
               }

               // Rewriting "</" as "<\/" keeps a name or place containing "</script>" from ending
               // the inline script early. JavaScript reads "\/" as "/", so the data is unchanged.
               String pins = TextOps.replace(points.toString(), "</", "<\\/");
               String labels = new JSONObject().put("web", EventHelper.formatText("Webseite")).toString();
               // Map view: pins are fitted with max zoom 12 when there are two or more points. A
               // single point is centred at zoom 11, and with none the map stays at the default
               // world view. Every text field passes through e() before it becomes popup HTML.
               String t = "<!doctype html><html><head><meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\">\n<link rel=\"stylesheet\" href=\"leaflet.css\"><script src=\"leaflet.js\"></script>\n<style>html,body,#m{margin:0;height:100%;font-family:sans-serif}\n.n{font-size:15px;font-weight:700;margin-bottom:2px}.k{color:#6A707B;font-size:12px}.w{font-size:13px;margin-top:3px}\n.g{color:#1E8E3E;font-weight:700;font-size:12px;margin-bottom:2px}\n.b{display:inline-block;margin:8px 6px 0 0;padding:7px 12px;border-radius:16px;background:#15181D;color:#fff!important;text-decoration:none;font-weight:600;font-size:13px}\n.b2{background:#ECEEF1;color:#15181D!important}</style></head><body><div id=\"m\"></div><script>\nvar P="
                     + pins + ";\nvar ME=" + mePoint + ";\nvar T=" + TextOps.replace(labels, "</", "<\\/")
                     + ";\nfunction e(s){return String(s).replace(/[&<>\"]/g,function(c){return{\"&\":\"&amp;\",\"<\":\"&lt;\",\">\":\"&gt;\",'\"':\"&quot;\"}[c];});}\nvar map=L.map('m',{worldCopyJump:true}).setView([50,10],4);\nL.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'&copy; <a href=\"https://www.openstreetmap.org/copyright\">OpenStreetMap</a>'}).addTo(map);\nmap.attributionControl.setPrefix('<a href=\"https://leafletjs.com\">Leaflet</a>');\nvar b=[];\nif(ME){L.circleMarker(ME,{radius:7,color:'#fff',weight:3,fillColor:'#2563EB',fillOpacity:1}).addTo(map);b.push(ME);}\nP.forEach(function(p,i){\n var h=(p.b?'<div class=\"g\">'+e(p.b)+'</div>':'')+'<div class=\"n\">'+e(p.n)+'</div><div class=\"k\">'+e(p.k)+'</div><div class=\"w\">\ud83d\udcc5 '+e(p.w)+'</div>';\n if(p.h)h+='<a class=\"b\" href=\"laf://web?i='+i+'\">'+e(T.web)+'</a>';\n h+='<a class=\"b b2\" href=\"laf://chat?i='+i+'\">'+e(p.c)+'</a>';\n if(p.on)L.circleMarker([p.la,p.lo],{radius:14,color:'#1E8E3E',weight:3,fill:false}).addTo(map);\n L.circleMarker([p.la,p.lo],{radius:9,color:'#fff',weight:2,fillColor:p.f,fillOpacity:1}).addTo(map).bindPopup(h);\n b.push([p.la,p.lo]);\n});\nif(b.length>1)map.fitBounds(b,{padding:[30,30],maxZoom:12});else if(b.length)map.setView(b[0],11);\n</script></body></html>";
               // The asset base URL lets the relative leaflet.css and leaflet.js references in the
               // page resolve from the app's bundled files.
               mapWeb.loadDataWithBaseURL("file:///android_asset/leaflet/", t, "text/html", "utf-8", null);
               dlg.setContentView(root);
               Window window = dlg.getWindow();
               if (window != null) {
                  window.setBackgroundDrawable(new ColorDrawable(activity.styles().background));
               }

               window = dlg.getWindow();
               if (window != null) {
                  // Layout is set after the content view so the dialog window fills the screen.
                  window.setLayout(-1, -1);
               }

               // The listener that takes the WebView is attached here, so each dialog carries its
               // own WebView to be handed off when dismissed.
               dlg.setOnDismissListener(new WebViewReleaser(mapWeb, 0));
               dlg.show();
               return NoValue.INSTANCE;
            }
            case 2: {
               HashSet keys = EventsView.eventKeys;
               String key = (String) target;
               // remove() returns false only when the key was absent, so this toggles the key's
               // membership in the shared set; the adapter is then told to redraw.
               if (!keys.remove(key)) {
                  keys.add(key);
               }

               ((KeyListAdapter) source).notifyDataSetChanged();
               return NoValue.INSTANCE;
            }
            case 3: {
               EventHelper.renderPlaces((MainActivity) target, (LinearLayout) source);
               return NoValue.INSTANCE;
            }
            case 4: {
               MainActivity activity = (MainActivity) target;
               List results = (List) source;
               double[] center = activity.coordinates;
               // Without stored coordinates there is no centre for the map, so no dialog opens.
               if (center == null) {
                  return NoValue.INSTANCE;
               }

               Dialog dlg = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
               LinearLayout root = AppUtils.verticalLayout(activity);
               root.setBackgroundColor(activity.styles().background);
               LinearLayout top = AppUtils.horizontalLayout(activity);
               top.setGravity(16);
               top.setPadding(AppUtils.dpToPx(activity, 16), AppUtils.dpToPx(activity, 10), AppUtils.dpToPx(activity, 12), AppUtils.dpToPx(activity, 10));
               String heading;
               if (results.size() == 1) {
                  heading = EventHelper.formatText("\ud83d\uddfa\ufe0f 1 Ort auf der Karte");
               } else {
                  heading = EventHelper.formatText("\ud83d\uddfa\ufe0f {0} Orte auf der Karte", Integer.valueOf(results.size()));
               }

               Support.addWeighted(0, -2, 1.0F, top, AppUtils.createTextView(activity, heading, 16.0F, activity.styles().textPrimary, true));
               View btnClose = AppListViews.createChip(activity, EventHelper.formatText("Schlie\u00dfen"), true, new DismissAction(dlg, 3));
               top.addView(btnClose, AppUtils.marginParams(activity, -2, 0, 0, 0, 0, 0, 62));
               root.addView(top);
               TextView legend = AppUtils.createTextView(activity, EventHelper.formatText("\u25cf  ge\u00f6ffnet     \u25cf  geschlossen     \u25cf  Zeiten unbekannt     \u25c9  Mittelpunkt"), 12.0F, activity.styles().textSecondary, false);
               legend.setPadding(AppUtils.dpToPx(activity, 16), 0, AppUtils.dpToPx(activity, 16), AppUtils.dpToPx(activity, 8));
               SpannableString legendSpan = new SpannableString(legend.getText());
               String legendText = legend.getText().toString();
               // The first bullet sits at index 0; the rest are found by searching the legend
               // text, and the centre symbol is a different character from the plain bullets.
               EventHelper.colorCharAt(legendSpan, 0, -14774722);
               EventHelper.colorCharAt(legendSpan, StringUtils.indexOf(1, 4, legendText, "\u25cf", false), -6643546);
               EventHelper.colorCharAt(legendSpan, StringUtils.lastIndexOf(legendText, "\u25cf", 6), activity.styles().textPrimary);
               EventHelper.colorCharAt(legendSpan, StringUtils.indexOf(0, 6, legendText, "\u25c9", false), -14326805);
               legend.setText(legendSpan);
               root.addView(legend);
               WebView mapWeb = new WebView(activity);
               mapWeb.getSettings().setJavaScriptEnabled(true);
               mapWeb.getSettings().setDomStorageEnabled(false);
               mapWeb.getSettings().setUserAgentString("MapViewer/1.0 (Android; +https://mapviewer.example)");
               mapWeb.setWebViewClient(new PlaceMapWebViewClient(results, activity));
               root.addView(mapWeb, new LinearLayout.LayoutParams(-1, 0, 1.0F));
               JSONArray points = new JSONArray();
               Calendar selCal = AppUtils.getNowCalendar(activity);
               // Whether the selected country has an event on today's date is computed once and
               // passed to every opening-hours check in the loop.
               boolean closedDay = EventHelper.hasEventOnDate(activity.selectedCountry, selCal);

               for (ValuePair entry : (List<ValuePair>) results) {
                  Place p = (Place) entry.first;
                  float distance = ((Number) entry.second).floatValue();
                  List dayNames = OpeningHours.dayNames;
                  Result openState = OpeningHours.getOpenState(p.hours, selCal, closedDay);
                  // Distances of 1000 m or more are shown in kilometres with one decimal and a
                  // German decimal comma, e.g. 1534 gives "1,5 km". Shorter ones are truncated to
                  // whole metres, e.g. 742.8 gives "742 m".
                  String distanceText = distance >= 1000.0F
                        ? String.format(Locale.GERMAN, "%.1f km", Arrays.copyOf(new Object[]{Float.valueOf(distance / 1000.0F)}, 1))
                        : (int) distance + " m";
                  JSONObject point = new JSONObject().put("la", p.lat).put("lo", p.lon).put("n", p.name);
                  Object[] noArgs = new Object[0];
                  points.put(point
                        .put("k", EventHelper.formatText(p.kind, noArgs) + " \u00b7 " + distanceText)
                        .put("s", openState.state.name())
                        .put("t", openState.text)
                        .put("a", p.address)
                        .put("w", !StringUtils.isBlank(p.website)));
               }

               String pc;
               // The centre tooltip reads as the user's own position only when location is
               // granted. Otherwise it uses the selected city's name, or a generic label if no
               // city is set.
               if (activity.locationGranted) {
                  pc = EventHelper.formatText("Dein Standort");
               } else {
                  City city = activity.selectedCity;
                  pc = city != null ? city.name : EventHelper.formatText("Mittelpunkt");
               }

               String pins = TextOps.replace(points.toString(), "</", "<\\/");
               String labels = new JSONObject()
                     .put("open", EventHelper.formatText("Ge\u00f6ffnet"))
                     .put("closed", EventHelper.formatText("Geschlossen"))
                     .put("maps", EventHelper.formatText("In Google Maps"))
                     .put("web", EventHelper.formatText("Webseite")).toString();
               String t = "<!doctype html><html><head><meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\">\n<link rel=\"stylesheet\" href=\"leaflet.css\"><script src=\"leaflet.js\"></script>\n<style>html,body,#m{margin:0;height:100%;font-family:sans-serif}\n.n{font-size:15px;font-weight:700;margin-bottom:2px}.k{color:#6A707B;font-size:12px}\n.o{color:#1E8E3E;font-weight:700;font-size:13px;margin-top:4px}.c{color:#6A707B;font-weight:700;font-size:13px;margin-top:4px}\n.a{color:#6A707B;font-size:12px;margin-top:2px}\n.b{display:inline-block;margin:8px 6px 0 0;padding:7px 12px;border-radius:16px;background:#15181D;color:#fff!important;text-decoration:none;font-weight:600;font-size:13px}\n.b2{background:#ECEEF1;color:#15181D!important}</style></head><body><div id=\"m\"></div><script>\nvar P="
                     + pins + ";\nvar C=[" + center[0] + "," + center[1] + "];\nvar T=" + TextOps.replace(labels, "</", "<\\/")
                     + ";\nfunction e(s){return String(s).replace(/[&<>\"]/g,function(c){return{\"&\":\"&amp;\",\"<\":\"&lt;\",\">\":\"&gt;\",'\"':\"&quot;\"}[c];});}\nvar map=L.map('m').setView(C,14);\nL.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'&copy; <a href=\"https://www.openstreetmap.org/copyright\">OpenStreetMap</a>'}).addTo(map);\nmap.attributionControl.setPrefix('<a href=\"https://leafletjs.com\">Leaflet</a>');\nL.circleMarker(C,{radius:7,color:'#fff',weight:3,fillColor:'#2563EB',fillOpacity:1}).addTo(map).bindTooltip(e("
                     + JSONObject.quote(pc)
                     + "));\nvar b=[C];\nP.forEach(function(p,i){\n var col=p.s=='OPEN'?'#1E8E3E':(p.s=='CLOSED'?'#9AA0A6':'#15181D');\n var h='<div class=\"n\">'+e(p.n)+'</div><div class=\"k\">'+e(p.k)+'</div>';\n if(p.s=='OPEN')h+='<div class=\"o\">\u25cf '+e(T.open)+(p.t?' \u00b7 '+e(p.t):'')+'</div>';\n else if(p.s=='CLOSED')h+='<div class=\"c\">\u25cf '+e(T.closed)+(p.t?' \u00b7 '+e(p.t):'')+'</div>';\n if(p.a)h+='<div class=\"a\">'+e(p.a)+'</div>';\n h+='<a class=\"b\" href=\"laf://maps?i='+i+'\">'+e(T.maps)+'</a>';\n if(p.w)h+='<a class=\"b b2\" href=\"laf://web?i='+i+'\">'+e(T.web)+'</a>';\n L.circleMarker([p.la,p.lo],{radius:9,color:'#fff',weight:2,fillColor:col,fillOpacity:1}).addTo(map).bindPopup(h);\n b.push([p.la,p.lo]);\n});\nif(P.length)map.fitBounds(b,{padding:[30,30],maxZoom:16});\n</script></body></html>";
               mapWeb.loadDataWithBaseURL("file:///android_asset/leaflet/", t, "text/html", "utf-8", null);
               // The shared helper puts root into the dialog and sets its window background,
               // taking the place of the window steps done inline for kind 1.
               EventHelper.setupFullScreenDialog(dlg, root, activity.styles().background);
               dlg.setOnDismissListener(new WebViewReleaser(mapWeb, 2));
               dlg.show();
               return NoValue.INSTANCE;
            }
            default: {
               Trip trip = (Trip) target;
               Set doneItems = trip.doneItems;
               String key = (String) source;
               // Same toggle pattern as kind 2, applied to the trip's done items, with no UI
               // refresh here.
               if (!doneItems.remove(key)) {
                  trip.doneItems.add(key);
               }

               return NoValue.INSTANCE;
            }
         }
      } catch (Throwable thrown) {
         // The catch covers the whole switch, so exceptions from the JSON put calls or the casts
         // reach the caller as they are.
         throw sneakyThrow(thrown);
      }
   }

   // rethrows checked exceptions (e.g. JSONException) without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is chosen by the caller, so the checked-exception rule is not enforced here and the
      // original Throwable is thrown unchanged.
      throw (T) thrown;
   }
}
