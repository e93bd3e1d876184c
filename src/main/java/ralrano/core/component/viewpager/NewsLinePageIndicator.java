/*
 * Draws one short horizontal line per adapter page, centred as a group, with the current page's
 * line in a different colour. setViewPager makes this view the pager's page listener and reads its
 * current page. Each page callback is forwarded to the optional listener from
 * setOnPageChangeListener, and onPageSelected also stores the page and redraws. No lines appear
 * until a pager with an adapter is set.
 */
package ralrano.core.component.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * One line a page of the pager, the current one in the accent colour. Page changes of the pager are
 * passed on to the listener set here.
 */
public class NewsLinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private float mLineWidth;
    private int mCurrentPage;

    public NewsLinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels per dp: at density 3 the stroke is 6 px and each line slot 90 px.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        mPaint.setStrokeWidth(2 * dp);
        mLineWidth = 30 * dp;
    }

    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        pager.setOnPageChangeListener(this);
        mCurrentPage = pager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the stroke rounded up plus padding, e.g. 6 + 4 + 4 = 14, then fitted to the
        // height spec.
        int h = (int) Math.ceil(mPaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No pager or no adapter counts as zero pages.
        int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // lines centred horizontally, a small gap between them
        float gap = mPaint.getStrokeWidth();
        // Example: width 300 with three 90 px slots gives left = (300 - 270) / 2 = 15; more slots
        // than fit make it negative.
        float left = (getWidth() - count * mLineWidth) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mCurrentPage ? 0xffe8383d : 0xffdddddd);
            float x = left + i * mLineWidth;
            // Each line is shortened by half a stroke at both ends, leaving one stroke of gap
            // between neighbours.
            canvas.drawLine(x + gap / 2, y, x + mLineWidth - gap / 2, y, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
