/*
 * Robolectric tests of the whole search path against the local HTTPS server in example.app, which
 * names the nearest plain colour of a posted photo and records each stats query. With the
 * PhotoCamera shadow the shutter yields a red photo, so a successful search sends the word red.
 * The tests then check the search page intent, the stats query, the error messages, picture
 * scaling and the history list. Each test makes its own server and activity in the constructor and
 * stops the server afterwards, because the server binds a fixed port.
 */
package com.bradenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import example.app.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    // A camera that takes a real photo.
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Hands the JPEG callback a red photo at once in place of a capture; the shutter and raw
         * callbacks are skipped.
         */
        @Implementation
        protected void takePicture (Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(redPhoto(), null);
        }
    }

    private AppServer server;
    private MainActivity activity;

    public SearchTest () throws Exception {
        server = new AppServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer () {
        // A delay of 0 frees the port at once, so the next test's server can bind it.
        server.https.stop(0);
    }

    // A red 400x200 JPEG taken with the phone turned (EXIF orientation 6).
    static byte[] redPhoto () {
        // The temp file is needed because ExifInterface writes its tags to a file path.
        try {
            File file = File.createTempFile("photo", ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static String status (Activity activity) {
        TextView status = (TextView) activity.findViewById(R.id.status);
        // A hidden status reads as empty, so tests compare with "" to mean no message.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    // Runs the main looper until the server has the n-th stats query, which ends a search.
    private String awaitStats (int n) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds. The looper runs each round so the upload
        // task's result can post back; if the count is never reached, the get below throws.
        for (int i = 0; i < 200 && server.stats_queries.size() < n; i++) {
            MainActivityTest.idle(0);
            Thread.sleep(50);
        }

        return server.stats_queries.get(n - 1);
    }

    private static Intent searchPage (Activity activity) {
        // Each call takes the next intent started for a result, so repeated calls walk through
        // them in order.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_RESULTS, started.requestCode);
        return started.intent;
    }

    private void shutter () {
        activity.findViewById(R.id.button_shutter).performClick();
    }

    @Test
    @Config(shadows = PhotoCamera.class)
    public void shutterWaitsThroughATapThenOpensTheSearchPageAndReportsIt () throws Exception {
        shutter();
        // A tap while the search runs leaves it going: the status still says please wait.
        activity.findViewById(R.id.camera_preview).performClick();
        assertEquals(activity.getString(R.string.please_wait), status(activity));
        String stats = awaitStats(1);
        // The query carries the provider, success as 1, and the user id kept in the stats
        // preferences.
        assertEquals("provider=youtube&success=1&user_id=" + activity.getSharedPreferences("stats", 0).getLong("user_id", 0), stats);
        Intent page = searchPage(activity);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.youtube.com/results?search_query=red", page.getDataString());

        // Handing the page's result back clears the status.
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        assertEquals("", status(activity));
    }

    @Test
    @Config(shadows = PhotoCamera.class)
    public void failedSearchesSayWhy () throws Exception {
        // With this path gone the server answers 404, which Image2Result treats as no result.
        server.https.removeContext("/image2result.php");
        shutter();
        assertTrue(awaitStats(1).startsWith("provider=youtube&success=0&user_id="));
        assertEquals(activity.getString(R.string.no_result), status(activity));
        // A failed search opens no page.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Two presses in a row end with the cancelled message.
        shutter();
        shutter();
        assertEquals(activity.getString(R.string.operation_cancelled), status(activity));
    }

    @Test
    public void cameraWithoutPictureSaysSo () {
        // Without the PhotoCamera shadow, the shutter ends with the camera problem message.
        shutter();
        assertEquals(activity.getString(R.string.camera_problem), status(activity));
    }

    @Test
    public void pictureTakerTurnsByExifAndScalesToTheMaxSize () {
        final Bitmap[] received = new Bitmap[1];
        // With a limit of 100, the EXIF turn makes the 400x200 photo 200x400, and scaling its
        // longer side down to 100 gives 50x100.
        new PictureTaker(activity, 100, new BitmapReceiver() {
            public void receive (Bitmap image) {
                received[0] = image;
            }
        }).onPictureTaken(redPhoto(), null);
        assertEquals(50, received[0].getWidth());
        assertEquals(100, received[0].getHeight());
    }

    @Test
    @Config(shadows = PhotoCamera.class)
    public void historyListsResultsNewestFirstAcrossRestartsAndOpensThem () throws Exception {
        shutter();
        awaitStats(1);
        // The first page's result is handed back before the second search, and the provider is
        // switched to wikipedia in between.
        shadowOf(activity).receiveResult(searchPage(activity), Activity.RESULT_OK, null);
        activity.findViewById(R.id.layout_providers).findViewWithTag("wikipedia").performClick();
        shutter();
        awaitStats(2);

        // A new activity loads the history from preferences, so the list outlasts a restart.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.history);
        // The history button toggles the list: the first press shows it and the second hides it.
        for (int visibility : new int[] { View.VISIBLE, View.GONE }) {
            activity.findViewById(R.id.button_history).performClick();
            MainActivityTest.idle(1000);
            assertEquals(visibility, list.getVisibility());
        }
        assertEquals(2, list.getCount());
        // Newest first: the wikipedia search, made second, is at the top.
        assertEquals("https://en.wikipedia.org/w/index.php?search=red", list.getItemAtPosition(0));
        assertEquals("https://www.youtube.com/results?search_query=red", list.getItemAtPosition(1));

        // Clicking the top row reopens that address with the results request code.
        list.performItemClick(null, 0, 0);
        assertEquals(list.getItemAtPosition(0), searchPage(activity).getDataString());
    }
}
