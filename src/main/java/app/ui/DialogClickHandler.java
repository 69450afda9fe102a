/*
 * Handles a dialog button in one of three ways, chosen by the constructor that built it. The
 * shared fields data, target and extra are cast back to the types that constructor stored, so kind
 * and the field types must stay in step.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import b.Lists2;
import m.Holder;

// Dialog button handler: kind 0 adds the chosen items to the trip, kind 1 starts background work, any other kind sets start and end of the trip.
public final class DialogClickHandler implements DialogInterface.OnClickListener {
		public final int kind; public final HostActivity activity; public final Object data, target; public final Serializable extra;
 
		public DialogClickHandler(AlertDialog start, String end, Holder ctx, HostActivity ac) { 
			this.kind=1;this.activity=ac; this.data=end; this.target=start; this.extra=ctx;}
 
		public DialogClickHandler(String s, String e, HostActivity ac, Trip tr) { 
			this.kind=2;this.target=tr; this.data=s; this.extra=e; this.activity=ac;}
 
		public DialogClickHandler(List items, HostActivity ac, Trip itr, boolean[] ck) { 
			this.kind=0;this.data=items; this.activity=ac; this.target=itr; this.extra=ck;}
 
		@Override
		public final void onClick(DialogInterface dialog, int which) { switch(this.kind) { 
		
			// getClass() throws NullPointerException for a null activity before any work is
			// queued; the work itself runs on Workers.executor, off the UI thread.
			case 1: {  activity.getClass(); Workers.executor.execute(new BackgroundWork(activity,(String)data, (AlertDialog)target,  (Holder)extra,5)); break;}

			default: { Trip tr = (Trip)target; tr.start = (String)data; tr.end = (String)extra; 
				HolidayStore.INSTANCE.save(activity, tr); TripLayouts.renderScreen(activity, null); break;}

			case 0: { ArrayList added = new ArrayList(); int idx=0;
				List items = (List)data; Trip itr = (Trip)target; boolean[] chosen = (boolean[])extra;
				// chosen is read at the same index as items, so it must be at least as long as the
				// list; the idx<0 check only guards int overflow.
				for(Object o : items) { if(idx<0) { Lists2.throwIndexOverflow(); throw null; } PlanItem it = (PlanItem) o; if(chosen[idx]) { itr.plan.add(it); added.add(it); } idx+=1; } 
				// Saving, redrawing, the singular or plural toast and the train offer happen only
				// when at least one item was ticked.
				int n = added.size(); if(n>0) {	HolidayStore.INSTANCE.save(activity, itr); TripLayouts.renderScreen(activity, null);
					EventUtils.showToast(activity, n==1 ? EventUtils.translate("{0} Eintrag übernommen", n) : EventUtils.translate("{0} Einträge übernommen", n)); 
	      	ItineraryUtils.offerTrainConversion(added, activity, itr); }
				break;}
			}}
  }
