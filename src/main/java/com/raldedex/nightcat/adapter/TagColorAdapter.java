/*
 * Supplies six colour swatches for picking a tag colour. Each row's image view gets a
 * black-bordered rectangle filled with one colour, and the row's tag is set to that colour's name.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raldedex.nightcat.R;

public class TagColorAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context ctx;
    int sdk;

    public TagColorAdapter(Context ctx) {
        this.ctx = ctx;
        inflater = LayoutInflater.from(ctx);
        sdk=Build.VERSION.SDK_INT;
    }

    /**
     * Parallel to color_hex_list: the same index gives a colour's name and its hex value, so both
     * arrays must keep the same order and length.
     */
    String[] color_list = new String[]{"black", "red", "green", "blue", "purple", "orange"};
    String[] color_hex_list = new String[]{"#000000","#FF3C23","#00E100","#3498DB","#A15ECF","#FFAF0A"};

    @Override
    public int getCount() {
        return color_list.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) convertView = inflater.inflate(R.layout.item_tag_color, viewGroup, false);


        ImageView iv_color = (ImageView) convertView.findViewById(R.id.iv_color);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // A 7 pixel black border outlines each swatch, the black one included.
        drawable.setStroke(7, Color.BLACK);
        drawable.setColor(Color.parseColor(color_hex_list[position]));

        // setBackground exists only from Jelly Bean on, so older devices use
        // setBackgroundDrawable.
        if(sdk < Build.VERSION_CODES.JELLY_BEAN) iv_color.setBackgroundDrawable(drawable);
        else iv_color.setBackground(drawable);

        // The name set as the view's tag can be read back from the row; position 1 gives "red".
        convertView.setTag(color_list[position]);
        return convertView;

    }

}
