/*
 * Shows past search result addresses in the history list view and keeps them in the private
 * preferences file "history" as one newline-joined string. The constructor loads that string and
 * wires itself in as the list's adapter and click listener. addResult puts a new address on top
 * and rewrites the whole string. A tap, like open, starts a view intent for the address with the
 * results request code, so the activity hears when the user comes back.
 */
package com.bradenix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class History extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {
    private MainActivity activity;
    private SharedPreferences prefs;

    public History (MainActivity _activity) {
        super(_activity, android.R.layout.simple_list_item_1);
        activity = _activity;
        // The stored string may be missing; its empty default splits into one empty piece, which
        // the loop below skips.
        prefs = _activity.getSharedPreferences("history", Context.MODE_PRIVATE);

        // Newest first, one URL a line.
        for (String url : prefs.getString("urls", "").split("\n"))
            if (url.length() > 0)
                add(url);

        // Needs the activity's content view already set, since the list is looked up by id.
        ListView list = (ListView) _activity.findViewById(R.id.history);
        list.setAdapter(this);
        list.setOnItemClickListener(this);
    }

    public void addResult (String url) {
        insert(url, 0);
        String urls = "";

        // Rebuilt from the adapter rather than appended, so the stored order matches the list;
        // duplicates are kept, and two entries b over a give "b\na\n".
        for (int i = 0; i < getCount(); i++)
            urls += getItem(i) + "\n";

        prefs.edit().putString("urls", urls).commit();
    }

    public void open (String url) {
        // The request code lets the activity's result handler tell a return from this page apart.
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), MainActivity.REQUEST_RESULTS);
    }

    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        open(getItem(position));
    }
}
