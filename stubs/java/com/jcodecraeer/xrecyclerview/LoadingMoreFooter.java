// Stand-in for XRecyclerView (com.jcodecraeer): the load-more footer and its hints.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.widget.TextView;

public class LoadingMoreFooter extends TextView {
    public static final int STATE_LOADING = 0, STATE_COMPLETE = 1, STATE_NOMORE = 2;
    int progressStyle;
    private String loadingHint = "正在加载...", noMoreHint = "没有了";
    private int state = STATE_COMPLETE;

    public LoadingMoreFooter(Context context) {
        super(context);
    }

    public void setLoadingHint(String hint) {
        loadingHint = hint;
    }

    public void setNoMoreHint(String hint) {
        noMoreHint = hint;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
        setText(state == STATE_LOADING ? loadingHint : state == STATE_NOMORE ? noMoreHint : "");
    }
}
