/*
 * A non-cancelable dialog showing the loading-bar layout in the myLoadingDialog style, so callers
 * must dismiss it themselves.
 */
package com.raldedex.nightcat.widget;

import android.app.Dialog;
import android.content.Context;

import com.raldedex.nightcat.R;

public class LoadingDialog extends Dialog{
    public LoadingDialog(Context context) {
        super(context, R.style.myLoadingDialog);
        setContentView(R.layout.dialog_loading_bar);
        setCancelable(false);
    }
}
