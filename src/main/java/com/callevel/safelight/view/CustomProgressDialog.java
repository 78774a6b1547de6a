/*
 * A centred loading dialog with a frame animation and an optional message line. The animation
 * starts before the dialog appears and stops after it closes. The back key can cancel it, but
 * outside touches cannot.
 */
package com.callevel.safelight.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callevel.safelight.R;

public class CustomProgressDialog extends Dialog {
    private AnimationDrawable anim;
    private TextView tvMsg;

    public CustomProgressDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        setContentView(R.layout.customdialoglayout);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        setCanceledOnTouchOutside(false);
        // The image view's background must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        anim = (AnimationDrawable) ((ImageView) findViewById(R.id.loadingImageView)).getBackground();
        tvMsg = findViewById(R.id.id_tv_loadingmsg);
        setCancelable(true);
    }

    public void show() {
        anim.start();
        super.show();
    }

    public void dismiss() {
        super.dismiss();
        // Dialog.cancel goes through dismiss, so the animation also stops when the back key closes
        // the dialog.
        anim.stop();
    }

    public void setMessage(String msg) {
        tvMsg.setText(msg);
    }

    /**
     * Hiding uses GONE, so the message takes no space and the dialog shrinks to the animation
     * alone.
     */
    public void ShowMsg(boolean msv) {
        if (msv) {
            tvMsg.setVisibility(View.VISIBLE);
        } else {
            tvMsg.setVisibility(View.GONE);
        }
    }

}
