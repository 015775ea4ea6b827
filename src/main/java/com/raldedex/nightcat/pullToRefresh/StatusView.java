/*
 * Draws the status row used as a refresh header or footer: an arrow and a spinner share one spot
 * inside a RelativeLayout, followed by a label. setRefreshStatus switches between arrow and
 * spinner and picks the label, and the normal and willrefresh states flip the arrow with 250 ms
 * rotations. initThis measures the row once and stores height and width, which LoadMoreGridView
 * uses to hide the footer with negative padding.
 */
package com.raldedex.nightcat.pullToRefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.ImageUtil;
import com.raldedex.nightcat.util.ResourceUtil;

/*
 * 刷新的状态View
 *
 */
class StatusView extends LinearLayout {
    private ProgressBar progressBar = null;
    private TextView textView = null;
    private ImageView iv_arrow = null;
    private RelativeLayout rl = null;
    private RotateAnimation mFlipAnimation;
    private RotateAnimation mReverseFlipAnimation;
    /**
     * Measured once in initThis at the row's natural size, and not updated later.
     */
    public int height;
    public int width;
    /**
     * Starts at none so that the first setRefreshStatus(normal) in initThis counts as a change and
     * applies the view state.
     */
    private RefreshStatus refreshStatus = RefreshStatus.none;

     enum RefreshStatus {
        none,
        normal,
        willrefresh,
        refreshing
    }

    private String normalString;
    private String willrefreshString;
    private String refreshingString;

    public StatusView(Context context) {
        super(context);
        initThis(context);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThis(context);
    }

    private void initThis(Context context) {

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        iv_arrow = new ImageView(context);
        // Arrow and spinner get the same 120×120 pixel size and overlap in the RelativeLayout, so
        // their visibility decides which one shows.
        iv_arrow.setLayoutParams(new LinearLayout.LayoutParams(120, 120));
        iv_arrow.setImageBitmap(ImageUtil.getLocalBitmap(context, R.drawable.arrow_down));

        progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(120, 120));
        textView = new TextView(context);
        textView.setPadding(5, 0, 0, 0);
        // Skipped in the layout editor preview, where the app's resources may not be available at
        // runtime.
        if (!isInEditMode()) {
            textView.setTextColor(ResourceUtil.get_color(R.color.grey_text));
        }
        rl = new RelativeLayout(context);
        rl.addView(iv_arrow);
        rl.addView(progressBar);

        // 初始化动画
        mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);
        mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);
        addView(rl);
        addView(textView);

        if (!isInEditMode()) {
            iv_arrow.setImageBitmap(ImageUtil.getLocalBitmap(context, R.drawable.arrow_down));
            // While the status is still none, setStatusStrings hits the default branch and changes
            // nothing, so the text first appears through the setRefreshStatus call below.
            setStatusStrings("下拉刷新", "松开刷新", "刷新中...");
        }
        this.setRefreshStatus(RefreshStatus.normal);
        // Zero-sized UNSPECIFIED specs let the children report their natural size, giving the row
        // height used for hiding.
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(w, h);
        height = getMeasuredHeight();
        width = getMeasuredWidth();
        setBackgroundColor(Color.BLACK);

    }

    public RefreshStatus getRefreshStatus() {
        return refreshStatus;
    }

    public void setRefreshStatus(RefreshStatus refreshStatus) {
        // Setting the same status again does nothing, so repeated calls do not restart the arrow
        // animation.
        if (this.refreshStatus != refreshStatus) {
            this.refreshStatus = refreshStatus;
            if (refreshStatus == RefreshStatus.refreshing) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
            refreshStatusString();
            invalidate();
        }
    }

    private void refreshStatusString() {
        switch (refreshStatus) {
            case normal:
                textView.setText(normalString);
                progressBar.setVisibility(View.GONE);
                iv_arrow.setVisibility(View.VISIBLE);
                // Any running animation is cleared first, then normal plays the flip from 0 to
                // -180, and willrefresh below plays the reverse back to 0.
                iv_arrow.clearAnimation();
                iv_arrow.startAnimation(mFlipAnimation);

                break;
            case willrefresh:
                progressBar.setVisibility(View.GONE);
                textView.setText(willrefreshString);
                iv_arrow.setVisibility(View.VISIBLE);
                iv_arrow.clearAnimation();
                iv_arrow.startAnimation(mReverseFlipAnimation);

                break;
            case refreshing:
                // While refreshing, the arrow is hidden and the spinner takes its place.
                iv_arrow.clearAnimation();
                iv_arrow.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                textView.setText(refreshingString);
                break;
            default:

                break;
        }
    }

    public void setStatusStrings(String normalString, String willrefreshString, String refreshingString) {
        this.normalString = normalString;
        this.willrefreshString = willrefreshString;
        this.refreshingString = refreshingString;
        // Reapplies the current status so new strings show at once, though in the none state this
        // has no effect.
        refreshStatusString();
    }


}
