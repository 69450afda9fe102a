/*
 * Handles two kinds of chat server reply, chosen by the constructor used. The poll constructor
 * (switching 0) refreshes the message list and the "ich" object from a poll reply. The send
 * constructor (switching 1) applies the result of posting a message. Both share Ref holders with
 * the chat screen, so listState, selfState, busy and the flags are written here and read by
 * EventHelper.renderMessages. The input, json and messagesState fields hold different kinds of
 * object per mode, so every cast depends on switching matching the constructor. Any Throwable from
 * either branch leaves through rethrow.
 */
package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatPollHandler implements Function2 {
   /**
    * Set only by the constructors: 0 for poll replies, 1 for send replies.
    */
   public final int switching;
   public final Ref.BooleanRef busy;
   /**
    * In send mode, this is the message EditText. In poll mode, it is a Ref holding the last "ich"
    * JSON string, used to detect changes.
    */
   public final Object input;
   public final ScrollView scrollView;
   /**
    * In send mode, this is the JSONObject whose "name" is blanked. In poll mode, it is a Ref
    * holding the renderBottom function.
    */
   public final Object json;
   /**
    * In poll mode, this holds a function run first for every reply. In send mode, it holds the
    * renderBottom function.
    */
   public final Ref.ObjectRef messagesState;
   public final Ref.ObjectRef listState;
   public final LinearLayout container;
   public final MainActivity context;
   public final Ref.ObjectRef selfState;
   /**
    * In poll mode, this marks that a failure toast has already been shown.
    */
   public final Ref.BooleanRef loading;
   public final String roomName;
   public final Ref.BooleanRef bottomState;

   public ChatPollHandler(EditText input, LinearLayout container, ScrollView scrollView, String roomName, Ref.BooleanRef busy, Ref.BooleanRef loading, Ref.BooleanRef bottomState, Ref.ObjectRef messagesState, Ref.ObjectRef listState, Ref.ObjectRef selfState, JSONObject json, MainActivity context) {
      this.switching = 1;
      this.busy = busy;
      this.input = input;
      this.scrollView = scrollView;
      this.json = json;
      this.messagesState = messagesState;
      this.listState = listState;
      this.container = container;
      this.context = context;
      this.selfState = selfState;
      this.loading = loading;
      this.roomName = roomName;
      this.bottomState = bottomState;
   }

   public ChatPollHandler(LinearLayout container, ScrollView scrollView, String roomName, Ref.BooleanRef busy, Ref.BooleanRef loading, Ref.BooleanRef bottomState, Ref.ObjectRef messagesState, Ref.ObjectRef listState, Ref.ObjectRef selfState, Ref.ObjectRef input, Ref.ObjectRef json, MainActivity context) {
      this.switching = 0;
      this.messagesState = messagesState;
      this.container = container;
      this.context = context;
      this.busy = busy;
      this.loading = loading;
      this.listState = listState;
      this.selfState = selfState;
      this.input = input;
      this.json = json;
      this.scrollView = scrollView;
      this.bottomState = bottomState;
      this.roomName = roomName;
   }

   public final Object invoke(Object first, Object second) {
      try {
         switch(this.switching) {
            case 0: {
               int status = (Integer)first;
               JSONObject response = (JSONObject)second;
               // The function in messagesState then runs before the status is examined, so it
               // fires on 404, failure and success alike. Its element must be set, or the cast
               // call fails with a NullPointerException.
               Intrinsics.checkNotNullParameter(response, "j");
               ((Function0)(this.messagesState.element)).invoke();
               LinearLayout container = this.container;
               Ref.BooleanRef busy = this.busy;
               MainActivity context = this.context;
               // A 404 replaces all message views with a single text: the server's "fehler" text
               // unless u.i_2.F holds for it. Within this branch, busy is assigned only here.
               if (status == 404) {
                  container.removeAllViews();
                  String error = response.optString("fehler");
                  String message = error;
                  if (u.i_2.F(error)) {
                     message = EventHelper.formatText("Diesen Chatraum gibt es nicht mehr.");
                  }

                  container.addView(ViewHelper.createTextView(context, message, 14.0F, context.getPalette().slate, false), ViewHelper.marginParams(context, 0, 0, 0, 12, 0, 0, 55));
                  busy.element = false;
               } else {
                  Ref.BooleanRef loading = this.loading;
                  if (status != 200) {
                     // The error toast is shown only once until a poll succeeds again.
                     if (!loading.element) {
                        String error = response.optString("fehler");
                        String message = error;
                        if (u.i_2.F(error)) {
                           message = EventHelper.formatText("Der Chat ist gerade nicht erreichbar.");
                        }

                        EventHelper.showToast(context, message);
                     }

                     loading.element = true;
                  } else {
                     loading.element = false;
                     // A missing "nachrichten" array yields b.q_2.a. Otherwise, entries for which
                     // optJSONObject returns null are skipped, so an array of five items with one
                     // plain string among them gives a list of four.
                     JSONArray items = response.optJSONArray("nachrichten");
                     Object messages;
                     if (items == null) {
                        messages = b.q_2.a;
                     } else {
                        r.a_2 range = a.d_2.t(0, items.length());
                        ArrayList list = new ArrayList();
                        Iterator iterator = range.iterator();

                        while(((r.b_2)iterator).c) {
                           JSONObject item = items.optJSONObject(((r.b_2)iterator).a());
                           if (item != null) {
                              list.add(item);
                           }
                        }

                        messages = list;
                     }

                     // renderMessages receives the Refs rather than the values, so both are stored
                     // before it is called.
                     Ref.ObjectRef listState = this.listState;
                     listState.element = messages;
                     JSONObject self = response.optJSONObject("ich");
                     Ref.ObjectRef selfState = this.selfState;
                     selfState.element = self;
                     EventHelper.renderMessages(this.scrollView, container, listState, context, selfState, this.bottomState, this.roomName, busy);
                     // Comparing the serialized "ich" object with the last one stored means
                     // renderBottom runs only when that object's content has changed.
                     String selfJson = ((JSONObject)selfState.element).toString();
                     Intrinsics.checkNotNullExpressionValue(selfJson, "toString(...)");
                     Ref.ObjectRef lastSelf = (Ref.ObjectRef)this.input;
                     if (!selfJson.equals(lastSelf.element)) {
                        lastSelf.element = selfJson;
                        Object renderBottom = ((Ref.ObjectRef)this.json).element;
                        // renderBottom must be assigned before a changed "ich" arrives; otherwise
                        // the Kotlin uninitialized-property exception is raised.
                        if (renderBottom == null) {
                           Intrinsics.throwUninitializedPropertyAccessException("renderBottom");
                           throw null;
                        }

                        ((Function0)(renderBottom)).invoke();
                     }
                  }
               }

               return Unit.INSTANCE;
            }
            default: {
               int status = (Integer)first;
               JSONObject response = (JSONObject)second;
               Intrinsics.checkNotNullParameter(response, "j");
               // busy is released before the status check, so it ends up false after success and
               // failure alike.
               this.busy.element = false;
               MainActivity context = this.context;
               // The input text is cleared only on 200, so a failed send keeps what was typed. A
               // reply without "nachricht" still re-renders the current list but adds nothing to
               // it.
               if (status == 200) {
                  ((EditText)(this.input)).setText("");
                  JSONObject message = response.optJSONObject("nachricht");
                  Ref.ObjectRef listState = this.listState;
                  if (message != null) {
                     listState.element = b.i_2.L((Collection)(listState.element), message);
                  }

                  ScrollView scrollView = this.scrollView;
                  EventHelper.renderMessages(scrollView, this.container, listState, context, this.selfState, this.bottomState, this.roomName, this.busy);
                  // The scroll is posted rather than called, so it runs later on the UI thread,
                  // after the re-rendered rows are laid out, and reaches the new bottom.
                  scrollView.post(new ScrollToEndRunnable(scrollView, 2));
               } else {
                  // When the server sets "nameFehlt", the stored name is blanked and renderBottom
                  // runs before the error shows. showServerError runs for every non-200 reply.
                  if (response.optBoolean("nameFehlt")) {
                     ((JSONObject)(this.json)).put("name", "");
                     Object renderBottom = this.messagesState.element;
                     if (renderBottom == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("renderBottom");
                        throw null;
                     }

                     ((Function0)(renderBottom)).invoke();
                  }

                  EventHelper.showServerError(context, response);
               }

               return Unit.INSTANCE;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Passes checked exceptions such as JSONException on without wrapping them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
