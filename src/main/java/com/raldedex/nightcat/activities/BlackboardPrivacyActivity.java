/*
 * Lets the user pick one of four privacy values, public, friends, private or anonymous, and hands
 * the choice back to the calling activity. The current value arrives in the "privacy" extra and
 * checks the matching button. A shared listener unchecks the other three whenever one is checked,
 * so they act as one group. save returns the choice with RESULT_OK; the back button and back key
 * finish without setting a result.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.raldedex.nightcat.R;

public class BlackboardPrivacyActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
    RadioButton rb_public;
    RadioButton rb_friends;
    RadioButton rb_private;
    RadioButton rb_anonymous;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blackboard_privacy);

        registerID();

        getPassData();
    }

    public void registerID(){
        rb_public = (RadioButton) findViewById(R.id.rb_public);
        rb_friends = (RadioButton) findViewById(R.id.rb_friends);
        rb_private = (RadioButton) findViewById(R.id.rb_private);
        rb_anonymous = (RadioButton) findViewById(R.id.rb_anonymous);

        rb_public.setOnCheckedChangeListener(this);
        rb_friends.setOnCheckedChangeListener(this);
        rb_private.setOnCheckedChangeListener(this);
        rb_anonymous.setOnCheckedChangeListener(this);
    }

    public void getPassData(){
        // Expects a "privacy" string extra; a value other than the four cases leaves every button
        // unchecked.
        String privacy = this.getIntent().getExtras().getString("privacy");
        switch (privacy){
            case "public":
                rb_public.setChecked(true);
                break;
            case "friends":
                rb_friends.setChecked(true);
                break;
            case "private":
                rb_private.setChecked(true);
                break;
            case "anonymous":
                rb_anonymous.setChecked(true);
                break;
        }
    }

    public void returnPrivacy(){
        // Reuses the launching intent as the result data; if no button is checked the bundle
        // carries no "privacy" key.
        Intent i = getIntent();
        Bundle b = new Bundle();

        if (rb_public.isChecked()){
            b.putString("privacy", "public");
        }else if (rb_friends.isChecked()){
            b.putString("privacy", "friends");
        }else if (rb_private.isChecked()){
            b.putString("privacy", "private");
        }else if (rb_anonymous.isChecked()){
            b.putString("privacy", "anonymous");
        }

        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();
    }

    public void back(View view){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            // Back finishes directly, so the caller gets no result data.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Uncheck events, including the ones this method triggers, are ignored, so clearing the
        // others does not cascade. After all four are cleared, only the button that fired is
        // checked again.
        if (isChecked){
            rb_friends.setChecked(false);
            rb_private.setChecked(false);
            rb_public.setChecked(false);
            rb_anonymous.setChecked(false);

            if (buttonView == rb_public){
                rb_public.setChecked(true);
            }else if (buttonView == rb_friends){
                rb_friends.setChecked(true);
            }else if (buttonView == rb_private){
                rb_private.setChecked(true);
            }else if (buttonView == rb_anonymous){
                rb_anonymous.setChecked(true);
            }
        }
    }

    public void save(View view){
        returnPrivacy();
    }
}
