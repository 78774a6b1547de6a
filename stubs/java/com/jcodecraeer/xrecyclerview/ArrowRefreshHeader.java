// Stand-in for XRecyclerView (com.jcodecraeer): the pull-to-refresh header with its arrow, state
// text and last refresh time.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ArrowRefreshHeader extends LinearLayout {
    public static final int STATE_NORMAL = 0, STATE_REFRESHING = 2, STATE_DONE = 3;
    /**
     * Never set in this stub, so it stays 0 and any downward drag at the top starts a refresh; the
     * library header stores its measured height here.
     */
    public int mMeasuredHeight;
    private final ImageView arrow;
    private final TextView status, time;
    private int state = STATE_NORMAL;

    public ArrowRefreshHeader(Context context) {
        super(context);
        setOrientation(VERTICAL);
        arrow = new ImageView(context);
        status = new TextView(context);
        time = new TextView(context);
        time.setVisibility(GONE);
        addView(arrow);
        addView(status);
        addView(time);
    }

    public void setArrowImageView(int resId) {
        arrow.setImageResource(resId);
    }

    public void setRefreshTimeVisible(boolean show) {
        time.setVisibility(show ? VISIBLE : GONE);
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
        arrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
        status.setText(state == STATE_REFRESHING ? "正在刷新..." : state == STATE_DONE ? "刷新完成" : "下拉刷新");
        if (state == STATE_DONE) {
            time.setText(new SimpleDateFormat("HH:mm:ss").format(new Date()));
        }
    }
}
