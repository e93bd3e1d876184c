// Stand-in for the pull-to-refresh widget library (not served by any registry): the ListView kind, with last-item callback.
package gikoomlp.core.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private boolean mLastItemVisible;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the list's own header: the loading row
        FrameLayout header = new FrameLayout(context);
        header.addView(mLoadingView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mRefreshableView.addHeaderView(header, null, false);
        mRefreshableView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                boolean last = total > 0 && first + visible >= total;
                if (last && !mLastItemVisible && mOnLastItemVisibleListener != null) {
                    mOnLastItemVisibleListener.onLastItemVisible();
                }
                mLastItemVisible = last;
            }
        });
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new InternalListView(context, attrs);
        lv.setId(android.R.id.list);
        return lv;
    }

    @Override
    protected boolean isReadyForPull() {
        ListView lv = mRefreshableView;
        if (lv.getVisibility() != VISIBLE || lv.getChildCount() == 0) return true;
        // position 0 is the loading row, which has no height while hidden and is then not laid out
        return lv.getFirstVisiblePosition() <= 1 && lv.getChildAt(0).getTop() >= lv.getPaddingTop();
    }

    @Override
    protected void onShowRefreshing() {
        mRefreshableView.setSelection(0);
    }

    // shows its empty view inside the refresh container
    private class InternalListView extends ListView {
        InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            if (emptyView != null && emptyView.getParent() == null) {
                mWrapper.addView(emptyView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            super.setEmptyView(emptyView);
        }
    }
}
