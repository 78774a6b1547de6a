// Stand-in for XRecyclerView (com.jcodecraeer): the load-more footer and its hints.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.widget.TextView;

public class LoadingMoreFooter extends TextView {
    public static final int STATE_LOADING = 0, STATE_COMPLETE = 1;
    private String loadingHint = "正在加载...";
    private int state = STATE_COMPLETE;

    public LoadingMoreFooter(Context context) {
        super(context);
    }

    public void setLoadingHint(String hint) {
        loadingHint = hint;
    }

    /** Nothing here tells the list that there is no more, so this hint is never shown. */
    public void setNoMoreHint(String hint) {
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
        setText(state == STATE_LOADING ? loadingHint : "");
    }
}
