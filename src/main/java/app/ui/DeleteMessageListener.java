/*
 * A click asks for confirmation before a message is deleted. It builds an AlertDialog with a
 * "Löschen" positive button and passes the builder, with the "Abbrechen" label, to m.d_2.f.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class DeleteMessageListener implements View.OnClickListener {
   public final MainActivity context;
   public final String key;
   public final String label;
   public final m.m_2 state;
   public final m.j_2 list;
   public final ScrollView scrollView;
   public final LinearLayout container;
   public final m.m_2 otherState;
   public final m.j_2 callback;

   public DeleteMessageListener(LinearLayout container, ScrollView scrollView, String key, String label, m.j_2 list, m.j_2 callback, m.m_2 state, m.m_2 otherState, MainActivity context) {
      this.context = context;
      this.key = key;
      this.label = label;
      this.state = state;
      this.list = list;
      this.scrollView = scrollView;
      this.container = container;
      this.otherState = otherState;
      this.callback = callback;
   }

   @Override
   public final void onClick(View view) {
      MainActivity context = this.context;
      AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(EventHelper.formatText("Deine Nachricht löschen?"));
      String confirm = EventHelper.formatText("Löschen");
      // The click itself deletes nothing. Every captured value goes to DeleteClickListener, which
      // runs only when the positive button is pressed.
      AlertDialog.Builder withConfirm = builder.setPositiveButton(confirm, new DeleteClickListener(this.container, this.scrollView, this.key, this.label, this.list, this.callback, this.state, this.otherState, context));
      m.d_2.f("Abbrechen", new Object[0], withConfirm, null);
   }
}
