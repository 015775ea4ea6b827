/*
 * List adapter over CropOption items that reuses the platform dialog row layout and puts each
 * option's icon to the left of its title.
 */
package com.raldedex.nightcat.crop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 选择裁剪工具的列表：每行是应用图标和名称
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

	public CropOptionAdapter(Context ctx, ArrayList<CropOption> options) {
		super(ctx, android.R.layout.select_dialog_item, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The root of the platform select_dialog_item layout is a TextView, which is what makes
		// this cast hold.
		TextView tv = (TextView) super.getView(position, convertView, parent);
		CropOption item = getItem(position);
		// The icon's edge is twice the text size and the padding is half of that. For example,
		// 16px text gives a 32px icon with 16px padding. setCompoundDrawables needs these bounds
		// set first.
		int size = (int) (tv.getTextSize() * 2);
		item.icon.setBounds(0, 0, size, size);
		tv.setText(item.title);
		tv.setCompoundDrawables(item.icon, null, null, null);
		tv.setCompoundDrawablePadding(size / 2);
		return tv;
	}
}
