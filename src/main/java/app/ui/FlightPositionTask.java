/*
 * Drives a live flight position display in two steps that share readyFlag and airborneFlag. Mode 1
 * runs while readyFlag is set. It reads a status object, stores in airborneFlag whether position
 * data can be shown, may start a YesterdayLoader, and posts the MapController to the handler. Mode
 * 0 then takes a (code, body) pair and clears readyFlag. Only when airborneFlag is set does it
 * write status, time and detail text into the three TextViews and push the position to the
 * WebView.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import a.CollectionUtils;
import a.Pair;
import b.Lists;
import m.BoolRef;
import m.Checks;
import m.Holder;
import m.LongRef;
import u.StringUtils;

// Mode 0 shows a flight position response, mode 1 evaluates the service status and starts loading the position.
  public final class FlightPositionTask implements Runnable {
  	public final int mode; public final BoolRef readyFlag; public final BoolRef airborneFlag; public final Object response;
    public final  TextView statusView, timeView; public final Object detailView; public final PlanItem flightInfo;
    public final GeoPoint origin, destination; public final String flightNumber; public final Object host,context,result; public final Serializable flagHolder; public final Object json;

    /**
     * Mode 0 constructor. The List of flight numbers goes into host, the BoolRef ev into json and
     * the WebView into context; run casts them back by these positions.
     */
    public FlightPositionTask(BoolRef ready, BoolRef air, Pair res, TextView sv, TextView tv, TextView de, PlanItem fl, GeoPoint o, GeoPoint d, List fn, BoolRef ev, WebView wv, Holder resultHolder, BoolRef flagHolder, String page) {
      this.mode=0;this.readyFlag=ready; this.airborneFlag=air; this.response=res; this.statusView=sv; this.timeView=tv; this.detailView=de; this.flightInfo=fl; this.origin=o; this.destination=d; this.host=fn; this.json=ev; this.context=wv; this.result=resultHolder; this.flagHolder=flagHolder; this.flightNumber=page;}
		
		/**
		 * Mode 1 constructor, which fills the same fields with other types. The Handler sits in
		 * response, the MapController in detailView, the LongRef in flagHolder, the HostActivity
		 * in host and the LinearLayout in result.
		 */
		public FlightPositionTask(BoolRef ready, BoolRef air, JSONObject res, LongRef fn, TextView Sv,Handler ho, MapController te, PlanItem tn, GeoPoint ao, String lb, HostActivity ht, Context c, GeoPoint st, TextView e, LinearLayout rawTr) {
      this.mode=1;this.readyFlag=ready; this.airborneFlag=air; this.json=res; this.flagHolder=fn; this.statusView=Sv; this.response=ho; this.detailView=te; this.flightInfo=tn; this.origin=ao; this.flightNumber=lb; this.host=ht; this.context=c; this.destination=st; this.timeView=e; this.result=rawTr;}
		
	  @Override
	  public final void run() {  switch(mode) { case 0: {  readyFlag.value=false;if (!airborneFlag.value) return;
  			TextView statusView = this.statusView; TextView timeView = this.timeView; TextView detailView = (TextView)this.detailView; PlanItem flightInfo = this.flightInfo;
        List host=(List)this.host; BoolRef eventDataset = (BoolRef) this.json; WebView context = (WebView)this.context; Holder resultHolder = (Holder)this.result;
        Pair response = (Pair)this.response; 
        GeoPoint origin = this.origin; 
        GeoPoint destination = this.destination; 

        // A null pair means no response at all; the views are then filled by
        // EventUtils.updateFlightStatusViews instead of from position data.
        if (response== null) { EventUtils.updateFlightStatusViews(flightInfo, origin, destination, statusView, timeView, detailView,host,eventDataset,context,resultHolder, null, true); } else { int responseCode = ((Number)response.first).intValue(); Object body = response.second;

          // Any code other than 200 shows a connection message plus the body's fehler text, or a
          // fixed retry hint when that text is blank; the body is cast to JSONObject here.
          if (responseCode != 200) { statusView.setText(EventUtils.translate("Keine Verbindung")); timeView.setText(""); String errorMessage = ((JSONObject)body).optString("fehler"); detailView.setText(StringUtils.isBlank(errorMessage) ? EventUtils.translate("Die Positionsdaten konnten gerade nicht geladen werden. Bitte später noch einmal versuchen.") : errorMessage); } else { JSONObject result = (JSONObject)body;      
			// Scheduled departure and arrival are parsed with the check value of origin and
			// destination, or with null when that point is missing; either result may be null and
			// each later use tests for that.
			long now = System.currentTimeMillis(); Long departureUtcMs = EventUtils.parseDateTime(flightInfo.start, origin!=null?origin.check:null);
          Long arrivalUtcMs = EventUtils.parseDateTime(flightInfo.end, destination!=null?destination.check:null); 

			String lastUpdateLabel=EventUtils.translate("Stand {0}", EventUtils.formatTime(now, null));
          // pos supplies lat, lon and the other live values, and verlauf supplies start, ende and
          // landung. Either may be absent, and the branches below are chosen by which ones are
          // present.
          JSONObject position = result.optJSONObject("pos"); JSONObject travel = result.optJSONObject("verlauf"); Long trackStartUtc = EventUtils.optLongOrNull(travel, "start"); String trackStartLabel = null;
          if (trackStartUtc!=null) trackStartLabel = EventUtils.translate("Start {0} Uhr", EventUtils.formatTime((long)trackStartUtc, origin!=null?origin.check:null));
          BoolRef landedFlag = (BoolRef)this.flagHolder;

          if (position!=null) { double latitude = position.optDouble("lat"); double longitude = position.optDouble("lon"); Double track = EventUtils.optDoubleOrNull(position, "track"); 
            // A missing track value is sent as 0.0.
            EventUtils.pushPositionToWebView(eventDataset, context, resultHolder, latitude, longitude,(track!=null?(double)track:0.0));

            // Example: alt 35000 gives Höhe 10668 m and gs 450 gives 833 km/h after rounding (450
            // × 1.852 = 833.4).
            ArrayList<String> parts = new ArrayList(); Number altFt = EventUtils.optDoubleOrNull(position, "alt");
            if (altFt!=null) parts.add(EventUtils.translate("Höhe {0} m", CollectionUtils.roundToInt(altFt.doubleValue()*0.3048))); //feet -> meters
            Number gsKt = EventUtils.optDoubleOrNull(position, "gs");
            if (gsKt!=null) parts.add(EventUtils.translate("{0} km/h", CollectionUtils.roundToInt(gsKt.doubleValue()*1.852))); //knots -> km/h
            String aircraftType = position.optString("typ");
            String registration = position.optString("reg"); if (!StringUtils.isBlank(aircraftType)) parts.add(aircraftType+(StringUtils.isBlank(registration)?"":" · "+registration));
            String callsign = position.optString("cs");
            // The flug value is used when cs is blank, so this part is added on every update,
            // possibly as an empty string.
            parts.add(StringUtils.isBlank(callsign) ? position.optString("flug"):callsign);
            if (trackStartLabel!=null) parts.add(trackStartLabel);

            // Great-circle distances in km from haversineKm, or null when that GeoPoint is null.
            Double distanceToDest = destination!=null ? EventUtils.haversineKm(latitude, longitude, destination.lat, destination.lon):null;
            Double distanceFromOrigin = origin!=null? EventUtils.haversineKm(latitude, longitude, origin.lat, origin.lon):null;
            if (distanceToDest!=null) parts.add(EventUtils.translate("noch {0} km bis {1}", CollectionUtils.roundToInt((double)distanceToDest), flightInfo.to));

            // On the ground, a point within 15 km of the destination counts as landed. Failing
            // that, a point within 15 km of the origin counts as not yet departed. A point 20 km
            // from both gets the plain Am Boden label.
            String statusLabel; if (position.optBoolean("boden")) { boolean landed=distanceToDest!=null&&(double)distanceToDest<15.0; 
            if (landed) { String c = destination!=null?destination.name:""; statusLabel = EventUtils.translate("\ud83d\udeec Gelandet in {0}", (StringUtils.isBlank(c)?flightInfo.to:c)); } else if (distanceFromOrigin!=null&&(double)distanceFromOrigin<15.0) { String c2 = origin!=null?origin.name:""; statusLabel=EventUtils.translate("\ud83d\udeeb Am Boden in {0}, noch nicht gestartet", (StringUtils.isBlank(c2) ? flightInfo.from : c2)); } else statusLabel = EventUtils.translate("Am Boden");

            statusView.setText(statusLabel);
            // The delay is in minutes past the scheduled arrival: now 1,200,000 ms after the
            // arrival gives 20.0 for describeDelay.
            timeView.setText(landed && arrivalUtcMs!=null?EventUtils.describeDelay((double)(now-(long)arrivalUtcMs)/60000.0, EventUtils.translate("Gelandet")):"");
            // In this task landedFlag is only ever set to true, here and in the ended-track case;
            // nothing here resets it.
            if (landed) landedFlag.value=true;
          } else { statusLabel = EventUtils.translate("\u2708\ufe0f In der Luft"); statusView.setText(statusLabel); Long etaUtc = EventUtils.optLongOrNull(position, "eta");
          // The ETA shows the service's arrival time in destination local time and, when both
          // times exist, its gap to the scheduled arrival; an eta 900,000 ms late yields 15.0
          // minutes.
          String eta = etaUtc!=null ? EventUtils.translate("Ankunft laut Flightradar24 etwa {0} Uhr Ortszeit", EventUtils.formatTime((long)etaUtc, destination!=null?destination.check:null)) : ""; if (etaUtc!=null && arrivalUtcMs!=null) eta = eta+" · "+EventUtils.describeDelay((double)(etaUtc-arrivalUtcMs)/60000.0, null); timeView.setText(eta); }
            // Parts are joined with a middle dot, and the Stand line with the current time goes
            // beneath them.
            detailView.setText(Lists.joinToString(parts, " · ", null, null, null, 62)+"\n"+lastUpdateLabel);
          } else { Long done = EventUtils.optLongOrNull(travel, "landung"); if (travel!=null&&travel.optBoolean("ende")&&done!=null) { statusView.setText(EventUtils.translate("\ud83d\udeec Gelandet um {0} Uhr Ortszeit", EventUtils.formatTime((long)done, destination!=null?destination.check:null))); timeView.setText(arrivalUtcMs!=null?EventUtils.describeDelay((double)(done-arrivalUtcMs)/60000.0, EventUtils.translate("Gelandet")):""); String summarize = trackStartLabel!=null ? trackStartLabel+"\n" : ""; detailView.setText(summarize+lastUpdateLabel); landedFlag.value=true; } else if (travel== null||trackStartUtc == null||travel.optBoolean("ende")) {  if (departureUtcMs!=null&&now<(long)departureUtcMs-1800000L)statusView.setText(EventUtils.translate("Noch nicht in der Luft")); else statusView.setText(EventUtils.translate("Gerade kein Signal")); timeView.setText(""); String cheaters = this.flightNumber; if (cheaters == null) cheaters = Lists.joinToString(host,", ",null,null,null,62); detailView.setText( EventUtils.translate("Flightradar24 kennt den Flug {0} gerade nicht. Daten gibt es erst, wenn das Flugzeug unterwegs ist.",cheaters)+"\n"+lastUpdateLabel); }
            else {
            	// Without pos the cases run in this order. An ended track with a landung time
            	// shows that landing and its delay, and sets landedFlag. No track, no start, or an
            	// ended track without landung shows Noch nicht in der Luft when now is more than
            	// 1,800,000 ms (30 minutes) before departure, otherwise Gerade kein Signal, naming
            	// flightNumber or the joined host list. Last, a started, unfinished track shows
            	// the flight as in the air with its start time, as here.
            	statusView.setText(EventUtils.translate("\u2708\ufe0f In der Luft")); timeView.setText(""); detailView.setText(EventUtils.translate("Gerade keine Position von Flightradar24, zum Beispiel über dem Meer. Start war um {0} Uhr Ortszeit.", EventUtils.formatTime((long)trackStartUtc, origin!= null ? origin.check : null)) + "\n" + lastUpdateLabel); }
          } } } break; } default: { if (readyFlag.value) {
  // inAir holds only when the status object exists, an is true and s equals frei; it becomes
  // airborneFlag for the next mode 0 run. The MapController is posted either way, but only when
  // readyFlag was set.
  JSONObject result = (JSONObject)this.json; boolean inAir = result != null && result.optBoolean("an") && Checks.eq(result.optString("s"), "frei"); this.airborneFlag.value=inAir; Context c = (Context)this.context; HostActivity html = (HostActivity)this.host;
			// When inAir, the LongRef is set to 120,000 ms (two minutes) and the status view shows
			// the data sources line.
			if (inAir) { ((LongRef)flagHolder).value=120_000L; String teASline = EventUtils.translate("Daten: Flightradar24 · Flughäfen: mwgg/Airports (MIT) · Fluglinien: Wikidata (CC0). Ankunftszeit laut Flightradar24, Verspätung im Vergleich zu deinen eigenen Zeiten, ohne Gewähr."); this.statusView.setText(teASline); PlanItem flightInfo=this.flightInfo;
					String departureTime = flightInfo.start; GeoPoint origin = this.origin; Long before = EventUtils.parseDateTime(departureTime, origin!= null ? origin.check : null); if (before!=null) {
          long flightScheduleTime=before; 
          long now = System.currentTimeMillis();
          // The YesterdayLoader starts only with a flight number and when now lies from 36 hours
          // (129,600,000 ms) before to 3 hours (10,800,000 ms) after scheduled departure; a noon
          // departure allows midnight the day before until 15:00. When not inAir, the status
          // object fills the LinearLayout through addFlightRadarSection instead.
          String flightNumber = this.flightNumber; if (flightNumber!=null&&flightScheduleTime-129_600_000L<=now&&flightScheduleTime+10_800_000L>=now) { html.getClass(); Workers.executor.execute(new YesterdayLoader(c, flightNumber, flightScheduleTime, html, readyFlag, destination, flightInfo, timeView, origin)); } } } else { EventUtils.addFlightRadarSection(c, (LinearLayout) this.result, result, html); }
        ((Handler)this.response).post((MapController)this.detailView);
      } break;}}	
 		}}
