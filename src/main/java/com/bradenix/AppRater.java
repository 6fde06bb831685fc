/*
 * Keeps a rate prompt's state in the private preferences file "rater": a use counter and a flag
 * that turns the prompt off. A caller counts uses with incNumUses, checks isShow, and calls show
 * to put up a three-button dialog. That dialog's one listener writes back to the same preferences,
 * so the state lasts across restarts.
 */
package com.bradenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    private Activity activity;
    private String package_name;
    private SharedPreferences prefs;

    public AppRater (Activity _activity, String _package_name) {
        activity = _activity;
        package_name = _package_name;
        prefs = _activity.getSharedPreferences("rater", Context.MODE_PRIVATE);
    }

    public boolean isShow () {
        // The key is missing until rate or never is picked, so the default true keeps the prompt
        // on for a fresh install.
        return prefs.getBoolean("show", true);
    }

    public int incNumUses () {
        int num_uses = prefs.getInt("num_uses", 0) + 1;
        // commit writes at once, so a read right after, even from a new instance, sees the new
        // count; on a first run the missing key reads as 0, so the first call returns 1.
        prefs.edit().putInt("num_uses", num_uses).commit();
        return num_uses;
    }

    public void show () {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                // Later counts the uses again from 0; rate and never stop the prompt for good.
                if (which == DialogInterface.BUTTON_NEUTRAL)
                    prefs.edit().putInt("num_uses", 0).commit();
                else
                    prefs.edit().putBoolean("show", false).commit();

                // Only rate goes on to the store's details page for the package name given to the
                // constructor.
                if (which == DialogInterface.BUTTON_POSITIVE)
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
            }
        };

        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, listener)
                .setNeutralButton(R.string.rate_later, listener)
                .setNegativeButton(R.string.rate_never, listener)
                .show();
    }
}
