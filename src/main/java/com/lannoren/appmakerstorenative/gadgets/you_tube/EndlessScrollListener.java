package com.lannoren.appmakerstorenative.gadgets.you_tube;

import android.widget.AbsListView;

/**
 * Asks for the next page when a grid or list is scrolled to its end, once the page before has
 * been reported with notifyMorePages(); noMorePages() stops it. The list calls onScroll again on
 * each layout, so a page that arrives while the end is visible leads on to the next one.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

    public interface OnLoadMore {
        void onLoadMore(int page);
    }

    private final OnLoadMore mOnLoadMore;
    private int mPage;
    /**
     * Starts true, so nothing is requested until the first page is reported.
     */
    private boolean mLoading = true;
    private boolean mHasMore = true;

    public EndlessScrollListener(AbsListView gridView, OnLoadMore onLoadMore) {
        mOnLoadMore = onLoadMore;
    }

    public void noMorePages() {
        mLoading = false;
        mHasMore = false;
    }

    public void notifyMorePages() {
        mLoading = false;
        mHasMore = true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount > 0 keeps an empty list from counting as scrolled to its end.
        if (!mLoading && mHasMore && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoading = true;
            // mPage starts at 0, so the first request asks for page 1, then 2, and so on.
            mOnLoadMore.onLoadMore(++mPage);
        }
    }
}
