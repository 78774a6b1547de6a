// Stand-in for RollViewPager (com.jude): a row of points in the focus and normal colours.
package com.jude.rollviewpager.hintview;

import android.content.Context;
import android.view.View;

public class ColorPointHintView extends View {
    public final int focusColor, normalColor;

    public ColorPointHintView(Context context, int focusColor, int normalColor) {
        super(context);
        this.focusColor = focusColor;
        this.normalColor = normalColor;
    }
}
