package com.zaldefen.ulifeplus.listener;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

/**
 * Lets the refresh layout start a pull only while the list is scrolled to its top.
 */
public class SwipeListViewOnScrollListener implements AbsListView.OnScrollListener {
    private final SwipeRefreshLayout mRefreshLayout;

    public SwipeListViewOnScrollListener(SwipeRefreshLayout refreshLayout) {
        mRefreshLayout = refreshLayout;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean atTop = firstVisibleItem == 0 && (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= 0);
        mRefreshLayout.setEnabled(atTop);
    }
}
