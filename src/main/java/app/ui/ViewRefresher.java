/*
 * Applies a new string value. It stores the value in state.b, rebuilds the results in
 * itemContainer through AppUtils.populateResults with the captured items, selection set, dialog
 * and callback, and scrolls back to the top.
 */
package app.ui;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashSet;
import java.util.List;

public final class ViewRefresher implements Function1 {
   public final m.m_2 state;
   public final ScrollView scrollView;
   public final LinearLayout itemContainer;
   public final List items;
   public final MainActivity context;
   public final HashSet selectedKeys;
   public final m.m_2 otherState;
   public final Dialog dialog;
   public final l.p_2 callback;

   public ViewRefresher(Dialog dialog, LinearLayout itemContainer, ScrollView scrollView, HashSet selectedKeys, List items, l.p_2 callback, m.m_2 state, m.m_2 otherState, MainActivity context) {
      this.state = state;
      this.scrollView = scrollView;
      this.itemContainer = itemContainer;
      this.items = items;
      this.context = context;
      this.selectedKeys = selectedKeys;
      this.otherState = otherState;
      this.dialog = dialog;
      this.callback = callback;
   }

   @Override
   public final Object invoke(Object value) {
      String it = (String) value;
      // checkNotNullParameter throws NullPointerException on null, so state.b is never set to null
      // here.
      Intrinsics.checkNotNullParameter(it, "it");
      m.m_2 state = this.state;
      // The value is stored before the rebuild, so populateResults, which gets this same state,
      // sees it.
      state.b = it;
      AppUtils.populateResults(this.itemContainer, state, this.items, this.context, this.selectedKeys, this.otherState, this.dialog, this.callback);
      // Resetting the scroll shows the rebuilt list from its first item rather than at the old
      // offset.
      this.scrollView.scrollTo(0, 0);
      return Unit.INSTANCE;
   }
}
