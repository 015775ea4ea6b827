/*
 * Edits a set of tags. The caller passes the tags as one comma-joined "tag" extra, and the
 * TagGroup view shows them as separate tags. tag_finish sends the edited set back as a "tags"
 * string array with RESULT_OK, while back closes the screen without setting a result. registerID
 * must run before getPassData, because getPassData writes into tag_group.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.ViewUtil;
import com.umeng.analytics.MobclickAgent;

import me.gujun.android.taggroup.TagGroup;

public class CreateTagGroupActivity extends Activity {

    private TagGroup tag_group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tag_group);

        registerID();
        getPassData();
    }

    public void registerID(){
        tag_group = (TagGroup) findViewById(R.id.tag_group);
    }

    public void getPassData() {
        // getExtras() is used without a null check, so the caller must attach extras. A null or
        // empty "tag" leaves the group empty, and "a,b,c" becomes three tags.
        String tag = getIntent().getExtras().getString("tag");
        if(tag != null && !tag.equals("")){
            String[] tags = tag.split(",");
            tag_group.setTags(tags);
        }
    }

    public void tag_finish(View v) {
        // The launching intent is reused as the result, so its original extras go back along with
        // "tags".
        Intent i = getIntent();
        Bundle b = new Bundle();
        b.putStringArray("tags", tag_group.getTags());
        i.putExtras(b);
        setResult(Activity.RESULT_OK, i);
        ViewUtil.showKeyboard(this, null, false);
        finish();
    }

    public void back(View v){
        ViewUtil.showKeyboard(this, null, false);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page start and end calls use the same page name in onResume and onPause, so the
        // analytics page time covers only the time the screen is in the foreground.
        MobclickAgent.onPageStart("新增用户标签");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("新增用户标签");
        MobclickAgent.onPause(this);
    }

}
