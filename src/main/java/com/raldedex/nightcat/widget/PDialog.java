/*
 * A ProgressDialog that back presses and outside touches cannot cancel. Both constructors run
 * init, so callers must dismiss it themselves.
 */
package com.raldedex.nightcat.widget;

import android.app.ProgressDialog;
import android.content.Context;

public class PDialog extends ProgressDialog {
    public PDialog(Context context) {
        super(context);
        init();
    }

    public PDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public void init(){
        setCancelable(false);
    }
}
