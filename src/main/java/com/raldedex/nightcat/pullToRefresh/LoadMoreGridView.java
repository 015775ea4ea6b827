/*
 * Adds "load more" paging to a grid with a StatusView footer. The grid listens to its own
 * scrolling. When the last item comes into view, the footer is not already refreshing, a listener
 * is set and the grid has scrolled past its first item, doMore shows the footer and calls the
 * listener's onMore. The caller must call doneMore once loading ends, which collapses the footer
 * and allows the next trigger. setIsNoItem(true) makes doMore collapse the footer at once without
 * calling the listener.
 */
package com.raldedex.nightcat.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class LoadMoreGridView extends GridViewWithHeaderAndFooter implements AbsListView.OnScrollListener {

    private StatusView moreView = null;
    private LoadMoreGridViewListener  onMoreListener;
    /**
     * When true, reaching the end only flashes the footer and never asks the listener for more.
     */
    Boolean isNoItem = false;
    Context ctx;


    public LoadMoreGridView(Context context) {
        super(context);
        ctx = context;
        initThis();
    }

    public interface LoadMoreGridViewListener {
        /*
         * 加载更多
         */
        public boolean onMore(LoadMoreGridView pullToRefreshGridView);
    }

    public LoadMoreGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        initThis();
    }

    public LoadMoreGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        initThis();
    }

    /**
     * Each constructor calls this after setting ctx, which StatusView needs.
     */
    public void initThis() {
        moreView = new StatusView(ctx);
        addFooterView(moreView);
        setOnScrollListener(this);
        doneMore();
    }

    public void setOnMoreListener(LoadMoreGridViewListener onMoreListener) {
        this.onMoreListener = onMoreListener;
    }

    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible 10 plus 6 visible makes 16, so with 16 items in total the end is
        // on screen.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen == totalItemCount) {
            if (moreView.getRefreshStatus() != StatusView.RefreshStatus.refreshing) {
                if (onMoreListener != null) {
                    // Requiring the first visible item to be past 0 keeps a grid that fits on one
                    // screen from triggering a load.
                    if(firstVisibleItem != 0){
                        doMore();
                    }
                }
            }
        }
    }

    public void doMore() {
        moreView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
        // Zero padding shows the footer, which doneMore had shrunk by a negative bottom padding.
        moreView.setPadding(0, 0, 0, 0);
        if(isNoItem == false){
            onMoreListener.onMore(this);
        }else{
            doneMore();
        }
    }

    /*
     * 结束刷新
     * 改变Footer的状态
     * 回到最初，或者重置
     */
    public void doneMore() {
        moreView.setRefreshStatus(StatusView.RefreshStatus.normal);
        // A bottom padding of minus the footer's measured height hides it without removing it from
        // the grid.
        moreView.setPadding(0, 0, 0, moreView.height * -1);
    }

    public void setIsNoItem(Boolean isNoItem){
        this.isNoItem = isNoItem;
    }
}
