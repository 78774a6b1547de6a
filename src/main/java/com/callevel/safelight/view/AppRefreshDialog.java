/*
 * Shows a centred, screen-wide dialog with a caller-supplied description and an OK area. Back and
 * outside touches cancel it. Tapping OK runs an optional callback and then closes the dialog.
 */
package com.callevel.safelight.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callevel.safelight.R;

public class AppRefreshDialog extends Dialog {
    private final TextView tvDesc;
    private final LinearLayout llOk;

    public AppRefreshDialog(Context context, String desc) {
        super(context, R.style.CustomProgressDialog);
        setContentView(R.layout.refresh);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The width fills the screen and the height wraps the content, so long descriptions grow
        // the dialog downwards.
        win.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        tvDesc = findViewById(R.id.tvDesc);
        tvDesc.setText(desc);
        llOk = findViewById(R.id.llOk);

    }

    /**
     * Until this is called, the OK area has no click listener and tapping it does nothing. A null
     * listener still closes the dialog on tap.
     */
    public void setOkListener(final OkListener listener) {
        llOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.dothings();
                }
                dismiss();
            }
        });
    }

    public interface OkListener {
        void dothings();
    }
}
