/*
 * A privacy consent dialog that neither the back key nor an outside touch can close. It is sized
 * to 80% of the screen width. The bracketed policy title in the layout's text becomes a blue,
 * 14dp, underline-free link that opens YsZcActivity. Close finishes every activity. Accept saves
 * "agree" = true through SPUtils and starts PushHelper.init on a new thread.
 */
package com.callevel.safelight.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.SPUtils;
import com.callevel.safelight.R;
import com.callevel.safelight.activity.YsZcActivity;
import com.callevel.safelight.utils.PushHelper;

public class PrivacyDialog extends Dialog {

    private TextView tv_content;
    private TextView tv_close;
    private TextView tv_determine;


    public PrivacyDialog(Context context) {
        super(context, R.style.PrivacyThemeDialog);
        setContentView(R.layout.dialog_privacy);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        init();
    }

    private void init() {
        tv_content = findViewById(R.id.tv_content);
        tv_close = findViewById(R.id.tv_close);
        tv_determine = findViewById(R.id.tv_determine);


        String strTemp = tv_content.getText().toString();
        String textPaly ="《隐私政策》";
        // The layout text must contain the marker. Otherwise startInt is -1 and setSpan rejects
        // the range.
        int startInt = strTemp.indexOf(textPaly);
        SpannableString span = new SpannableString(strTemp);
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#337adb")), startInt, startInt
                +textPaly.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The true flag makes 14 a dip size rather than pixels.
        span.setSpan(new AbsoluteSizeSpan(14, true), startInt, startInt
                                + textPaly.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), YsZcActivity.class);
                getContext().startActivity(intent);

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // 设置无下划线
            }
        }, startInt, startInt+textPaly.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // A transparent highlight stops the tapped link from keeping a coloured background.
        tv_content.setHighlightColor(0);
        // Without LinkMovementMethod, the ClickableSpan never receives taps.
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        tv_content.setText(span);


        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Only the width is set. For example, a 1080 px wide display gives an 864 px dialog.
        layoutParams.width = (int) (display.getWidth() * 0.8); //设置dialog宽度为屏幕的0.8
        getWindow().setAttributes(layoutParams);

        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Declining closes the app's whole activity stack, not just this dialog.
                ActivityUtils.finishAllActivities();
            }
        });
        tv_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The consent flag is saved before push setup starts. PushHelper.init runs off the
                // UI thread using the dialog's context.
                SPUtils.getInstance().put("agree", true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PushHelper.init(getContext());
                    }
                }).start();
            }
        });

    }



}
