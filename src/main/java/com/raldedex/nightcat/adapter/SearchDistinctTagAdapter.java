/*
 * Shows distinct search tags as rows with a type icon, the tag text and a usage count. getView
 * inflates or reuses a row and keeps its child views in a ViewHolder tag. It then fills them from
 * the bean at that position in tag_list, the same list ArrayAdapter counts. The constructor also
 * builds a public Volley request queue from the context.
 */
package com.raldedex.nightcat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.bean.DistinctTagBean;
import com.raldedex.nightcat.util.ResourceUtil;

import java.util.ArrayList;

public class SearchDistinctTagAdapter extends ArrayAdapter<DistinctTagBean> {
    private ArrayList<DistinctTagBean> tag_list;
    private LayoutInflater inflater;
    private Context ctx;
    private ViewHolder holder;
    public RequestQueue mQueue;


    public SearchDistinctTagAdapter(Context ctx, ArrayList<DistinctTagBean> tag_list) {
        super(ctx, R.layout.item_distinct_tag_list, tag_list);
        inflater = LayoutInflater.from(ctx);
        this.tag_list = tag_list;
        this.ctx = ctx;
        mQueue = Volley.newRequestQueue(ctx);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_distinct_tag_list, parent, false);
        // Only a newly inflated view lacks a tag, so the findViewById lookups run once per view.
        holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
            holder.tv_tagDescription = (TextView) convertView.findViewById(R.id.tv_tagDescription);
            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            convertView.setTag(holder);
        }
        DistinctTagBean dtb = tag_list.get(position);
        holder.tv_tagDescription.setText(dtb.getTagDescription());
        // The count sits between two string resources, prefix then number then suffix, so a count
        // of 12 reads as the prefix, 12, then the suffix.
        holder.tv_count.setText(ResourceUtil.get_str(R.string.distinct_tag_count_1)+dtb.getCount()+ResourceUtil.get_str(R.string.distinct_tag_count_2));

        // Only text, place and people set an icon; any other type leaves the image view as it was.
        switch (dtb.getType()){
            case "text":holder.iv_type.setImageResource(R.drawable.search_text);break;
            case "place":holder.iv_type.setImageResource(R.drawable.search_place);break;
            case "people":holder.iv_type.setImageResource(R.drawable.search_people);break;

        }


        return convertView;

    }

    private static class ViewHolder {
        ImageView iv_type;
        TextView tv_tagDescription;
        TextView tv_count;
    }


}
