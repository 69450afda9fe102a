/*
 * Turns a shared list of result items into six kinds of list rows: a count header, plain text
 * cards, labelled cards, expandable event cards, a "show all" card and small footnotes. The
 * adapter reads the list through the model holder on every call, so a list swapped into
 * model.element is what the next count, type and view lookup see. Each kind has its own view type,
 * so a recycled view handed back by the list always belongs to the same kind and its stored tag
 * can be cast and refilled. Event cards read expansion, saved state, chat counts and the
 * orientation flag at bind time, so every rebind shows the latest state.
 */
package app.ui

import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * model, orientation, chatCounts and showAllListener are mutable holders shared with the caller;
 * the adapter keeps only the holder, so the caller can swap the inner value without building a new
 * adapter. A null distanceCalc means event cards never show a distance.
 */
class ResultListAdapter(val model: Ref.ObjectRef<List<ResultItem>>, val context: MainActivity, val locationFormatter: MappingFunction,
                        val distanceCalc: KilometerMapper?, val orientation: Ref.ObjectRef<String?>,
                        country: Country, editor: SharedPreferences.Editor, val chatCounts: Ref.ObjectRef<Any?>,
                        val showAllListener: Ref.ObjectRef<Any?>) : BaseAdapter() {
    /**
     * Reads the current list size each time, so a list swapped into the holder is counted at once;
     * an empty list produces no rows.
     */
    override fun getCount(): Int = model.element.size

    override fun getItem(position: Int): Any = model.element[position]

    /**
     * The position doubles as the id, so ids follow positions and are not stable when the list
     * changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Rows are never selectable as whole items; clicks come only from listeners set on inner views
     * in getView.
     */
    override fun isEnabled(position: Int): Boolean = false

    override fun areAllItemsEnabled(): Boolean = false

    /**
     * Must match the six distinct numbers returned by getItemViewType, since the list keeps one
     * recycling pool per number.
     */
    override fun getViewTypeCount(): Int = 6

    /**
     * Maps each item class to its own number in 0..5, and the first matching check wins; any other
     * class throws, so the list may hold only these six kinds.
     */
    override fun getItemViewType(position: Int): Int = when (model.element[position]) {
        is IdResult -> 0
        is TextAction -> 1
        is TextLabel -> 2
        is FlaggedResult -> 3
        is IndexLabel -> 4
        is Label -> 5
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Dispatches on the item's class in the same order as getItemViewType and builds or refills
     * the matching row; the final throw is reached only for an unknown item class.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = model.element[position]
        val ctx = context
        // The count header is built fresh on each call and does not reuse convertView.
        if (item is IdResult) {
            val frame = FrameLayout(ctx)
            frame.setPadding(AppUtils.dpToPx(ctx, 24), AppUtils.dpToPx(ctx, 4)
                , AppUtils.dpToPx(ctx, 18), AppUtils.dpToPx(ctx, 6))
            val row = AppUtils.createRow(ctx)
            row.setGravity(Gravity.CENTER_VERTICAL)
            val count = item.count
            // Only a count of exactly 1 takes the singular text, so 0 or 5 use the plural form.
            val text: String = if (count == 1) EventHelper.formatText("{0} Termin", count)
            else EventHelper.formatText("{0} Termine", count)
            val tv = AppUtils.createTextView(ctx, text, 14f, ctx.styles.textColor, true)
            row.addView(tv, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            frame.addView(row, FrameLayout.LayoutParams(-1, -2))
            return frame
        }
        if (item is TextAction) {
            // A recycled row of this type carries its LayoutPair in the frame tag; a null
            // convertView or a missing tag leads to a fresh container.
            var outer: LayoutPair? = convertView?.tag as? LayoutPair
            if (outer == null) {
                outer = AppUtils.createContainer(ctx)
                val tv = AppUtils.createTextView(ctx, "", 14f, ctx.styles.secondaryTextColor, false)
                val lp = AppUtils.marginParams(ctx, 0, 0, 16, 10, 16, 10, 3)
                outer.layout.addView(tv, lp)
                // Storing the pair on the frame is what lets the next recycle of this view find it
                // again.
                outer.frame.tag = outer
            }
            val styles = ctx.styles
            // The card background is applied on every bind, not only on creation, with both first
            // and last flags set so the card stands alone.
            AppUtils.applyCardBackground(ctx, outer, true, true, styles.cardColor, styles.borderColor, 6)
            val tv = outer.layout.getChildAt(0) as TextView
            tv.text = item.text
            return outer.frame
        }
        if (item is TextLabel) {
            var outer: LayoutPair? = convertView?.tag as? LayoutPair
            if (outer == null) {
                outer = AppUtils.createContainer(ctx)
                val tv = AppUtils.createTextView(ctx, "", 13f, ctx.styles.secondaryTextColor, true)
                outer.layout.addView(tv)
                outer.frame.tag = outer
            }
            val styles = ctx.styles
            // The first and last flags come from the item, so a recycled card is redrawn with the
            // edges of its new position in the group.
            AppUtils.applyCardBackground(ctx, outer, item.isFirst, item.isLast, styles.cardColor, styles.borderColor, 6)
            val tv = outer.layout.getChildAt(0) as TextView
            tv.text = item.text
            // Margins are reset on every bind because the top margin depends on the item: 6 for
            // the first label of a group, 12 for any later one.
            tv.layoutParams = AppUtils.marginParams(
                ctx, 0, 0, 16, if (!item.isFirst) 12 else 6, 16
                , 2, 3)
            return outer.frame
        }
        if (item is FlaggedResult) {
            // When convertView brings no tagged pair, the whole event card is built once here and
            // its child views are kept in a PrideRowViews tag on the inner layout, so later binds
            // only look them up.
            val outer1: LayoutPair = convertView?.tag as? LayoutPair ?: AppUtils.createContainer(ctx).also { outer1 ->
                val column = AppUtils.createVerticalLayout(ctx)
                column.setPadding(AppUtils.dpToPx(ctx, 16), AppUtils.dpToPx(ctx, 9), AppUtils.dpToPx(ctx, 14)
                    , AppUtils.dpToPx(ctx, 9))
                column.isClickable = true
                val topRow = AppUtils.createRow(ctx)
                topRow.setGravity(Gravity.CENTER_VERTICAL)
                val copy = AppUtils.createVerticalLayout(ctx)
                val title = AppUtils.createTextView(ctx, "", 15f, ctx.styles.textColor, true)
                title.setMaxLines(2)
                title.setEllipsize(TextUtils.TruncateAt.END)
                copy.addView(title)
                val location = AppUtils.createRow(ctx)
                location.setGravity(Gravity.CENTER_VERTICAL)
                val country2 = AppUtils.createTextView(ctx, "", 12f, ctx.styles.textColor, true)
                location.addView(country2, AppUtils.marginParams(
                    ctx, -2, 0, 0, 0, 6, 0
                    , 46))
                val city = AppUtils.createTextView(ctx, "", 13f, ctx.styles.secondaryTextColor, false)
                city.setMaxLines(1)
                city.setEllipsize(TextUtils.TruncateAt.END)
                location.addView(city, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                copy.addView(location, AppUtils.marginParams(ctx, 0, 0, 0, 2, 0
                    , 0, 55))
                topRow.addView(copy, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                val sideCopy = AppUtils.createVerticalLayout(ctx)
                sideCopy.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
                val window = AppUtils.createTextView(ctx, "", 13f, ctx.styles.accentColor, true)
                window.setGravity(Gravity.END)
                sideCopy.addView(window, AppUtils.marginParams(ctx, -2, 0, 0, 0, 0
                    , 0, 62))
                val distance = AppUtils.createTextView(ctx, "", 13f, ctx.styles.secondaryTextColor, false)
                distance.setGravity(Gravity.END)
                sideCopy.addView(distance, AppUtils.marginParams(ctx, -2, 0, 0, 0, 0
                    , 0, 62))
                topRow.addView(sideCopy, AppUtils.marginParams(ctx, -2, 0, 10, 0, 0
                    , 0, 58))
                column.addView(topRow)
                val details = AppUtils.createVerticalLayout(ctx)
                val festival = AppUtils.createTextView(ctx, "", 12f, ctx.styles.accentColor, true)
                details.addView(festival, AppUtils.marginParams(ctx, 0, 0, 0, 8, 0
                    , 0, 55))
                val description = AppUtils.createTextView(ctx, "", 13f, ctx.styles.textColor, false)
                details.addView(description, AppUtils.marginParams(ctx, 0, 0, 0, 6, 0
                    , 0, 55))
                val link = AppUtils.createTextView(ctx, "", 13f, ctx.styles.accentColor, true)
                link.setPadding(0, AppUtils.dpToPx(ctx, 6), 0, AppUtils.dpToPx(ctx, 2))
                details.addView(link)
                val actions = AppUtils.createRow(ctx)
                actions.setGravity(Gravity.CENTER_VERTICAL)
                val chat = AppListViews.createChip(ctx, "", false, ChipHandler(0))
                actions.addView(chat, AppUtils.marginParams(ctx, -2, 0, 0, 0, 8
                    , 0, 46))
                val save = AppListViews.createChip(ctx, "", false, ChipHandler(0))
                actions.addView(save, AppUtils.marginParams(ctx, -2, 0, 0, 0, 0
                    , 0, 62))
                details.addView(actions, AppUtils.marginParams(ctx, 0, 0, 0, 6, 0
                    , 0, 55))
                column.addView(details)
                val views = PrideRowViews(column, title, country2, city, window, distance, details, festival, description,
                    link, chat, save)
                outer1.layout.addView(column)
                // Both tags are needed: the frame tag leads back to the pair when the view is
                // recycled, and the layout tag holds the child views for binding.
                outer1.layout.tag = views
                outer1.frame.tag = outer1
            }
            val styles = ctx.styles
            AppUtils.applyCardBackground(ctx, outer1, item.isFirst, item.isLast, styles.cardColor, styles.borderColor, 6)
            val digest = KeyHasher.HEX_DIGITS
            val event = item.profile
            // The event's hashed key ties this card to outside state: whether it is expanded and
            // which handler a click on the card gets.
            val key = KeyHasher.hashKey(event)
            val row = outer1.layout.tag as PrideRowViews
            val chatCount = chatCounts
            // Only the value "land" in the orientation holder drops the country from the place
            // text; any other value or null keeps it.
            val land = orientation.element == "land"
            // Expansion is read from EventsView.eventKeys rather than from the view, so a recycled
            // card shows the state of its new event.
            val open = key in EventsView.eventKeys
            val selectHandler = MapDialogTask(key, this@ResultListAdapter, 2)
            // An event with an empty start never counts as saved and gets no star; because the
            // start check comes first, isSavedEvent is not called for such events.
            val merked =
                event.start.isNotEmpty() && EventHelper.isSavedEvent(ctx, event)
            val eventLabel = event.name
            val title2 = if (merked) "★ $eventLabel" else eventLabel
            row.title.text = title2
            val state = EventText.statusLabel(event)
            // An empty status label hides the status view; a non-empty one picks one of two
            // colours by whether it begins with the 🟢 mark.
            if (state.isNotEmpty()) {
                row.status.text = state
                row.status.setTextColor(if (state.startsWith("🟢")) 0xFF1E8E3E.toInt() else 0xFFB45309.toInt())
                row.status.setVisibility(View.VISIBLE)
            } else row.status.setVisibility(View.GONE)
            val cityLine = event.city
            val place = if (!land) "$cityLine, ${locationFormatter.map(event.countryCode)}" else cityLine
            // Without a 🟢 or 🔜 status the short date form is shown. With one of them, the long
            // form appears only for an event with no day list and an end that differs from its
            // start; otherwise the date part is empty.
            val whenText =
                if (!state.startsWith("🟢") &&
                    !state.startsWith("🔜")) EventsView.formatWhen(event, false)
                else if(event.days.isEmpty()
                        && event.end.isNotEmpty()
                        && event.end != event.start
                    ) EventsView.formatWhen(
                        event, true) else ""
            // Empty parts are dropped before joining, so an empty date part leaves only the place,
            // with no stray separator.
            val sub = listOf(whenText, place)
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            row.subtitle.text = sub
            // The calculator result is taken as any Number and widened to double; a null
            // calculator yields no distance.
            val kilometers = distanceCalc?.let { (it.invoke(event) as Number).toDouble() }
            // Values of 40000 km or more count as no distance and hide the field.
            val km = if (kilometers != null && kilometers < 40000.0) kilometers else null
            if (km != null) {
                // Math.round rounds half up to a whole number, so 12.5 shows as "13 km" and 12.4
                // as "12 km".
                row.distance.text = "${
                    Math.round(km)
                } km"
                row.distance.setVisibility(View.VISIBLE)
            } else row.distance.setVisibility(View.GONE)
            // The arrow mirrors the expanded state: up when open, down when closed.
            row.arrow.text = if (open) "▴" else "▾"
            row.root.setContentDescription(eventLabel)
            row.root.setOnClickListener(DelegatingClickListener(0, selectHandler))
            // Hiding the details when closed matters for recycled cards, which may still hold the
            // contents of an earlier expanded event; those contents are refilled only when open.
            val detailVisibility = if (open) View.VISIBLE else View.GONE
            row.details.setVisibility(detailVisibility)
            if (open) {
                if (EventText.isFest(event)) {
                    row.festival.setText(EventText.festivalTitle(event))
                    row.festival.setVisibility(View.VISIBLE)
                } else row.festival.setVisibility(View.GONE)
                val details = "📅 ${EventText.dateDescription(event)}\n📍 $cityLine · ${locationFormatter.map(event.countryCode)}"
                row.info.setText(details)
                val link = event.url
                // Only links with an http or https scheme show the homepage line; any other or
                // empty value hides it.
                if (!link.startsWith("https://") && !link.startsWith("http://")) row.homepage.setVisibility(View.GONE)
                else {
                    val homepage = EventHelper.formatText("Homepage")
                    val host = Uri.parse(link).host ?: ""
                    val label = host.removePrefix("www.")
                    row.homepage.setText("🌐 $homepage: $label")
                    row.homepage.setVisibility(View.VISIBLE)
                    row.homepage.isClickable = true
                    row.homepage.setOnClickListener(ActionClickListener2(ctx, event, 1))
                }
                val chatChip = row.chat
                // A count above zero is shown in brackets on the chip; zero or less shows the
                // plain chat text.
                val counts = EventsView.messageCount(chatCount, event)
                val chat = if (counts > 0) EventHelper.formatText("💬 Chat ({0})", counts)
                else EventHelper.formatText("💬 Chat")
                AppListViews.styleChip(ctx, chatChip, chat, false)
                chatChip.setContentDescription(EventHelper.formatText("Chatraum zu {0}", eventLabel))
                chatChip.setOnClickListener(ActionClickListener2(ctx, event, 2))
                // The save chip follows the same rule as the star: an event without a start cannot
                // be saved, so its chip is hidden.
                if (event.start.isNotEmpty()) {
                    val saved = merked
                    val saveChip = row.save
                    val icon = if (saved) "★ " else "☆ "
                    val saveLabel = if (saved) EventHelper.formatText("Gemerkt")
                    else EventHelper.formatText("Merken")
                    // The last argument marks the chip as selected when the event is saved, so its
                    // style tracks the saved state.
                    AppListViews.styleChip(ctx, saveChip, icon + saveLabel, saved)
                    saveChip.setContentDescription(
                        if (saved) EventHelper.formatText(
                            "Nicht mehr merken") else EventHelper.formatText("Merken")
                    )
                    saveChip.setVisibility(View.VISIBLE)
                    saveChip.setOnClickListener(ActionClickListener2(ctx, event, 3))
                } else row.save.setVisibility(View.GONE)
            }
            return outer1.frame
        }
        if (item is IndexLabel) {
            var outer: LayoutPair? = convertView?.tag as? LayoutPair
            if (outer == null) {
                outer = AppUtils.createContainer(ctx)
                val tv = AppUtils.createTextView(ctx, "", 14f, ctx.styles.accentColor, true)
                tv.setPadding(AppUtils.dpToPx(ctx, 16), AppUtils.dpToPx(ctx, 8)
                    , AppUtils.dpToPx(ctx, 16), AppUtils.dpToPx(ctx, 8))
                tv.isClickable = true
                outer.layout.addView(tv)
                outer.frame.tag = outer
            }
            val styles = ctx.styles
            // This card is always drawn as the last of its group and never as the first.
            AppUtils.applyCardBackground(ctx, outer, false, true, styles.cardColor, styles.borderColor, 6)
            val tv = outer.layout.getChildAt(0) as TextView
            // The number shown is the item's index value, and the click goes through the
            // showAllListener holder, so the caller can replace the listener later.
            tv.text = EventHelper.formatText("Alle {0} Termine anzeigen", item.index)
            tv.setOnClickListener(ClickAction(ctx, showAllListener, 2))
            return outer.frame
        }
        if (item is Label) {
            // This row reuses convertView directly as a FrameLayout without a tag; its text view
            // is always the first child.
            var frame = convertView as? FrameLayout
            if (frame == null) {
                frame = FrameLayout(ctx)
                val tv = AppUtils.createTextView(ctx, "", 11f, ctx.styles.secondaryTextColor, false)
                frame.addView(tv, FrameLayout.LayoutParams(-1, -2))
                frame.setPadding(AppUtils.dpToPx(ctx, 24), AppUtils.dpToPx(ctx, 4)
                    , AppUtils.dpToPx(ctx, 24), 0)
            }
            val tv = frame.getChildAt(0) as TextView
            tv.text = item.text
            return frame
        }
        throw NoWhenBranchMatchedException()
    }
}
