/*
 * Builds spinner rows for a fixed list of five provider names, each paired by index with an icon.
 * The drop-down list shows the icon with its name, while the closed spinner shows only the icon.
 */
package com.bradenix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SpinnerAdapter extends ArrayAdapter<String> {

    LayoutInflater inflater;
    /**
     * Shared by index with images, so both arrays must keep the same order and length.
     */
    static String[] strings = new String[] {
            "YouTube",
            "Amazon",
            "Google",
            "Wikipedia",
            "Spotify"
    };
    int[] images = {
            R.drawable.youtube_icon,
            R.drawable.amazon_icon,
            R.drawable.google_icon,
            R.drawable.wikipedia_icon,
            R.drawable.spotify_icon
    };

    public SpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId, strings);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, parent, false);
    }

    private View getCustomView (int position, ViewGroup parent, boolean showText) {
        // convertView is not reused, so every call inflates a new row.
        View row = inflater.inflate(R.layout.spinner_row, parent, false);
        // ARGB colour: alpha 0x40 (about 25%) over white gives a translucent row.
        row.setBackgroundColor(0x40FFFFFF);
        ImageView icon = (ImageView) row.findViewById(R.id.image);
        icon.setImageResource(images[position]);
        TextView label = (TextView) row.findViewById(R.id.provider);
        if (showText)
            label.setText(strings[position]);
        else
            ((RelativeLayout)label.getParent()).removeView(label);
        return row;
    }
}
