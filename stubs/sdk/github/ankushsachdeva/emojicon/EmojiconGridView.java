// Stand-in for the emojicon library (github.ankushsachdeva.emojicon.EmojiconGridView): a grid of the 48 smileys U+1F600..U+1F62F;
// a click hands that Emojicon to the listener.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends GridView {
	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	public EmojiconGridView(Context context, final OnEmojiconClickedListener listener) {
		super(context);
		Emojicon[] emojis = new Emojicon[48];
		// The emojis are fixed here, whereas the library's grid shows the Emojicon array its
		// caller passes in.
		for (int i = 0; i < emojis.length; i++) emojis[i] = new Emojicon(new String(Character.toChars(0x1F600 + i)));
		setNumColumns(8);
		setAdapter(new ArrayAdapter<Emojicon>(context, android.R.layout.simple_list_item_1, emojis) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(24);
				return tv;
			}
		});
		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
			}
		});
	}
}
