/*
 * Builds a non-cancelable error alert saying the connection failed. Both constructors run init,
 * which sets the title, the message and one confirm button. That button's null listener only
 * dismisses the dialog. Callers still call create() or show().
 */
package com.raldedex.nightcat.widget;

import android.app.AlertDialog;
import android.content.Context;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.ResourceUtil;

public class ConnectionFailDialog extends AlertDialog.Builder{
    public ConnectionFailDialog(Context context) {
        super(context);
        init();
    }

    public ConnectionFailDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public void init(){
        setCancelable(false);
        setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_error_error));
        setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_error_connection_fail));
        setNegativeButton(ResourceUtil.get_str(R.string.confirm), null);
    }
}
