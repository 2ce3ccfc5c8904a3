/*
 * Touch handling works through three flags: isRecorded marks a gesture that began with the first
 * row in view, releaseToRefresh says whether the latest move pulled the header fully out, and
 * isRefreshing turns the pull logic off from a refreshing release until the owner calls
 * onRefreshComplete. Only the header's top padding sets how much of it shows, from minus its
 * height (hidden) up to zero (fully shown). Every event still reaches ListView's own touch
 * handling.
 */
package com.evdatix.xeederbluelock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A list that refreshes when it is pulled down from its top: the header (R.layout.head) is hidden
 * at rest, follows the pull, and a release past its own height calls onRefresh().
 */
public class MyListView extends ListView {
    // the header moves a third as far as the finger
    private static final int RATIO = 3;

    /**
     * Called once for each release that starts a refresh; the owner must later call
     * onRefreshComplete.
     */
    public interface OnRefreshListener {
        public void onRefresh();
    }

    private OnRefreshListener refreshListener;
    private LinearLayout headView;
    private ImageView arrowImageView;
    private ProgressBar progressBar;
    private TextView tipsTextView;
    private TextView lastUpdatedTextView;
    /**
     * Measured once in the constructor; both the hidden padding and the refresh threshold use it.
     */
    private int headContentHeight;
    private int startY;
    private boolean isRecorded;
    private boolean isRefreshing;
    private boolean releaseToRefresh;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
        arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
        progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
        tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

        // The header is not attached yet, so it is measured with unspecified bounds to get its
        // natural height.
        headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headContentHeight = headView.getMeasuredHeight();
        hideHead();
        addHeaderView(headView, null, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isRefreshing) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // only a pull that starts with the top of the list in view counts
                    isRecorded = getFirstVisiblePosition() == 0;
                    startY = (int) event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isRecorded) {
                        // Example: if the header measures 60, a finger 150 px below startY gives
                        // pull 50, padding -10 and no refresh yet; at 180 px pull reaches 60 and a
                        // release refreshes. A move upward clamps pull to 0.
                        int pull = Math.max(0, ((int) event.getY() - startY) / RATIO);
                        releaseToRefresh = pull >= headContentHeight;
                        tipsTextView.setText(releaseToRefresh ? "Release to refresh" : "Pull down to refresh");
                        headView.setPadding(0, pull - headContentHeight, 0, 0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancel, or an up after a pull that fell short, only hides the header
                    // again.
                    if (event.getAction() == MotionEvent.ACTION_UP && isRecorded && releaseToRefresh) {
                        isRefreshing = true;
                        // Padding 0 keeps the header fully shown while the refresh runs.
                        headView.setPadding(0, 0, 0, 0);
                        arrowImageView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        tipsTextView.setText("Refreshing...");
                        if (refreshListener != null) {
                            refreshListener.onRefresh();
                        }
                    } else {
                        hideHead();
                    }
                    // Both flags reset whatever the outcome, so the next gesture starts fresh.
                    isRecorded = false;
                    releaseToRefresh = false;
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setonRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * Until this runs, isRefreshing stays true and every pull is ignored.
     */
    public void onRefreshComplete() {
        isRefreshing = false;
        hideHead();
        progressBar.setVisibility(View.GONE);
        arrowImageView.setVisibility(View.VISIBLE);
        lastUpdatedTextView.setText("Last updated: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
    }

    private void hideHead() {
        headView.setPadding(0, -headContentHeight, 0, 0);
    }
}
