/*
 * Turns a photo into a search. In the background it posts the first bitmap as a JPEG body over
 * HTTPS and takes the trimmed reply text as the search words. Back on the main thread it reports
 * success or failure to the activity's stats. It then either restores the start view with a
 * no-result message, or builds a search address for the chosen target, stores it in history and
 * opens it. An empty string marks every failure, so non-200 replies, network errors and an empty
 * reply all end the same way.
 */
package com.bradenix;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Image2Result extends AsyncTask<Bitmap, Void, String> {
    private MainActivity activity;
    private String target;

    public Image2Result (MainActivity _activity, String _target) {
        activity = _activity;
        target = _target;
    }

    protected String doInBackground (Bitmap... images) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 85 of 100; the whole JPEG is held in memory, and only images[0] is sent.
        images[0].compress(Bitmap.CompressFormat.JPEG, 85, stream);
        HttpPost post = new HttpPost("https://app.example/image2result.php");
        post.setEntity(new ByteArrayEntity(stream.toByteArray()));

        try {
            HttpResponse response = new DefaultHttpClient().execute(post);

            // Any status but 200 counts as no result.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                return "";

            // Trimmed so a reply of only whitespace, or one ending in a newline, is judged by its
            // words alone.
            return EntityUtils.toString(response.getEntity()).trim();
        }
        catch (IOException ex) {
            return "";
        }
    }

    protected void onPostExecute (String text) {
        // Runs on the main thread, so the activity's views may be touched here.
        boolean success = text.length() > 0;
        activity.stats.sendStats(target, success);

        if (!success) {
            activity.restoreInitialView(activity.getString(R.string.no_result));
            return;
        }

        String url = searchUrl(text);
        activity.history.addResult(url);
        activity.history.open(url);
    }

    private String searchUrl (String text) {
        // The words are percent-encoded, so "red car" becomes "red%20car".
        String query = Uri.encode(text);

        // Target names match case-insensitively; any other name falls back to the general web
        // search below.
        if (target.equalsIgnoreCase("youtube"))
            return "https://www.youtube.com/results?search_query=" + query;
        else if (target.equalsIgnoreCase("wikipedia"))
            return "https://en.wikipedia.org/w/index.php?search=" + query;
        else if (target.equalsIgnoreCase("spotify"))
            return "https://open.spotify.com/search/" + query;
        else if (target.equalsIgnoreCase("amazon"))
            return "https://www.amazon.com/s?k=" + query;

        return "https://www.google.com/search?q=" + query;
    }
}
