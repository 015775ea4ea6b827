/*
 * Shows the event vote layout only. It reads no extras and loads no data.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;

import com.raldedex.nightcat.R;

public class EventVoteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_vote);
    }

}
