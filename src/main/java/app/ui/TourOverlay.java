/*
 * Full-screen tour overlay that steps through InfoCard entries. It dims the screen except a
 * cut-out around the views tagged by the current step, and shows a card with title, text, a step
 * counter and skip/back/next buttons. showStep fills the card and calls updateHighlight, which
 * measures the targets relative to this overlay, shapes the cut-out as a rounded rectangle or a
 * circle, and positions the card vertically. onDraw then paints the shade around that shape.
 * dismiss runs once: it detaches the overlay and calls the listener. A detach without dismiss
 * instead clears the activity's tourView.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TourOverlay extends FrameLayout {

    public final MainActivity activity;
    public final Paint borderPaint;
    public final LinearLayout card;
    public final Path clipPath;
    /**
     * True when the cut-out is drawn as a circle rather than a rounded rectangle. It is set in
     * updateHighlight and read in onDraw.
     */
    public boolean circle;
    public final TextView counter;
    /**
     * Makes dismiss act only once and stops updateHighlight after the tour has ended.
     */
    public boolean dismissed;
    /**
     * Cut-out bounds in this overlay's coordinates, already padded or turned into a circle's
     * bounding square.
     */
    public final RectF highlightRect;
    /**
     * False when no target view was found. onDraw then shades the whole overlay, and taps do not
     * advance the tour.
     */
    public boolean highlighted;
    public final TourDoneCallback listener;
    public final LayoutListener layoutListener;
    /**
     * The parent's first child, hidden from accessibility while the overlay is attached and
     * restored on detach.
     */
    public View previousAnchor;
    public final TextView skipButton;
    public final Paint shadowPaint;
    public final ArrayList steps;
    /**
     * Index of the shown step. updateHighlight uses it to read steps, so it must stay a valid
     * index while the list is not empty.
     */
    public int stepIndex;
    public final TextView title;
    public final LinearLayout textBlock;
    public final TextView body;
    public final TextView backButton;
    public final TextView nextButton;

    /**
     * Scratch arrays for getLocationInWindow, reused on every updateHighlight call.
     */
    public final int[] viewLocation;
    public final int[] windowLocation;

    public TourOverlay(MainActivity activity, ArrayList steps, TourDoneCallback listener) {
        super(activity);
        m.g_2.e(activity, "a");

        this.activity = activity;
        this.steps = steps;
        this.listener = listener;
        this.highlightRect = new RectF();

        // Flag 1 is Paint.ANTI_ALIAS_FLAG. The border below is a 2dp white stroke.
        Paint shadow = new Paint(1);
        shadow.setColor(-1207959552);
        this.shadowPaint = shadow;
        Paint border = new Paint(1);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(-1);
        border.setStrokeWidth(AppUtils.dpToPxF(activity, 2.0f));
        this.borderPaint = border;
        this.clipPath = new Path();
        this.card = AppUtils.createVerticalLayout(activity);
        this.textBlock = AppUtils.createVerticalLayout(activity);
        this.title = AppUtils.createTextView(activity, "", 17.0f, activity.getStyles().text, true);
        this.body =
                AppUtils.createTextView(activity, "", 14.5f, activity.getStyles().text, false);
        this.counter =
                AppUtils.createTextView(activity, "", 12.0f, activity.getStyles().textSecondary, false);
        this.skipButton =
                AppUtils.createTextView(
                        activity,
                        EventHelper.formatText("\u00dcberspringen"),
                        14.0f,
                        activity.getStyles().textSecondary,
                        true);
        this.backButton =
                AppUtils.createTextView(
                        activity, EventHelper.formatText("Zur\u00fcck"), 14.0f, activity.getStyles().text, true);
        this.nextButton =
                AppUtils.createTextView(activity, "", 14.0f, activity.getStyles().primary, true);
        this.windowLocation = new int[2];
        this.viewLocation = new int[2];
        this.layoutListener = new LayoutListener(this);
        // ViewGroups skip onDraw by default. Without this line the shade and cut-out would never
        // be painted.
        setWillNotDraw(false);
        // Together with onTouchEvent always returning true, this keeps touches from reaching the
        // views underneath the overlay.
        setClickable(true);
        // 2 excludes the overlay view itself from accessibility. Its children are still reported.
        setImportantForAccessibility(2);
        this.card.setBackground(
                AppUtils.roundedBackground(
                        activity,
                        activity.getStyles().surface,
                        20.0f,
                        activity.getStyles().chip));
        this.card.setElevation(AppUtils.dpToPxF(activity, 8.0f));
        this.card.setPadding(
                AppUtils.dpToPx(activity, 18),
                AppUtils.dpToPx(activity, 16),
                AppUtils.dpToPx(activity, 14),
                AppUtils.dpToPx(activity, 12));
        this.card.setClickable(true);
        this.textBlock.addView(this.title);
        this.body.setLineSpacing(AppUtils.dpToPxF(activity, 2.0f), 1.0f);
        this.textBlock.addView(
                this.body,
                AppUtils.marginParams(activity, 0, 0, 0, 6, 0, 0, 55));
        // Title and body are hidden from accessibility so that the text block, which receives a
        // combined content description in showStep, is read as one focusable item.
        this.title.setImportantForAccessibility(2);
        this.body.setImportantForAccessibility(2);
        this.textBlock.setFocusable(true);
        this.textBlock.setScreenReaderFocusable(true);
        this.card.addView(this.textBlock);
        LinearLayout layout = AppUtils.createRow(activity);
        m.d_2.e(0, -2, 1.0F, layout, this.counter);
        // Skip and back share the same padding and margins. Next is styled separately as the
        // filled button.
        Iterator it = ((List<TextView>) b.j_2.v(new TextView[]{this.skipButton, this.backButton})).iterator();
        while (it.hasNext()) {
            TextView view = (TextView) it.next();
            view.setPadding(
                    AppUtils.dpToPx(this.activity, 10),
                    AppUtils.dpToPx(this.activity, 8),
                    AppUtils.dpToPx(this.activity, 10),
                    AppUtils.dpToPx(this.activity, 8));
            view.setClickable(true);
            layout.addView(
                    view,
                    AppUtils.marginParams(this.activity, -2, 0, 0, 0, 0, 0, 62));
        }
        this.nextButton.setBackground(
                AppUtils.roundedBackground(
                        this.activity, this.activity.getStyles().onPrimary, 18.0f, null));
        this.nextButton.setPadding(
                AppUtils.dpToPx(this.activity, 16),
                AppUtils.dpToPx(this.activity, 8),
                AppUtils.dpToPx(this.activity, 16),
                AppUtils.dpToPx(this.activity, 8));
        this.nextButton.setClickable(true);
        layout.addView(
                this.nextButton,
                AppUtils.marginParams(this.activity, -2, 0, 4, 0, 0, 0, 58));
        this.card.addView(
                layout,
                AppUtils.marginParams(this.activity, 0, 0, 0, 12, 0, 0, 55));
        // The listener kinds match TourNavClickListener: 0 skips, 1 goes back, 2 advances.
        this.skipButton.setOnClickListener(new TourNavClickListener(this, 0));
        this.backButton.setOnClickListener(new TourNavClickListener(this, 1));
        this.nextButton.setOnClickListener(new TourNavClickListener(this, 2));
        ButtonAccessibilityDelegate delegate = new ButtonAccessibilityDelegate();
        for (TextView button :
                (List<TextView>) b.j_2.v(new TextView[]{this.skipButton, this.backButton, this.nextButton})) {
            button.setAccessibilityDelegate(delegate);
        }
        // The card is as wide as the smaller of screen width minus 32dp and 420dp, and wraps its
        // content height. Gravity 49 is top with horizontal centering, and the vertical position
        // comes from translationY in updateHighlight. Example at density 3 on a 1080px screen:
        // 1080 − 96 = 984 is less than 1260, so the card is 984px wide.
        addView(
                this.card,
                new FrameLayout.LayoutParams(
                        Math.min(
                                this.activity.getResources().getDisplayMetrics().widthPixels
                                        - AppUtils.dpToPx(this.activity, 32),
                                AppUtils.dpToPx(this.activity, 420)),
                        -2,
                        49));
        // This first highlight is computed while the overlay is not yet laid out, so getWidth and
        // getHeight are still 0.
        showStep(0);
    }

    public final void dismiss() {
        if (this.dismissed) {
            return;
        }
        // The flag is set before removeView. When the resulting onDetachedFromWindow runs, it sees
        // the flag and leaves the activity's tourView alone. Repeated calls, such as skip followed
        // by a tap, reach the listener only once.
        this.dismissed = true;
        ViewParent parent = getParent();
        ViewGroup viewGroup = null;
        if (parent instanceof ViewGroup) {
            viewGroup = (ViewGroup) parent;
        }
        if (viewGroup != null) {
            viewGroup.removeView(this);
        }
        // The listener is called even when the overlay had no parent, for example when an empty
        // tour is dismissed from the constructor.
        this.listener.showTour();
    }

    public final void scheduleAccessibilityFocus() {
        AccessibilityManager accessibilityManager =
                this.activity.getSystemService(AccessibilityManager.class);
        // This only applies when touch exploration is on and the overlay is attached. The work is
        // posted to the text block's queue, so it runs after the current pass.
        if (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled()
                && isAttachedToWindow()) {
            this.textBlock.post(
                    new ViewActionRunnable(3, this));
        }
    }

    public final void showStep(int i) {
        ArrayList list = this.steps;
        // An empty step list dismisses immediately. A tour built with no steps therefore ends
        // inside its own constructor.
        if (list.isEmpty()) {
            dismiss();
            return;
        }
        // The stored index comes from a.d_2.e with the bounds 0 and size − 1. Every later read of
        // stepIndex relies on it being within those bounds.
        this.stepIndex = a.d_2.e(i, 0, list.size() - 1);
        InfoCard step = (InfoCard) list.get(this.stepIndex);
        this.title.setText(step.title);
        this.body.setText(step.text);
        this.counter.setText(
                EventHelper.formatText(
                        "{0} von {1}", Integer.valueOf(this.stepIndex + 1), Integer.valueOf(list.size())));
        // 0 is VISIBLE and 8 is GONE. With 4 steps at index 3, the counter is built from 4 and 4,
        // back is shown, skip is gone, and next reads "Fertig".
        this.backButton.setVisibility(this.stepIndex > 0 ? 0 : 8);
        this.skipButton.setVisibility(this.stepIndex < list.size() - 1 ? 0 : 8);
        this.nextButton.setText(
                this.stepIndex < list.size() - 1
                        ? EventHelper.formatText("Weiter")
                        : EventHelper.formatText("Fertig"));
        TextView textView = this.counter;
        // Title, text and counter are joined into one description so a screen reader announces the
        // whole step at once.
        this.textBlock.setContentDescription(
                step.title + ". " + step.text + " " + ((Object) textView.getText()));
        updateHighlight();
        scheduleAccessibilityFocus();
    }

    public final void updateHighlight() {
        // Does nothing once dismissed, since the overlay may already be detached.
        if (!this.dismissed) {
            ArrayList list = this.steps;
            if (list.isEmpty()) {
                return;
            }
            InfoCard step = (InfoCard) list.get(this.stepIndex);
            // Subtracting the overlay's own window position converts each target's window position
            // into overlay coordinates.
            getLocationInWindow(this.windowLocation);
            RectF rect = new RectF();
            Iterator it = step.items.iterator();
            GlobeView globe = null;
            boolean found = false;
            // The highlight covers the union of all target views found for this step.
            while (it.hasNext()) {
                // Tags with no visible view are skipped. If none are found, the step has no
                // cut-out.
                View target = AppUtils.findVisibleByTag(this.activity, (String) it.next());
                if (target != null) {
                    target.getLocationInWindow(this.viewLocation);
                    float left =
                            this.viewLocation[0] - this.windowLocation[0];
                    float top =
                            this.viewLocation[1] - this.windowLocation[1];
                    RectF bounds =
                            new RectF(
                                    left, top, target.getWidth() + left, target.getHeight() + top);
                    // Multiple targets merge into one box. For example, (10,100,110,200) and
                    // (200,100,300,150) give (10,100,300,200).
                    if (found) {
                        rect.union(bounds);
                    } else {
                        rect.set(bounds);
                    }
                    if (target instanceof GlobeView) {
                        globe = (GlobeView) target;
                    }
                    found = true;
                }
            }
            this.circle = step.highlighted && found;
            if (this.circle) {
                // Circle around the centre, scaled with the globe's zoom.
                float min = Math.min(rect.width(), rect.height());
                // Example with a 300×200 box: at zoom 1, 0.44 × 200 = 88 is below the cap of 100,
                // so the radius is 88. At zoom 1.5, 132 is capped to 100. The outer radius then
                // adds 6dp for the ring.
                float radius = Math.min(0.44f * min * (globe != null ? globe.getZoom() : 1.0f), min * 0.5f);
                float outer = AppUtils.dpToPxF(this.activity, 6.0f) + radius;
                float centerX =
                        rect.centerX();
                float centerY =
                        rect.centerY();
                rect.set(centerX - outer, centerY - outer, centerX + outer, centerY + outer);
            } else if (found) {
                // Negative insets grow the box by 6dp on each side horizontally and 5dp
                // vertically. The result is then held 2dp inside the overlay so the border stroke
                // stays visible.
                rect.inset(
                        -AppUtils.dpToPxF(
                                this.activity, 6.0f),
                        -AppUtils.dpToPxF(
                                this.activity, 5.0f));
                float edge =
                        AppUtils.dpToPxF(
                                this.activity, 2.0f);
                rect.set(
                        Math.max(rect.left, edge),
                        Math.max(rect.top, edge),
                        Math.min(rect.right, getWidth() - edge),
                        Math.min(rect.bottom, getHeight() - edge));
            }
            this.highlighted = found;
            this.highlightRect.set(rect);
            // The card height is 0 before the card's first layout, so the first placement may be
            // off.
            int height = this.card.getHeight();
            int gap = AppUtils.dpToPx(this.activity, 14);
            WindowInsets rootWindowInsets = getRootWindowInsets();
            Insets insets =
                    rootWindowInsets != null ? rootWindowInsets.getInsets(WindowInsets.Type.systemBars()) : null;
            // minY keeps the card 8dp below the top system bar inset. maxY keeps its bottom edge
            // 8dp above the bottom inset.
            int minY =
                    AppUtils.dpToPx(this.activity, 8)
                            + (insets != null ? insets.top : 0);
            int maxY =
                    (getHeight() - (insets != null ? insets.bottom : 0))
                            - AppUtils.dpToPx(this.activity, 8)
                            - height;
            // The card sits centred without a target, at the bottom for a circle, else above or below the target.
            float target;
            if (!found) {
                target = (getHeight() - height) / 2.0f;
            } else if (this.circle) {
                target = maxY;
            } else {
                // A target in the lower half puts the card above it, otherwise below. For example,
                // on a 2000px overlay a box centred at y 1500 puts the card at rect.top − gap −
                // card height.
                target = rect.centerY() > getHeight() / 2.0f ? rect.top - gap - height : gap + rect.bottom;
            }
            // The upper bound passed is max(minY, maxY), so it never falls below minY when the
            // card is taller than the available space.
            this.card.setTranslationY(a.d_2.d(target, minY, Math.max(minY, maxY)));
            // Redraws the shade with the new cut-out.
            invalidate();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The layout listener is registered only while attached and is removed in
        // onDetachedFromWindow.
        getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
        ViewParent parent = getParent();
        ViewGroup viewGroup = null;
        if (parent instanceof ViewGroup) {
            viewGroup = (ViewGroup) parent;
        }
        // The parent's first child is treated as the underlying content. Flag 4 hides it and its
        // descendants from accessibility services. Nothing is hidden when the overlay is itself
        // the first child.
        View child = viewGroup != null ? viewGroup.getChildAt(0) : null;
        this.previousAnchor = (child == null || child == this) ? null : child;
        if (this.previousAnchor != null) {
            this.previousAnchor.setImportantForAccessibility(4);
        }
        scheduleAccessibilityFocus();
    }

    @Override
    public final void onDetachedFromWindow() {
        getViewTreeObserver()
                .removeOnGlobalLayoutListener(this.layoutListener);
        if (this.previousAnchor != null) {
            // 0 restores automatic accessibility importance for the hidden content.
            this.previousAnchor.setImportantForAccessibility(0);
        }
        this.previousAnchor = null;
        super.onDetachedFromWindow();
        // Runs only for detaches that did not come from dismiss, and only if the activity still
        // points to this overlay. The listener is not called on this path.
        if (!this.dismissed && this.activity.tourView == this) {
            this.activity.setTourView$app_release(null);
        }
    }

    @Override
    public final void onDraw(Canvas c) {
        m.g_2.e(c, "c");
        this.clipPath.reset();
        // Even-odd fill leaves the highlighted area uncovered by the shadow.
        this.clipPath.setFillType(Path.FillType.EVEN_ODD);
        this.clipPath.addRect(
                0.0f, 0.0f, getWidth(), getHeight(), Path.Direction.CW);
        // The corner radius is the smaller of half the box height and 20dp. For example, a
        // 30px-high box gets 15px corners.
        float min = Math.min(
                this.highlightRect.height() / 2.0f, AppUtils.dpToPxF(this.activity, 20.0f));
        if (this.highlighted) {
            if (this.circle) {
                this.clipPath.addOval(
                        this.highlightRect, Path.Direction.CW);
            } else {
                this.clipPath.addRoundRect(
                        this.highlightRect, min, min, Path.Direction.CW);
            }
        }
        // With the hole added, this single fill shades everything except the highlighted shape.
        c.drawPath(this.clipPath, this.shadowPaint);
        if (this.highlighted) {
            if (this.circle) {
                // The border follows the same shape as the hole.
                c.drawOval(this.highlightRect, this.borderPaint);
            } else {
                c.drawRoundRect(this.highlightRect, min, min, this.borderPaint);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        m.g_2.e(e, "e");
        // Action 1 is ACTION_UP. A tap inside the cut-out advances like the next button, and on
        // the last step it dismisses. Every touch is consumed, so views under the cut-out never
        // receive taps.
        if (e.getAction() == 1
                && this.highlighted
                && this.highlightRect.contains(e.getX(), e.getY())) {
            if (this.stepIndex >= this.steps.size() - 1) {
                dismiss();
            } else {
                showStep(this.stepIndex + 1);
            }
        }
        return true;
    }
}
