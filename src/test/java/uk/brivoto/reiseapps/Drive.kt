package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Drives MainActivity as a user does: taps views by their text, answers dialogs (the test classes share it). */
internal object Drive {
    /** Starts MainActivity as Android does, with the stand-in servers up. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        Stubs.up()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
    /** [settled]: also waits out the dataset check that the start begins. */
    fun start(intent: Intent? = null, settled: Boolean = false): MainActivity =
        launch(intent).get().also { a -> if (settled) waitFor(a = a) { !a.updating } }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("app", 0)!!
    /** No dataset check at the next start. */
    fun quiet() = prefs().edit().putLong("lastCheck", System.currentTimeMillis()).commit()
    /** The [n]-th view (in layout order) whose text or hint reads [text]. */
    fun find(v: View, text: String, n: Int = 0): View? =
        views(v, TextView::class.java).filter { it.text.toString() == text || it.hint?.toString() == text }.getOrNull(n)
    private fun at(root: View, text: String, n: Int, ok: (View) -> Boolean): View {
        var v = find(root, text, n) ?: error("'$text' not in ${texts(root)}")
        while (!ok(v)) v = v.parent as View
        return v
    }
    /** The nearest view around the text that listens to clicks: where a finger's tap lands. */
    fun row(root: View, text: String, n: Int = 0) = at(root, text, n) { it.hasOnClickListeners() }
    fun tap(root: View, text: String, n: Int = 0) { row(root, text, n).performClick(); idle() }
    fun longPress(root: View, text: String) { at(root, text, 0) { it.isLongClickable }.performLongClick(); idle() }
    fun <T : View> views(v: View, c: Class<T>): List<T> = (if (c.isInstance(v)) listOf(c.cast(v)) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), c) } } ?: emptyList())
    fun views(v: View) = views(v, View::class.java)
    fun type(root: View, text: String, i: Int = 0) { views(root, EditText::class.java)[i].setText(text); idle() }
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    fun dialog(title: String): AlertDialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .last { it.isShowing && shadowOf(it).title.toString().contains(title) }
    fun item(i: Int) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); idle() }
    fun pick(d: AlertDialog, item: String) { shadowOf(d).clickOnItem(shadowOf(d).items.indexOfFirst { it.toString() == item }); idle() }
    /** Runs the main looper, and first [a]'s io work where given, until [cond] holds; a minute at the most. */
    fun waitFor(what: String = "", a: MainActivity? = null, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            a?.io?.submit {}?.get(60, TimeUnit.SECONDS)
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out: $what" + (a?.let { "; screen: " + texts(it.container) } ?: "") }
            Thread.sleep(50)
        }
    }
    /** Robolectric keeps Kotlin objects between tests; a new process starts with them unloaded. */
    fun freshProcess() = listOf(UserData::class.java to "entries", Trips::class.java to "list").forEach { (c, store) ->
        c.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        when (val s = c.getDeclaredField(store).apply { isAccessible = true }.get(null)) {
            is MutableMap<*, *> -> s.clear(); is MutableList<*> -> s.clear()
        }
    }
}
