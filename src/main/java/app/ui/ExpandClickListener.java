/*
 * Toggles an open section in a trip layout when a view is clicked, passing the stored container,
 * text and activity to TripLayouts.toggleOpenSection; every mode value leads to that same call.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

  public final class ExpandClickListener implements View.OnClickListener {
		public final int mode; public final String text; public final HostActivity activity; public final LinearLayout container;

    public ExpandClickListener(int dir, LinearLayout aContainer,String tx, HostActivity a) { this.mode=dir; this.text=tx; this.activity=a; this.container=aContainer;}
    @Override
    public final void onClick(View v) { HostActivity a=this.activity; switch(mode) { case 0: TripLayouts.toggleOpenSection(container, text, a);break; default: TripLayouts.toggleOpenSection(container, text, a);break;
  }}
  }
