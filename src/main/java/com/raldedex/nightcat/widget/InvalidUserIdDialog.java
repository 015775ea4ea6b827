/*
 * Builds a non-cancelable alert for a rejected user id; its confirm button opens the Login
 * activity. Building the dialog already logs the user out, because the constructor runs init,
 * which calls logout before the dialog is shown or confirmed.
 */
package com.raldedex.nightcat.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.Login;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;

public class InvalidUserIdDialog extends AlertDialog.Builder{
    Context ctx;

    public InvalidUserIdDialog(Context context) {
        super(context);
        // ctx is stored before init runs so that the click listener, which runs later, has a
        // context for starting Login.
        ctx = context;
        init();
    }

    public InvalidUserIdDialog(Context context, int theme) {
        super(context, theme);
        ctx = context;
        init();
    }

    public void init(){
        setCancelable(false);
        setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_error_error));
        setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_error_invalid_userID));
        setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentUtil.startNewActivity(ctx, Login.class);
            }
        });

        // This runs on every construction, even if show() is never called.
        SharedPreferencesUtil.logout();
    }
}
