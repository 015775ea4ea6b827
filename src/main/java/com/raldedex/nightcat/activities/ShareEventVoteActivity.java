/*
 * Shares a vote contestant's picture through the parent share screen. The bitmap, title and
 * description are filled from the intent inside getPassData, which the parent's onCreate calls
 * before it returns. The description view is then filled here.
 */
package com.raldedex.nightcat.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.EventVoteListAdapter;
import com.raldedex.nightcat.bean.EventVoteBean;
import com.raldedex.nightcat.util.ResourceUtil;

/**
 * 分享参选者：图片由 EventVoteListAdapter.bm (type "adapter") 或 EventVoteUserDetailsActivity.bm (type "activity") 传入
 * Intent information: eventVote(EventVoteBean), type(String)
 **/
public class ShareEventVoteActivity extends SharePageActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv_description = (TextView) findViewById(R.id.tv_description);
		// description was already built by getPassData during super.onCreate, and String.format
		// never returns null.
		tv_description.setText(description);
		tv_description.setVisibility(View.VISIBLE);
	}

	@Override
	public void getPassData() {
		Bundle b = getIntent().getExtras();
		EventVoteBean eventVote = (EventVoteBean) b.getSerializable("eventVote");
		// The bitmap comes from a static field of whichever screen opened this one; any type other
		// than "adapter" falls back to the detail activity's field.
		if (b.getString("type").equals("adapter")) {
			bm = EventVoteListAdapter.bm;
		} else {
			bm = EventVoteUserDetailsActivity.bm;
		}
		title = eventVote.getUsername();
		// The three placeholders are filled in order with the name, the school and the vote count,
		// and the count is passed as a String.
		description = String.format(ResourceUtil.get_str(R.string.share_event_vote_description), eventVote.getUsername(), eventVote.getSchool(), eventVote.getVoteCount());
	}
}
