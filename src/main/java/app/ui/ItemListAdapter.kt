/*
 * Renders a list of ListItem rows, giving each item class its own view type so that recycled views
 * come back only for rows of the same kind. getView either reuses convertView (or a holder kept in
 * its tag) or builds the row once, then rebinds only the text and state of the current item.
 * Category headers are tappable cards showing an icon, a name, a preview of up to three entries
 * and a count, and a tap hands the item to toggleCategory. App rows are built around a container
 * with a divider and are filled by bindAppRow. Every row reports itself disabled, so taps come
 * only from listeners on the row views themselves.
 */
package app.ui

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

internal class ItemListAdapter(
    private val activity: MainActivity
) : BaseAdapter() {

    /**
     * getCount, getItem, getItemViewType and getView all index this list, so its order is the row
     * order.
     */
    var items: List<ListItem> = emptyList()
    var listener: ActionCallback? = null

    private class CategoryHolder(val frame: FrameLayout, val card: LinearLayout, val icon: TextView, val name: TextView, val cities: TextView, val count: TextView)

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    /**
     * Ids are plain positions, so they shift whenever the list changes.
     */
    override fun getItemId(position: Int) = position.toLong()
    /**
     * With every position disabled the list performs no item clicks or selection; the category
     * card's own click listener handles taps.
     */
    override fun areAllItemsEnabled() = false
    override fun isEnabled(position: Int) = false
    /**
     * Must equal the number of distinct values returned by getItemViewType, which are 0 to 5.
     */
    override fun getViewTypeCount() = 6

    /**
     * The when has no else, so it compiles only while every ListItem subtype has a branch here.
     * Each branch returns a different type, so the casts of convertView in getView only see views
     * built by the same branch.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is TextBlock -> 0
            is CategoryHeader -> 1
            is SectionHeader -> 2
            is InfoRow -> 3
            is DividerRow -> 4
            is AppResultRow -> 5
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return when (val item = items[position]) {
            is TextBlock -> (convertView as? TextView ?: createTextView(
                activity, "", 14f, activity.styles.textSecondary, false
            ).apply {
                // Padding is set only when the view is created; reused views keep it.
                setPadding(
                    activity.dpToPx(24), activity.dpToPx(24),
                    activity.dpToPx(24), 0
                )
            }).apply { text = item.text }

            is CategoryHeader -> return providerHeader(item, convertView)

            is SectionHeader -> (convertView as? FrameLayout ?: FrameLayout(activity).also { frame ->
                val label = createTextView(
                    activity, "", 13f, activity.styles.textSecondary, true
                ).apply { letterSpacing = 0.05f }
                // The label is child 0, which the bind step reads back with getChildAt(0).
                frame.addView(label, FrameLayout.LayoutParams(-1, -2))
                frame.setPadding(
                    activity.dpToPx(24), activity.dpToPx(14),
                    activity.dpToPx(24), activity.dpToPx(6)
                )
            }).apply { (getChildAt(0) as TextView).text = item.text }

            is InfoRow -> (convertView as? FrameLayout ?: FrameLayout(activity).also { frame ->
                val pill = createTextView(
                    activity, "", 13f, activity.styles.text, false
                ).apply {
                    background = roundedBackground(
                        activity, activity.styles.accent, 14f, null
                    )
                    setPadding(
                        activity.dpToPx(12), activity.dpToPx(8),
                        activity.dpToPx(12), activity.dpToPx(8)
                    )
                }
                // The pill is child 0, and every bind prefixes its text with the information
                // emoji.
                frame.addView(pill, FrameLayout.LayoutParams(-1, -2))
                frame.setPadding(
                    activity.dpToPx(14), 0,
                    activity.dpToPx(14), activity.dpToPx(6)
                )
            }).apply { (getChildAt(0) as TextView).text = "\u2139\ufe0f " + item.text }

            is DividerRow -> convertView ?: FrameLayout(activity).also { frame ->
                frame.addView(buildNearbyHeader(activity), FrameLayout.LayoutParams(-1, -2))
                // The divider row binds no item data, so a recycled view is returned as it is.
                frame.setPadding(
                    activity.dpToPx(14), 0,
                    activity.dpToPx(14), activity.dpToPx(6)
                )
            }

            is AppResultRow -> (convertView?.tag as? DialogHolder ?: run {
                // A new row stores its holder in the frame's tag. The frame is what getView
                // returns, so the holder comes back through convertView.tag.
                val host = createContainer(activity)
                val divider = View(activity).apply { setBackgroundColor(activity.styles.chip) }
                host.layout.addView(divider, marginParams(activity, 0, 1, 68, 0, 14, 0, 41))
                val child = createAppRowHolder(activity)
                host.layout.addView(child.root)
                DialogHolder(host, divider, child).also { host.frame.tag = it }
            }).also { holder ->
                applyCardBackground(
                    activity, holder.host, item.isFirst, item.isLast,
                    activity.styles.surface, null, 4
                )
                // The divider is hidden on the first row of a group, so lines appear only between
                // rows.
                holder.dialog.visibility = if (item.isFirst) View.GONE else View.VISIBLE
                // The child holder is rebound each time, so a reused row shows the current app and
                // info.
                bindAppRow(activity, holder.listener, item.app, item.info)
            }.host.frame
        }
    }

    /**
     * dialog holds the divider view and listener holds the app row's child views.
     */
    private class DialogHolder(val host: HostViews, val dialog: View, val listener: AppRowHolder)

    private fun providerHeader(item: CategoryHeader, convertView: View?): View {
        /**
         * The holder is read back from the frame's tag, so the card's views are built only on
         * first use.
         */
        val holder = convertView?.tag as? CategoryHolder ?: run {
            val frame = FrameLayout(activity)

            val card = createRow(activity).apply {
                background = roundedBackground(activity, activity.styles.surface, 18f, null)
                setPadding(
                    activity.dpToPx(14), activity.dpToPx(12),
                    activity.dpToPx(14), activity.dpToPx(12)
                )
                // The card is clickable so that taps reach the listener set on each bind, even
                // though the list rows themselves are disabled.
                isClickable = true
            }

            val icon = createTextView(activity, "", 22f, activity.styles.text, false)
            card.addView(icon, marginParams(activity, -2, 0, 0, 0, 12, 0, 46))

            val labels = createVerticalLayout(activity)
            val name = createTextView(activity, "", 15f, activity.styles.text, true)
            labels.addView(name)

            val cities = createTextView(activity, "", 12f, activity.styles.textSecondary, false).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }

            labels.addView(cities, marginParams(activity, 0, 0, 0, 1, 0, 0, 55))
            card.addView(labels, LinearLayout.LayoutParams(0, -2, 1f))

            val count = createTextView(activity, "", 14f, activity.styles.onPrimary, true)
            card.addView(count, marginParams(activity, -2, 0, 8, 0, 0, 0, 58))

            frame.addView(card, FrameLayout.LayoutParams(-1, -2))

            CategoryHolder(frame, card, icon, name, cities, count).also { frame.tag = it }
        }

        /**
         * Padding is reapplied on every bind because the bottom depends on state: 4 dp when
         * expanded, 0 when collapsed.
         */
        holder.frame.setPadding(
            activity.dpToPx(14), activity.dpToPx(8),
            activity.dpToPx(14), activity.dpToPx(if (item.expanded) 4 else 0)
        )

        val category = item.category
        /**
         * The phone emoji is used when the item has no category.
         */
        holder.icon.text = category?.icon ?: "📱"
        /**
         * A restricted header gets " · " plus "nur {0}" filled with the selected city's name, or
         * an empty name when no city is selected.
         */
        val restricted = if (item.restricted) " · ${formatText("nur {0}", activity.selectedCity?.name ?: "")}" else ""
        val categoryName = (category?.name ?: item.fallbackName) + restricted
        holder.name.text = categoryName

        // Collapsed headers preview the first three entries
        if (item.expanded) {
            holder.cities.visibility = View.GONE
        } else {
            holder.cities.visibility = View.VISIBLE
            // The preview sorts the entries by name and keeps three. For example, Delta, Alpha,
            // Echo and Bravo give "Alpha, Bravo, Delta …", and the ellipsis appears only when
            // there are more than three.
            holder.cities.text = item.apps.sortedWith(compareBy { it.name }).take(3).joinToString(", ") { it.name } + if (item.apps.size > 3) " …" else ""
        }

        /**
         * The count is followed by two spaces and an arrow, for example "5  ▾" when collapsed and
         * "5  ▴" when expanded.
         */
        holder.count.text = "${item.apps.size}  ${if (item.expanded) "▴" else "▾"}"
        /**
         * The listener is replaced on every bind, so a recycled card toggles the item it currently
         * shows.
         */
        holder.card.setOnClickListener { toggleCategory(item, activity, this) }

        return holder.frame
    }
}
