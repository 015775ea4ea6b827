/*
 * A ListView with a pull-down header and a load-more footer, both StatusView rows that are hidden
 * or revealed by changing their padding. Touch events drive the header: dragging at the top
 * reveals it at half the finger distance, and releasing past its height starts a refresh through
 * the refresh listener. Scroll events drive the footer: reaching the last row with
 * doMoreWhenBottom set calls the more listener. A listener that returns false keeps its row in the
 * refreshing state until the caller invokes doneRefresh or doneMore.
 */
package com.raldedex.nightcat.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/*
 * 下拉刷新、到底加载更多的ListView
 * 头部（下拉刷新）在position 0，所以 setSelection(1) 是第一项
 */
public class PullListView extends ListView implements AbsListView.OnScrollListener {

    private StatusView refreshView = null;
    private StatusView moreView = null;
    private PullListViewListener onRefreshListener;
    private PullListViewListener onMoreListener;
    /**
     * Off by default, so the footer does not load until a caller enables it.
     */
    private boolean doMoreWhenBottom = false;
    /**
     * Once true, doMore collapses the footer without calling the listener.
     */
    Boolean isNoItem = false;
    private float startY;
    /**
     * Whether startY holds the point where the current drag at the top began.
     */
    private boolean isRecordStartY = false;

    public interface PullListViewListener {
        /*
         * 刷新（isRefresh为true）或加载更多
         * 返回true：已经做完，马上恢复；返回false：做完后由调用方调用 doneRefresh() / doneMore()
         */
        public boolean onRefreshOrMore(PullListView pullListView, boolean isRefresh);
    }

    public PullListView(Context context) {
        super(context);
        initThis(context);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThis(context);
    }

    private void initThis(Context context) {
        refreshView = new StatusView(context);
        // The header takes position 0, so data rows start at position 1.
        addHeaderView(refreshView, null, false);
        moreView = new StatusView(context);
        addFooterView(moreView, null, false);
        setOnScrollListener(this);
        // Both rows start collapsed.
        doneRefresh();
        doneMore();
    }

    public void setDoMoreWhenBottom(boolean doMoreWhenBottom) {
        this.doMoreWhenBottom = doMoreWhenBottom;
    }

    public void setOnRefreshListener(PullListViewListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setOnMoreListener(PullListViewListener onMoreListener) {
        this.onMoreListener = onMoreListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onRefreshListener != null && refreshView.getRefreshStatus() != StatusView.RefreshStatus.refreshing) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // 在顶部时才记下拉的距离
                    if (getFirstVisiblePosition() != 0) {
                        // Leaving the top resets the start point, so a drag that reaches the top
                        // later measures from there.
                        isRecordStartY = false;
                        break;
                    }
                    if (!isRecordStartY) {
                        isRecordStartY = true;
                        startY = ev.getY();
                    }
                    // Header padding is half the drag minus the header height, never below minus
                    // the height. With a 100px header, a 300px drag gives 50, which will refresh
                    // on release; a 100px drag gives -50 and stays normal.
                    int top = Math.max((int) (ev.getY() - startY) / 2 - refreshView.height, -refreshView.height);
                    refreshView.setPadding(0, top, 0, 0);
                    refreshView.setRefreshStatus(top > 0 ? StatusView.RefreshStatus.willrefresh : StatusView.RefreshStatus.normal);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isRecordStartY = false;
                    // Release refreshes only past the threshold; otherwise the header closes
                    // again.
                    if (refreshView.getRefreshStatus() == StatusView.RefreshStatus.willrefresh) {
                        doRefresh();
                    } else {
                        doneRefresh();
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // Fires when the last visible row is the last item, footer included. The firstVisibleItem
        // check keeps a list short enough to show its header from loading.
        if (doMoreWhenBottom && lastInScreen == totalItemCount && firstVisibleItem != 0) {
            // Skipped while a load is already running, so repeated scroll callbacks start only one
            // load.
            if (moreView.getRefreshStatus() != StatusView.RefreshStatus.refreshing && onMoreListener != null) {
                doMore();
            }
        }
    }

    public void doRefresh() {
        refreshView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
        refreshView.setPadding(0, 0, 0, 0);
        // No null check here, so any caller other than onTouchEvent must set a refresh listener
        // first.
        if (onRefreshListener.onRefreshOrMore(this, true)) {
            doneRefresh();
        }
    }

    public void doMore() {
        moreView.setRefreshStatus(StatusView.RefreshStatus.refreshing);
        moreView.setPadding(0, 0, 0, 0);
        if (isNoItem == false) {
            if (onMoreListener.onRefreshOrMore(this, false)) {
                doneMore();
            }
        } else {
            doneMore();
        }
    }

    /*
     * 结束刷新
     * 改变Header的状态，收起
     */
    public void doneRefresh() {
        refreshView.setRefreshStatus(StatusView.RefreshStatus.normal);
        // Negative top padding equal to the header height hides the header.
        refreshView.setPadding(0, refreshView.height * -1, 0, 0);
    }

    /*
     * 结束加载更多
     * 改变Footer的状态，收起
     */
    public void doneMore() {
        moreView.setRefreshStatus(StatusView.RefreshStatus.normal);
        // Hides the footer the same way, through its bottom padding.
        moreView.setPadding(0, 0, 0, moreView.height * -1);
    }

    public void setIsNoItem(Boolean isNoItem) {
        this.isNoItem = isNoItem;
    }
}
