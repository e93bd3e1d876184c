/*
 * Red count or dot badge drawn over another view. setTargetView swaps the target for a BadgeFrame
 * that holds the target at full size and then the badge on top. The frame reuses the target's
 * index and layout params. The constructor gives the badge FrameLayout params, and every setter
 * that calls params() relies on that, so the badge should only be placed in FrameLayouts.
 */
package ralrano.core.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A badge (count or small dot) laid over a target view. The target is wrapped in a FrameLayout
 * that takes its place in the parent; later badges on the same target reuse that frame.
 */
public class BadgeView extends TextView {

    public enum DotType {
        SMALL
    }

    /**
     * Corner radius in pixels; also sets the minimum width and height.
     */
    private int mBadgeRadius;

    public BadgeView(Context context) {
        super(context);
        // FrameLayout params from the start, so the cast in params() holds even before the badge
        // has a parent. The default position is top-right.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setPadding(dp(4), 0, dp(4), 0);
        // Default 8dp radius, so a one-digit badge is at least 16dp wide and tall.
        setBackground(8, Color.RED);
    }

    public void setBadgeCount(int count) {
        setText(String.valueOf(count));
        setSize(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Zero or a negative count hides the badge but still sets its text.
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void setBadgeDot(DotType type) {
        // SMALL: an 8dp dot without text
        setText("");
        // Fixed 8dp square. With the 8dp radius the corners fully round it into a dot.
        setSize(dp(8));
        setVisibility(View.VISIBLE);
    }

    /** Radius of the badge background in px. */
    public int getBadgeRadius() {
        return mBadgeRadius;
    }

    /**
     * Minimum size is twice the radius, so a one-digit count is a circle and longer counts grow
     * into a pill.
     */
    public void setBackground(int radiusDp, int color) {
        mBadgeRadius = dp(radiusDp);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(mBadgeRadius);
        bg.setColor(color);
        setBackground(bg);
        // Minimum height is also twice the radius.
        setMinWidth(mBadgeRadius * 2);
        setMinHeight(mBadgeRadius * 2);
    }

    public void setBadgeGravity(int gravity) {
        FrameLayout.LayoutParams lp = params();
        lp.gravity = gravity;
        setLayoutParams(lp);
    }

    public void setBadgeMargin(int left, int top, int right, int bottom) {
        setBadgePxMargin(dp(left), dp(top), dp(right), dp(bottom));
    }

    public void setBadgePxMargin(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams lp = params();
        lp.setMargins(left, top, right, bottom);
        setLayoutParams(lp);
    }

    /** Puts the badge over the target; does nothing while the target has no parent. */
    public void setTargetView(View target) {
        // Detached from any earlier parent first, since a view can have only one parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewParent p = target.getParent();
        // A target with no parent, or a parent that is not a ViewGroup, leaves the badge detached.
        if (!(p instanceof ViewGroup)) {
            return;
        }
        FrameLayout frame;
        // The target is already wrapped: the new badge is added to the same frame, above the
        // earlier badges.
        if (p instanceof BadgeFrame) {
            frame = (FrameLayout) p;
        } else {
            ViewGroup parent = (ViewGroup) p;
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            // The target must be removed before it is added to the frame, or addView would fail
            // because the view still has a parent.
            parent.removeViewAt(index);
            frame = new BadgeFrame(getContext());
            frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The frame goes back at the same index with the target's original params, so the
            // parent lays it out exactly where the target was.
            parent.addView(frame, index, lp);
        }
        // Added after the target, so it is drawn on top.
        frame.addView(this);
    }

    private void setSize(int size) {
        FrameLayout.LayoutParams lp = params();
        lp.width = size;
        lp.height = size;
        setLayoutParams(lp);
    }

    private FrameLayout.LayoutParams params() {
        return (FrameLayout.LayoutParams) getLayoutParams();
    }

    /**
     * Converts dp to px, truncated. For example, 4dp at density 1.5 gives 6 px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    // The frame that wraps a badge target
    private static class BadgeFrame extends FrameLayout {
        BadgeFrame(Context context) {
            super(context);
        }
    }
}
