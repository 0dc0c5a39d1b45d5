/*
 * Binds MovieBean items to tiles of item_video, showing the last part of each item's sdcardPath as
 * its name, then its duration and size texts joined by two spaces. The constructor passes no list,
 * so the adapter starts empty and its users add the items.
 */
package com.raltarix.mp4compressor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raltarix.mp4compressor.R;

import java.io.File;

/** The grid's tiles: each shows a video's file name, duration and size. */
public class MyVideoAdapter extends ArrayAdapter<MovieBean> {

    public MyVideoAdapter(Context context) {
        super(context, R.layout.item_video);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled tile is reused as it is, since both texts are set again below and no old
        // value stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_video, parent, false);
        }
        MovieBean item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(new File(item.sdcardPath).getName());
        ((TextView) convertView.findViewById(R.id.tvInfo)).setText(item.getDuration() + "  " + item.getSize());
        return convertView;
    }
}
