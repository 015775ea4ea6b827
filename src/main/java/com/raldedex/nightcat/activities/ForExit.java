/*
 * Takes no extras and keeps no state. Every launch runs the same onCreate, which ends the activity
 * in the same call that sets its layout.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;

import com.raldedex.nightcat.R;

// Shows its layout and finishes right away.
public class ForExit extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.for_exit);
        finish();
    }
}
