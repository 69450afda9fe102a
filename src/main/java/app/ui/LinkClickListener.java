/*
 * Opens a stored URL, using the activity it was built with, when a view is clicked.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

// Mode 0 opens the link through EventUtils, any other mode with an ACTION_VIEW intent.
  public final class LinkClickListener implements View.OnClickListener {
  	public final int mode;
    public final HostActivity activity; 
		public final String url; 
    public LinkClickListener(HostActivity a, String u, int dir) { this.mode=(dir); this.activity=a; this.url=u; }
    @Override
    public final void onClick(View v) {
	    switch (mode) {
	      case 0: EventUtils.openLink(activity, url); break;
		    default: { 
		    	Context c = activity; String u = url; 
		    	// Any exception from startActivity, such as no app that can handle the URI, is
		    	// caught and dropped, so the click then does nothing.
		    	try { c.startActivity(new Intent(Intent.ACTION_VIEW, 
		    		Uri.parse(u))); } catch(Exception e) { } 
		    	break; 
		    }
	    }
	 }}
