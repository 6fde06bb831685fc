/*
 * Reports usage by building a GET query with the provider name, a success flag and a random
 * per-install user id, then sending it on a new thread while ignoring the response and any error.
 * The id is kept in the "stats" preferences and read or created lazily on first use.
 */
package com.bradenix;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Stats {
    private Context context;
    /**
     * Zero means not loaded yet; generated ids are never zero.
     */
    private long user_id = 0;

    public Stats (Context _context) {
        context = _context;
    }

    private long getUserId () {
        if (user_id == 0) {
            SharedPreferences prefs = context.getSharedPreferences("stats", Context.MODE_PRIVATE);
            String pref_name = "user_id";
            user_id = prefs.getLong(pref_name, 0);

            if (user_id == 0) {
                // Math.random is in [0,1), so the rounded product falls in 0..1000000000000 and
                // the +1 shifts it to 1..1000000000001.
                user_id = Math.round(Math.random() * 1000000000000L) + 1;
                prefs.edit().putLong(pref_name, user_id).commit();
            }
        }

        return user_id;
    }

    public void sendStats (String provider, boolean success) {
        // Example: provider "x" with success true gives "provider=x&success=1&user_id=" followed
        // by the stored id.
        String params = "provider=" + provider + "&success=" + (success ? "1" : "0") + "&user_id=" + getUserId();
        final HttpGet get = new HttpGet("https://app.example/stats.php?" + params);
        final HttpClient client = new DefaultHttpClient();
        // The request runs off the main thread because Android forbids network calls there;
        // exceptions are dropped, so a failed report is simply lost.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.execute(get);
                }
                catch (Exception ex) {
                    // Do nothing.
                }
            }
        }).start();
    }
}
