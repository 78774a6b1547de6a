// Stand-in for RollViewPager (com.jude): the hint under the pictures, a plain view here.
package com.jude.rollviewpager.hintview;

import android.content.Context;
import android.view.View;

public class ColorPointHintView extends View {
    public ColorPointHintView(Context context, int focusColor, int normalColor) {
        super(context);
    }
}
