/*
 * Shows the static picture_color_filter layout and has no other behaviour.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;

import com.raldedex.nightcat.R;

public class PictureColorFilter extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_color_filter);
	}
}
