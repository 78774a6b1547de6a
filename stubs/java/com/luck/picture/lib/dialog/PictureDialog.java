// Stand-in for PictureSelector's loading dialog (com.luck.picture.lib.dialog): a small dialog
// showing a spinning progress bar.
package com.luck.picture.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class PictureDialog extends Dialog {
    public PictureDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
}
