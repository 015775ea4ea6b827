/*
 * A tag label that shows a description on a coloured bubble with a type icon, laid out to the left
 * or the right. The constructor fills a TagBean, then initViews inflates the container and picks
 * the left or right item layout. setData attaches that item, colours the bubble, caps its width,
 * sets the icon and starts the tag animation. changeSide and setBackground change the shown layout
 * or colour and update the TagBean to match.
 */
package com.raldedex.nightcat.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.bean.TagBean;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;

public class TagView extends RelativeLayout {

	RelativeLayout rootView;
	LayoutInflater inflater;
	Animation animation;
	Context ctx;
	ImageView iv_tag, iv_tag_icon;
	int sdk;
	TextView tv_description;
	TagBean tagBean = new TagBean();

	public TagView(Context context, String tag_description, String direction,
			String color, String type) {
		super(context);
		this.ctx = context;
		inflater = LayoutInflater.from(ctx);
		tagBean.setTagDescription(tag_description);
		tagBean.setColor(color);
		tagBean.setDirection(direction);
		tagBean.setType(type);
		initViews();
	}

	public void initViews() {
		sdk = Build.VERSION.SDK_INT;
		// Because attachToRoot is true, item_tag is added into this view and the root is returned,
		// so rootView is this TagView itself.
		rootView = (RelativeLayout) inflater.inflate(R.layout.item_tag, this,
				true);
		View v;

		// Any direction other than exactly "right" (case-sensitive) gets the left layout, and a
		// null direction throws.
		if (tagBean.getDirection().equals("right")) {
			v = inflater.inflate(R.layout.tag_item_right, null);
		} else {
			v = inflater.inflate(R.layout.tag_item_left, null);
		}

		animation = AnimationUtils.loadAnimation(ctx, R.anim.tag_animation);
		setData(v);
	}

	public void changeSide() {
		// This removes every child of this view, including item_tag's content, so only the new
		// item remains after setData.
		rootView.removeAllViews();
		View v;

		if (tagBean.getDirection().equals("right")) {
			tagBean.setDirection("left");
			v = inflater.inflate(R.layout.tag_item_left, null);
		} else {
			tagBean.setDirection("right");
			v = inflater.inflate(R.layout.tag_item_right, null);
		}
		setData(v);
	}

	public void setData(View v) {
		rootView.addView(v);
		tv_description = (TextView) v.findViewById(R.id.tv_description);
		tv_description.setText(tagBean.getTagDescription());
		// The description background must be a GradientDrawable, or the cast throws. parseColor
		// throws on a string it cannot read. mutate() keeps the colour to this tag's own drawable.
		GradientDrawable gd = (GradientDrawable) tv_description.getBackground().mutate();
		gd.setColor(Color.parseColor(StringUtil.getTagColorHex(tagBean
				.getColor())));

		// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			tv_description.setBackgroundDrawable(gd);
		} else {
			tv_description.setBackground(gd);
		}
		DisplayMetrics screen = ViewUtil.screenSize(ctx);
		// The description wraps at half the screen width, for example 540 px on a 1080 px screen.
		tv_description.setMaxWidth(screen.widthPixels / 2);

		iv_tag = (ImageView) v.findViewById(R.id.iv_tag);
		iv_tag_icon = (ImageView) v.findViewById(R.id.iv_tag_icon);

		// check tag type
		String type = tagBean.getType();
		// An unknown type leaves the layout's own icon in place, and a null type throws in the
		// string switch.
		switch (type) {
		case "text":
			iv_tag_icon.setImageResource(R.drawable.tag_white);
			break;
		case "place":
			iv_tag_icon.setImageResource(R.drawable.tag_place_icon);
			break;
		case "people":
			iv_tag_icon.setImageResource(R.drawable.tag_people_icon);
			break;
		}
		tagAnimation();
	}

	public void tagAnimation() {
		// Only the tag image animates; the description stays still.
		iv_tag.startAnimation(animation);
	}

	public TagBean getTagBean() {
		return tagBean;
	}

	/**
	 * This overload takes a colour name rather than a Drawable. It reuses the drawable mutated in
	 * setData, so only this tag changes colour.
	 */
	public void setBackground(String color) {
		GradientDrawable gd = (GradientDrawable) tv_description.getBackground();
		gd.setColor(Color.parseColor(StringUtil.getTagColorHex(color)));

		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			tv_description.setBackgroundDrawable(gd);
		} else {
			tv_description.setBackground(gd);
		}
		// The bean is updated only after parseColor succeeds, so a colour it cannot read leaves
		// the old colour in both the view and the bean.
		tagBean.setColor(color);
	}
}
