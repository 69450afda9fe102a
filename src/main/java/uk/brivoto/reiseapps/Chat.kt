/*
 * Shows a chat room for a Pride in a full-screen dialog and opens the account login in the
 * browser. openChat keeps all its state in local variables that its nested functions share. call
 * runs a server request in the background and hands the result back only while the dialog is open.
 * load polls the room every five seconds and fills items (the messages) and ich (the account
 * record). renderList and renderBottom then rebuild the message list and the input area from that
 * state. Delete, report, name and send actions go through call, change items or ich, and
 * re-render. Dismissing the dialog clears open and removes the pending poll, which ends the loop.
 */
package uk.brivoto.reiseapps

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Opens a browser page with a login state from Sync.newLoginState, URL-encoded into the s query
 * parameter.
 */
fun MainActivity.kontoLogin() {
    val s = Sync.newLoginState(this)
    try {
        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("${Sync.LOGIN_URL}?s=${Uri.encode(s)}")
        ))
    } catch (_: ActivityNotFoundException) {
        toast(t("Kein Browser gefunden"))
    }
}

/** Chatraum zu einer Pride: lesen kann jede und jeder, schreiben nur mit Konto.
 *  Die Liste wird alle 5 Sekunden neu geladen, solange der Dialog offen ist. */
fun MainActivity.openChat(pr: Pride) {
    // The room id goes into every request body and into the poll query.
    val s = ChatRoom.id(pr)
    val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar)

    // Replaced as a whole on each successful poll, and edited locally after a delete, report or
    // send so the change shows without waiting for the next poll.
    var items: List<JSONObject> = emptyList()
    // Account record from the last successful poll; it stays null until then, and renderBottom
    // shows nothing while it is null.
    var ich: JSONObject? = null
    // Cleared on dismiss or on a 404; it gates both the delivery of call results and the polling
    // loop.
    var open = true
    var lastJson = ""
    // Forces a scroll to the bottom on the first render even though the list was not at the bottom
    // before.
    var scrollPending = true
    var failShown = false

    // Server-Aufruf im Hintergrund; das Ergebnis kommt nur an, solange der Dialog offen ist.
    fun call(method: String, path: String, body: JSONObject?, onResult: (Int, JSONObject) -> Unit) {
        // Any exception becomes code 0 with an empty object, so callers treat it as a non-200
        // failure, and error() falls back to the generic text.
        io.execute {
            val res = try {
                Sync.chat(this, method, path, body)
            } catch (e: Exception) {
                Pair(0, JSONObject())
            }
            // Results run on main and are dropped once the dialog is closed, so views of a
            // dismissed dialog are never touched.
            main.post { if (open) onResult(res.first, res.second) }
        }
    }

    fun error(res: JSONObject) {
        val e = res.optString("fehler")
        toast(if (e.isNotBlank()) e else t("Das hat nicht geklappt."))
    }

    val content = vbox()
    content.setPadding(dp(14), dp(10), dp(14), 0)
    content.addView(label("${PrideUtil.whenLabel(pr)} · ${pr.city}", 13f, p.sub))
    content.addView(label(t("Nachrichten verschwinden nach 24 Stunden von selbst. " +
        "Bitte respektvoll bleiben: keine Beleidigungen, keine Werbung, keine Daten " +
        "anderer Personen. Unpassendes kannst du melden."),
        12f, p.sub), lp(top = 6, bottom = 6))

    val listBox = vbox()
    val scroll = ScrollView(this).apply { addView(listBox) }
    // Height 0 with weight 1 lets the scroll view take all leftover height, which keeps the input
    // area pinned below it.
    content.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
    val bottom = vbox()
    content.addView(bottom, lp(top = 6, bottom = 6))

    fun renderList() {
        // Nur nachscrollen, wenn die Liste schon unten war oder beim ersten Aufbau
        // (scrollPending), damit beim Lesen älterer Nachrichten nichts wegspringt.
        val wasAtBottom = !scroll.canScrollVertically(1)
        // Every render discards and rebuilds all message views, which also removes the loading or
        // empty-room label.
        listBox.removeAllViews()
        if (items.isEmpty()) {
            listBox.addView(label(
                t("Noch keine Nachrichten in den letzten 24 Stunden. Schreib die erste!"),
                14f, p.sub), lp(top = 12, bottom = 12))
        }
        val timeFmt = DateFormat.getTimeInstance(DateFormat.SHORT, I18n.locale())
        val dowFmt = SimpleDateFormat("EE", I18n.locale())
        // The compact ROOT-locale day string is used only to compare calendar days, not for
        // display.
        val daySame = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
        for (m in items) {
            val eigen = m.optBoolean("eigen")
            val bubble = vbox().apply {
                background = round(if (eigen) p.accentSoft else p.card, 16f, p.divider)
                setPadding(dp(12), dp(8), dp(12), dp(8))
            }
            val head = hbox().apply { gravity = Gravity.CENTER_VERTICAL }
            // "t" is read as epoch milliseconds; a missing value gives 0.
            val d = Date(m.optLong("t"))
            val stamp = buildString {
                // A weekday abbreviation is put before the time only when the message is from a
                // different day than today, so today's messages show the time alone.
                if (daySame.format(d) != daySame.format(Date())) append("${dowFmt.format(d)} ")
                append(timeFmt.format(d))
            }
            head.addView(label(m.optString("n"), 13f, p.text, true))
            head.addView(label("  $stamp", 12f, p.sub),
                LinearLayout.LayoutParams(0, -2, 1f))
            // The server id identifies the message for delete and report and for filtering it out
            // of items.
            val mid = m.optString("id")
            if (eigen) {
                head.addView(label(t("Löschen"), 12f, p.accent, true).apply {
                    setPadding(dp(8), dp(4), 0, dp(4))
                    setOnClickListener {
                        AlertDialog.Builder(this@openChat)
                            .setMessage(t("Deine Nachricht löschen?"))
                            .setPositiveButton(t("Löschen")) { _, _ ->
                                call("POST", "loeschen",
                                    JSONObject().put("raum", s).put("id", mid)) { code, res ->
                                    if (code == 200) {
                                        // Removes the message locally right away; the next poll
                                        // then confirms the list from the server.
                                        items = items.filter { it.optString("id") != mid }
                                        renderList()
                                    } else error(res)
                                }
                            }
                            .setNegativeButton(t("Abbrechen"), null).show()
                    }
                })
            } else {
                val gemeldetSchon = m.optBoolean("gemeldet")
                // Reporting is offered only for a signed-in account, so nothing shows before the
                // first poll fills ich.
                if ((ich?.optBoolean("angemeldet") == true)) {
                    head.addView(label(
                        if (gemeldetSchon) t("Gemeldet") else t("Melden"),
                        12f, if (gemeldetSchon) p.sub else p.accent, true
                    ).apply {
                        setPadding(dp(8), dp(4), 0, dp(4))
                        // An already reported message gets a grey label with no click handler.
                        if (!gemeldetSchon) setOnClickListener {
                            val grund = EditText(this@openChat).apply {
                                setHint(t("Grund (freiwillig)"))
                                // The reason is capped at 200 characters and may be left empty.
                                filters = arrayOf(InputFilter.LengthFilter(200))
                            }
                            fun melden(grundText: String) {
                                call("POST", "melden",
                                    JSONObject().put("raum", s).put("id", mid)
                                        .put("grund", grundText)) { code, res ->
                                    if (code == 200) {
                                        // Marking the local JSON switches the label to "Gemeldet"
                                        // at once; if the reply says ausgeblendet, the message is
                                        // also removed from the list.
                                        m.put("gemeldet", true)
                                        if (res.optBoolean("ausgeblendet")) {
                                            items = items.filter { it.optString("id") != mid }
                                        }
                                        renderList()
                                        toast(t("Danke, die Meldung ist angekommen."))
                                    } else error(res)
                                }
                            }
                            AlertDialog.Builder(this@openChat)
                                .setTitle(t("Nachricht melden?"))
                                .setView(vbox().apply {
                                    setPadding(dp(20), dp(4), dp(20), 0)
                                    addView(grund)
                                })
                                .setPositiveButton(t("Melden")) { _, _ ->
                                    melden(grund.text.toString())
                                }
                                .setNegativeButton(t("Abbrechen"), null)
                                .show()
                        }
                    })
                }
            }
            bubble.addView(head)
            bubble.addView(label(m.optString("x"), 15f, p.text).apply {
                // Selectable so the text can be copied.
                setTextIsSelectable(true)
            }, lp(top = 2))
            listBox.addView(bubble, LinearLayout.LayoutParams(-1, -2).apply {
                // Eigene Nachrichten rechtsbündig, andere linksbündig.
                setMargins(if (eigen) dp(36) else 0, dp(3), if (eigen) 0 else dp(36), dp(3))
            })
        }
        // wasAtBottom was taken before the rebuild; canScrollVertically(1) is false only at the
        // bottom. The scroll is posted so that it runs after the new views are laid out.
        if (wasAtBottom || scrollPending) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        scrollPending = false
    }

    // Picks one of four states from ich, in this order: not signed in, blocked, no name yet, ready
    // to write; a blocked account without a name therefore shows the blocked text.
    fun renderBottom() {
        bottom.removeAllViews()
        val me = ich ?: return
        if (!me.optBoolean("angemeldet")) {
            bottom.addView(label(t("Lesen kann jede und jeder. Zum Schreiben brauchst du " +
                "ein Konto (Passkey oder Google)."), 13f, p.sub))
            bottom.addView(hbox().apply {
                // The chip starts kontoLogin; once the browser login is done, a later poll brings
                // a changed ich, and the area is rebuilt.
                addView(chip(t("🔐 Anmelden"), on = true) { kontoLogin() },
                    lp(-2))
            }, lp(top = 6))
        } else if (me.optBoolean("gesperrt")) {
            bottom.addView(label(t("Dein Konto kann in den Chaträumen nicht mehr schreiben."),
                13f, p.sub))
        } else if (me.optString("name").isBlank()) {
            bottom.addView(label(t("Wähle zuerst einen Namen, unter dem andere deine " +
                "Nachrichten sehen (2 bis 24 Zeichen, nicht dein echter Name nötig):"),
                13f, p.sub))
            val nameRow = hbox().apply { gravity = Gravity.CENTER_VERTICAL }
            val nameInput = EditText(this@openChat).apply {
                // Only the upper bound of 24 is enforced here; a shorter name is sent as typed,
                // and any rejection is shown by error().
                filters = arrayOf(InputFilter.LengthFilter(24))
                setSingleLine()
                setTextColor(p.text)
            }
            nameRow.addView(nameInput, LinearLayout.LayoutParams(0, -2, 1f))
            nameRow.addView(chip(t("Speichern"), on = true) {
                call("POST", "name", JSONObject().put("name", nameInput.text.toString())) { code, res ->
                    if (code == 200) {
                        // Storing the name from the reply in the current ich switches the
                        // area to the writing state on the next renderBottom.
                        ich?.put("name", res.optString("name"))
                        renderBottom()
                    } else error(res)
                }
            }, lp(-2, left = 8))
            bottom.addView(nameRow)
        } else {
            val inputRow = hbox().apply { gravity = Gravity.BOTTOM }
            val messageInput = EditText(this@openChat).apply {
                hint = t("Nachricht an alle in diesem Raum")
                setHintTextColor(p.sub)
                setTextColor(p.text)
                filters = arrayOf(InputFilter.LengthFilter(500))
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                maxLines = 4
            }
            inputRow.addView(messageInput, LinearLayout.LayoutParams(0, -2, 1f))
            // Verhindert doppeltes Absenden, solange eine Antwort aussteht.
            var sending = false
            inputRow.addView(chip(t("Senden"), on = true) {
                val text = messageInput.text.toString().trim()
                // Blank text and clicks while a send is pending are ignored.
                if (text.isEmpty() || sending) return@chip
                sending = true
                call("POST", "senden", JSONObject().put("raum", s).put("text", text)) { code, res ->
                    sending = false
                    if (code == 200) {
                        messageInput.setText("")
                        // Appends the returned message at once; the next poll replaces the list
                        // with server data anyway.
                        res.optJSONObject("nachricht")?.let { items = items + it }
                        renderList()
                        // After one's own send the list always scrolls to the bottom, whatever the
                        // earlier position.
                        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
                    } else {
                        // If the server reports a missing name, the local name is cleared so the
                        // name prompt appears.
                        if (res.optBoolean("nameFehlt")) { ich?.put("name", ""); renderBottom() }
                        error(res)
                    }
                }
            }, lp(-2, left = 8))
            bottom.addView(inputRow)
            val whoRow = hbox()
            whoRow.addView(label(t("Du schreibst als {0}.", me.optString("name")) + "  ",
                12f, p.sub))
            whoRow.addView(label(t("Name ändern"), 12f, p.accent, true).apply {
                // Clearing the name only locally switches to the name prompt; nothing is sent
                // until Speichern is pressed.
                setOnClickListener { ich?.put("name", ""); renderBottom() }
            })
            bottom.addView(whoRow, lp(top = 4))
        }
    }

    // lateinit lets the Runnable refer to itself when it reschedules.
    lateinit var load: Runnable
    load = Runnable {
        // Stops the loop once the dialog was dismissed or the room got a 404.
        if (!open) return@Runnable
        call("GET", "raum?r=${s}", null) { code, res ->
            if (code == 404) {
                listBox.removeAllViews()
                listBox.addView(label(res.optString("fehler").ifBlank {
                    t("Diesen Chatraum gibt es nicht mehr.")
                }, 14f, p.sub), lp(top = 12))
                // A 404 ends polling: the run already scheduled below returns at once without
                // rescheduling, and later results are dropped.
                open = false
            } else if (code != 200) {
                // Fehler nur einmal melden, bis wieder eine gültige Antwort ankommt.
                if (!failShown) {
                    toast(res.optString("fehler").ifBlank { t("Der Chat ist gerade nicht erreichbar.") })
                }
                // For example, three failed polls in a row show one toast; after a 200, the next
                // failure shows a toast again.
                failShown = true
            } else {
                failShown = false
                // A missing array gives an empty list; entries that are not objects are skipped by
                // mapNotNull.
                items = (0 until (res.optJSONArray("nachrichten")?.length() ?: 0)).mapNotNull {
                    res.optJSONArray("nachrichten")?.optJSONObject(it)
                }
                ich = res.optJSONObject("ich")
                renderList()
                // Eingabebereich nur neu aufbauen, wenn sich die Kontodaten geändert haben —
                // sonst ginge eine begonnene Eingabe bei jedem Neuladen verloren.
                val meJson = ich!!.toString()
                if (meJson != lastJson) { lastJson = meJson; renderBottom() }
            }
        }
        // The next poll is scheduled as soon as the request starts, not when it answers, so a slow
        // reply can overlap the next request.
        main.postDelayed(load, 5000)
    }
    // Placeholder until the first renderList clears listBox.
    listBox.addView(label(t("Lädt …"), 14f, p.sub), lp(top = 12))

    val root = vbox()
    root.setBackgroundColor(p.bg)
    val header = hbox()
    header.gravity = Gravity.CENTER_VERTICAL
    header.setPadding(dp(16), dp(10), dp(12), dp(6))
    header.addView(label("💬 ${pr.name}", 16f, p.text, true),
        LinearLayout.LayoutParams(0, -2, 1f))
    // Dismissing fires the dismiss listener, which stops polling.
    header.addView(chip(t("Schließen"), on = true) { dialog.dismiss() }, lp(-2))
    root.addView(header)
    root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
    dialog.setContentView(root)

    // Vollbild-Dialog, der die Systemleisten, die Tastatur und Aussparungen selbst als Abstand berücksichtigt.
    dialog.window?.let { w ->
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The window draws its own background and, with decor fitting turned off, extends behind
        // the system bars; the insets listener below then pads root.
        w.setBackgroundDrawable(ColorDrawable(p.bg))
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        @Suppress("DEPRECATION")
        w.setDecorFitsSystemWindows(false)
        root.setOnApplyWindowInsetsListener { v, ins ->
            val bars = ins.getInsets(
                WindowInsets.Type.systemBars() or
                    WindowInsets.Type.ime() or
                    WindowInsets.Type.displayCutout()
            )
            // Padding by the combined bars, keyboard and cutout keeps the header and the input row
            // visible; returning CONSUMED stops child views from applying the same insets again.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsets.CONSUMED
        }
    }
    // Wird der Verlauf kleiner (Tastatur geht auf), während ein Eingabefeld den Fokus hat,
    // nach unten scrollen.
    var lastScrollHeight = 0
    // The first layout only records the height, because lastScrollHeight is still 0; later
    // shrinking with an EditText focused scrolls to the bottom.
    scroll.viewTreeObserver.addOnGlobalLayoutListener {
        val h = scroll.height
        if (lastScrollHeight != 0 &&
            h < lastScrollHeight &&
            root.findFocus() is EditText) {
            scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        }
        lastScrollHeight = h
    }
    // Removes the pending poll; requests already running still finish, but their results are
    // dropped by the open check in call.
    dialog.setOnDismissListener { open = false; main.removeCallbacks(load) }
    dialog.show()
    // Runs the first poll at once, and it schedules all later ones itself.
    load.run()
}
