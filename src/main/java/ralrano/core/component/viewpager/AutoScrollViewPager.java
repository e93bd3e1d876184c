/*
 * Advances the pager one page per interval from a main-looper Handler: startAutoScroll posts a
 * task that moves to the next page, wrapping after the last, and the task reposts itself, while
 * stopAutoScroll removes it. dispatchTouchEvent removes the pending task when a finger goes down
 * and posts it again on up or cancel only while auto-scroll is on. In the border mode it also lets
 * the parent intercept outward drags at either end.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that moves to the next page every interval, back to the first after the last.
 * A touch pauses the scrolling until it ends.
 */
public class AutoScrollViewPager extends ViewPager {

    /** Slide border mode: at the first/last page a swipe outward goes to the parent. */
    public static final int SLIDE_BORDER_MODE_TO_PARENT = 2;

    /**
     * Milliseconds; read at each post, so a new value applies from the next scheduled step.
     */
    private long mInterval = 1500;
    private int mSlideBorderMode;
    private boolean mIsAutoScroll;
    private float mDownX;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            // With fewer than two pages nothing moves, but the task still reschedules itself.
            if (count > 1) {
                // With 3 pages, page 2 wraps to (2 + 1) % 3 = 0.
                setCurrentItem((getCurrentItem() + 1) % count, true);
            }
            mHandler.postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setSlideBorderMode(int mode) {
        mSlideBorderMode = mode;
    }

    public void startAutoScroll() {
        mIsAutoScroll = true;
        // Removing first keeps repeated starts from running two chains at once.
        mHandler.removeCallbacks(mScrollTask);
        mHandler.postDelayed(mScrollTask, mInterval);
    }

    public void stopAutoScroll() {
        mIsAutoScroll = false;
        mHandler.removeCallbacks(mScrollTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mHandler.removeCallbacks(mScrollTask);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mIsAutoScroll) {
                startAutoScroll();
            }
        } else if (action == MotionEvent.ACTION_MOVE && mSlideBorderMode == SLIDE_BORDER_MODE_TO_PARENT
                && getAdapter() != null) {
            int last = getAdapter().getCount() - 1;
            float dx = ev.getX() - mDownX;
            // dx is measured from the down point, so a right drag on the first page or a left drag
            // on the last counts as outward.
            if ((getCurrentItem() == 0 && dx > 0) || (getCurrentItem() == last && dx < 0)) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
