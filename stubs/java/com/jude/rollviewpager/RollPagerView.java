// Stand-in for RollViewPager (com.jude): a ViewPager that moves to its next page every play delay,
// with a hint view below it.
package com.jude.rollviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class RollPagerView extends LinearLayout {
    private final ViewPager pager;
    private int delay;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            PagerAdapter a = pager.getAdapter();
            if (a != null && a.getCount() > 0) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % a.getCount());
            }
            postDelayed(this, delay);
        }
    };

    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(-1, 0, 1));
    }

    public void setPlayDelay(int delay) {
        this.delay = delay;
        removeCallbacks(next);
        postDelayed(next, delay);
    }

    public void setAdapter(PagerAdapter adapter) {
        pager.setAdapter(adapter);
    }

    /**
     * The hint is added below the pager but never updated with the page, so no point is
     * highlighted as in the library.
     */
    public void setHintView(View hintView) {
        addView(hintView);
    }
}
