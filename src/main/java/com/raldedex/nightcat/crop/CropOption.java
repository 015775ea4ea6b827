/*
 * Holds a title, an icon and an Intent for one crop choice.
 */
package com.raldedex.nightcat.crop;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {

    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
