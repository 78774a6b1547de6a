// Stand-in for Android-PickerView (com.bigkoo): a dialog with a title bar (cancel, title, submit)
// over Android's DatePicker; submit reports the picked date to the listener.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

public class TimePickerView {
    private final Dialog dialog;
    private final TextView title;
    private final DatePicker picker;

    public TimePickerView(final TimePickerBuilder b) {
        dialog = new Dialog(b.context);
        dialog.setCanceledOnTouchOutside(b.outSideCancelable);
        LinearLayout root = new LinearLayout(b.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(b.bgColor);
        LinearLayout bar = new LinearLayout(b.context);
        bar.setBackgroundColor(b.titleBgColor);
        TextView cancel = button(b, b.cancelText, b.cancelColor);
        title = button(b, b.titleText, b.titleColor);
        title.setTextSize(b.titleSize);
        TextView submit = button(b, b.submitText, b.submitColor);
        bar.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 2));
        bar.addView(submit, new LinearLayout.LayoutParams(0, -2, 1));
        picker = new DatePicker(b.context);
        root.addView(bar);
        root.addView(picker);
        dialog.setContentView(root);
        cancel.setOnClickListener(v -> dialog.dismiss());
        submit.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            dialog.dismiss();
            b.listener.onTimeSelect(c.getTime(), v);
        });
    }

    private static TextView button(TimePickerBuilder b, String text, int color) {
        TextView tv = new TextView(b.context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(16, 24, 16, 24);
        return tv;
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void show() {
        dialog.show();
    }
}
