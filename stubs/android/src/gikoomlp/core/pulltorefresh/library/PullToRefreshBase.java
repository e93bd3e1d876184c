// Stand-in for the pull-to-refresh widget library (not served by any registry): a pull down at the top refreshes.
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    public interface ILoadingLayout {
        void setLastUpdatedLabel(CharSequence label);
    }

    protected T mRefreshableView;
    // wraps the refreshable view and its empty view
    protected FrameLayout mWrapper;
    // the loading row: state text over the last-updated label
    protected LinearLayout mLoadingView;
    private TextView mStateText, mLabel;
    protected OnLastItemVisibleListener mOnLastItemVisibleListener;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing, mPulling;
    private float mDownY;
    private int mTouchSlop, mPullDistance;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullDistance = (int) (50 * getResources().getDisplayMetrics().density);

        mLoadingView = new LinearLayout(context);
        mLoadingView.setOrientation(VERTICAL);
        mLoadingView.setGravity(Gravity.CENTER);
        mLoadingView.setPadding(0, mPullDistance / 5, 0, mPullDistance / 5);
        mStateText = new TextView(context);
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.GRAY);
        mLabel.setVisibility(GONE);
        mLoadingView.addView(mStateText);
        mLoadingView.addView(mLabel);
        mLoadingView.setVisibility(GONE);

        mWrapper = new FrameLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        mWrapper.addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mWrapper, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    // true when the content is scrolled to its top
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                // The library shows the label exactly as given; this stub puts 最后更新： in front of
                // it.
                mLabel.setText("最后更新：" + label);
                mLabel.setVisibility(VISIBLE);
            }
        };
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        mLoadingView.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mRefreshing) return false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && ev.getY() - mDownY > mTouchSlop && isReadyForPull()) {
            mPulling = true;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing) return false;
        float dy = ev.getY() - mDownY;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // nothing below took it (e.g. the empty view shows)
                mDownY = ev.getY();
                mPulling = isReadyForPull();
                return mPulling;
            case MotionEvent.ACTION_MOVE:
                if (mPulling && dy > mTouchSlop) {
                    mStateText.setText(dy > mPullDistance ? "松开刷新" : "下拉刷新");
                    mLoadingView.setVisibility(VISIBLE);
                }
                return mPulling;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean refresh = mPulling && dy > mPullDistance && ev.getAction() == MotionEvent.ACTION_UP;
                mPulling = false;
                mLoadingView.setVisibility(GONE);
                if (refresh) {
                    mRefreshing = true;
                    mStateText.setText("正在刷新…");
                    mLoadingView.setVisibility(VISIBLE);
                    onShowRefreshing();
                    if (mOnRefreshListener != null) mOnRefreshListener.onRefresh(this);
                }
                return true;
        }
        return false;
    }

    // lets the loading row be seen once refreshing starts
    protected void onShowRefreshing() {
    }
}
