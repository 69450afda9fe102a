/*
 * Confirms a delete by POSTing the room and id to "loeschen" through EventHelper.runRequest. The
 * RemoveItemCallback receives the container, scroll view, lists, holders and activity for handling
 * the result.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

public final class DeleteClickListener implements DialogInterface.OnClickListener {
	public final String room;
	public final String id;
	public final m.m_2 holder;
	public final MainActivity context;
	public final m.j_2 list;
	public final ScrollView scrollView;
	public final LinearLayout container;
	public final m.m_2 holder2;
	public final m.j_2 list2;

	public DeleteClickListener(LinearLayout container, ScrollView sv, String room,
			String id, m.j_2 list, m.j_2 list2, m.m_2 holder, m.m_2 holder2, MainActivity context) {
		this.room = room;
		this.id = id;
		this.holder = holder;
		this.context = context;
		this.list = list;
		this.scrollView = sv;
		this.container = container;
		this.holder2 = holder2;
		this.list2 = list2;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			JSONObject payload = new JSONObject().put("raum", this.room).put("id", this.id);
			EventHelper.runRequest(this.context, this.list, "POST", "loeschen",
					payload, new RemoveItemCallback(this.container, this.scrollView, this.id, this.room, this.list2,
							this.list, this.holder, this.holder2, this.context));
		} catch (Throwable t) {
			// JSONObject.put declares the checked JSONException; rethrow passes any throwable on
			// unchanged and unwrapped, and the outer throw is never reached.
			throw rethrow(t);
		}
	}

	// Rethrows checked exceptions unchanged.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so the
		// original throwable leaves without being declared.
		throw (T) thrown;
	}
}
