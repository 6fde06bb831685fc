/*
 * Runs a full-screen camera screen: onCreate inflates the layout, adds a LiveCamera preview and
 * creates the rater and History, then shows first-launch instructions or opens the providers panel
 * after a delay. A capture button tap takes a picture through LiveCamera and hands the bitmap to
 * an Image2Result task built for the provider named in the provider button's tag. The
 * waitingForServer and taking_picture flags are shared by the capture path, its 6-second watchdog
 * and restoreInitialView, which resets the status text, resumes the preview and ends the wait. The
 * camera is released in onPause and recreated in onResume.
 */
package com.bradenix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity {
    /**
     * Only a result carrying this request code resets the view and counts a use for the rater.
     */
    public final static int REQUEST_RESULTS = 1;
    /**
     * The rating prompt appears once incNumUses returns 4 or more, for example on the fourth
     * counted result.
     */
    private final static int NUM_USES_BEFORE_RATING = 4;
    public final Stats stats = new Stats(this);
    private AppRater rater = null;
    private LiveCamera liveCamera = null;
    private String email = "feedback@app.example";
    /**
     * Set when a capture starts and cleared only by restoreInitialView; while it is true, the
     * capture button cancels the task instead of taking a picture.
     */
    private boolean waitingForServer = false;
    /**
     * Replaced on every capture because an AsyncTask instance can be executed only once.
     */
    private AsyncTask<Bitmap, ?, ?> async;
    public History history = null;
    /**
     * Blocks a second capture while the camera callback is pending; the callback or the watchdog
     * clears it.
     */
    private boolean taking_picture = false;
    /**
     * Holds the history list's toggle state, since showHistory flips it on each call.
     */
    private boolean showing_history = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        if (rater == null)
            rater = new AppRater(this, "com.bradenix");

        if (history == null)
            history = new History(this);

        if (liveCamera == null)
            initLiveCamera();

        initProviders();
    }

    /**
     * A missing "first_time" key reads as true, and it is written back as false before the
     * instructions appear, so they show on one launch only.
     */
    private void initProviders () {
        SharedPreferences prefs = getSharedPreferences("info", Context.MODE_PRIVATE);
        String pref_name = "first_time";
        boolean first_time = prefs.getBoolean(pref_name, true);

        if (first_time) {
            prefs.edit().putBoolean(pref_name, false).commit();
            TextView main_text = (TextView) findViewById(R.id.status);
            main_text.setText(R.string.instructions);
            main_text.setVisibility(View.VISIBLE);
        }
        else {
            // The Handler is created on the UI thread, so the runnable posted from the worker
            // thread runs 2000 ms later on the UI thread and toggles the providers panel.
            final Handler h = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    h.postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            showProviders(null);
                        }
                    }, 2000);
                }
            }).start();
        }
    }

    private void initLiveCamera () {
        liveCamera = new LiveCamera(this);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(liveCamera);
    }

    /**
     * Three cases: while waiting for the task, the tap cancels it; otherwise, if no capture is
     * pending, a new one starts; otherwise the tap is ignored.
     */
    public void takePicture (View view) {
        // Hide the providers panel in case it is open.
        RelativeLayout providers = (RelativeLayout) findViewById(R.id.layout_providers);

        // showProviders toggles, so calling it here closes the open panel.
        if (providers.getVisibility() == View.VISIBLE)
            showProviders(null);

        if (waitingForServer) {
            if (async != null) {
                async.cancel(true);
                // restoreInitialView also clears waitingForServer, so the next tap starts a fresh
                // capture.
                restoreInitialView(getString(R.string.operation_cancelled));
            }
        }
        else if (!taking_picture) {
            taking_picture = true;
            waitingForServer = true;

            // Hide the History panel in case it is visible.
            if (showing_history)
                showHistory(null);

            // Get selected provider.
            final ImageButton provider = (ImageButton)findViewById(R.id.button_provider);
            // changeProvider copies the chosen provider's tag onto this button, and that tag is
            // what the task receives.
            final String target = provider.getTag().toString();

            TextView main_text = (TextView) findViewById(R.id.status);
            main_text.setText(R.string.please_wait);
            main_text.setVisibility(View.VISIBLE);

            async = new Image2Result (this, target);
            final Handler h = new Handler();
            final Timer t = new Timer();

            // Watchdog: the Timer fires on its own thread after 6000 ms, so it posts through the
            // UI Handler to reset the flag and show the camera error, unless the picture callback
            // cancelled it first.
            t.schedule(new TimerTask() {
                           public void run() {
                               h.post(new Runnable() {
                                   public void run() {
                                       taking_picture = false;
                                       restoreInitialView(getString(R.string.camera_problem));
                                   }
                               });
                           }
                       }
                    , 6000);

            liveCamera.takePicture(new BitmapReceiver(){
                public void receive(Bitmap image) {
                    // Cancelled first so the watchdog cannot report a camera problem after a
                    // picture has arrived.
                    t.cancel();

                    if (image == null)
                        restoreInitialView(getString(R.string.camera_problem));
                    else if (async.getStatus() != AsyncTask.Status.PENDING)
                        restoreInitialView(getString(R.string.operation_cancelled));
                    else
                        async.execute(image);

                    taking_picture = false;
                }
            });
        }
    }

    public void changeProvider (View view) {
        int resid = 0;
        String p = view.getTag().toString();

        // Tags are matched ignoring case; a tag matching none of the five leaves resid at 0, which
        // clears the button background.
        if (p.equalsIgnoreCase("youtube"))
            resid = R.drawable.youtube_icon2;
        else if (p.equalsIgnoreCase("wikipedia"))
            resid = R.drawable.wikipedia_icon2;
        else if (p.equalsIgnoreCase("spotify"))
            resid = R.drawable.spotify_icon2;
        else if (p.equalsIgnoreCase("amazon"))
            resid = R.drawable.amazon_icon2;
        else if (p.equalsIgnoreCase("google"))
            resid = R.drawable.google_icon2;

        ImageButton provider = (ImageButton)findViewById(R.id.button_provider);
        provider.setBackgroundResource(resid);
        provider.setTag(view.getTag());

        // Toggles the panel closed after a choice.
        showProviders(null);
    }

    public void showProviders (View view) {
        final RelativeLayout providers = (RelativeLayout) findViewById(R.id.layout_providers);
        Animation a;
        // The target state is the opposite of the current one, so a visible panel fades 1.0 to 0.0
        // and ends GONE, while a hidden one fades in and ends VISIBLE.
        final int finalVisibility = providers.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;

        if (finalVisibility == View.GONE)
            a = new AlphaAnimation(1.0f, 0.0f);
        else
            a = new AlphaAnimation(0.0f, 1.0f);

        a.setDuration(300);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The panel must be visible during the fade-out too, or the animation would not be
                // seen; the real end state is applied in onAnimationEnd.
                providers.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                providers.setVisibility(finalVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        providers.startAnimation(a);
    }

    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESULTS) {
            restoreInitialView("");

            // Short-circuit evaluation means incNumUses runs only while isShow is true, so uses
            // are counted only while the rater is active.
            if (rater.isShow() && rater.incNumUses() >= NUM_USES_BEFORE_RATING)
                rater.show();
        }
    }

    public void restoreInitialView (String text) {
        TextView main_text = (TextView) findViewById(R.id.status);

        // Empty text hides the status line; other text replaces it but leaves the current
        // visibility unchanged.
        if (text.equalsIgnoreCase(""))
            main_text.setVisibility(View.GONE);
        else
            main_text.setText(text);

        if (liveCamera != null)
            liveCamera.continuePreview();

        waitingForServer = false;
    }

    public void generalTouch (View view) {
        // A tap on the background clears the status message unless a task is in progress, then
        // closes the providers panel if it is open.
        if (!waitingForServer)
            restoreInitialView("");

        RelativeLayout providers = (RelativeLayout) findViewById(R.id.layout_providers);

        if (providers.getVisibility() == View.VISIBLE)
            showProviders(null);
    }

    /**
     * Flips showing_history and picks a slide animation for that direction; the list is made
     * visible as the animation starts and gets its final visibility as it ends.
     */
    public void showHistory (View view) {
        TextView main_text = (TextView) findViewById(R.id.status);
        main_text.setVisibility(View.GONE);
        final ListView listView = (ListView) findViewById(R.id.history);
        int id;
        int visibility;

        if (showing_history) {
            id = R.anim.bottom2top;
            showing_history = false;
            visibility = View.GONE;
        }
        else {
            id = R.anim.top2bottom;
            showing_history = true;
            visibility = View.VISIBLE;
        }

        final int finalVisibility = visibility;
        Animation a = AnimationUtils.loadAnimation(this, id);

        if (a != null) {
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    listView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    listView.setVisibility(finalVisibility);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // On API < 11 the list is made visible before animating.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                listView.setVisibility(View.VISIBLE);

            // Clearing first lets a quick second toggle restart from the new animation instead of
            // overlapping the running one.
            listView.clearAnimation();
            listView.startAnimation(a);
        }
    }

    public void sendFeedback (View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));

        try {
            // If no app can handle the send intent, the exception is swallowed and nothing
            // happens.
            startActivity(Intent.createChooser(intent, "e-mail"));
        }
        catch (ActivityNotFoundException ex) {
            // No email app installed.
        }
    }

    /**
     * Returning true consumes the menu key; every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //Disable menu hardware keys.
        return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without taking any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onPause () {
        super.onPause();

        // The camera is released on pause and created again in onResume; both calls are skipped if
        // the preview was never built.
        if (liveCamera != null)
            liveCamera.releaseCamera();
    }

    protected void onResume () {
        super.onResume();

        if (liveCamera != null)
            liveCamera.createCamera();
    }
}
