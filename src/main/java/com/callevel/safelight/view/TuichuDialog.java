/*
 * A two-button confirm dialog with the PrivacyThemeDialog style. Both buttons close it; OK then
 * calls the listener if one is set, and the one text view shows the message given through setTitle
 * or setContent.
 */
package com.callevel.safelight.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.callevel.safelight.R;

/** Confirm dialog: OK runs the listener and closes, cancel only closes. */
public class TuichuDialog extends Dialog {
    private final TextView tvContent;
    /**
     * May stay null; OK then only closes the dialog.
     */
    private DoSomeThings listener;

    public TuichuDialog(Context context) {
        super(context, R.style.PrivacyThemeDialog);
        setContentView(R.layout.dialog_tuichu);
        tvContent = findViewById(R.id.tvContent);
        findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener may show
                // another dialog or finish the screen.
                dismiss();
                if (listener != null) {
                    listener.dothing();
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes into the same text view as the content, so whichever of setTitle and
        // setContent is called last is what shows.
        tvContent.setText(title);
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    public void setDoSomeThingsListener(DoSomeThings listener) {
        this.listener = listener;
    }

    public interface DoSomeThings {
        void dothing();
    }
}
