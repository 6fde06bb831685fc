/*
 * Robolectric tests of the main screen. A new activity is built and set up in the field
 * initialisers, and JUnit makes a new instance per test, so each test starts from a fresh resumed
 * activity. Time moves only when a test idles the main looper, which lets delayed work, click
 * handling and dialogs run on demand; click and idle wrap that. The tests cover the start
 * messages, camera release on pause, the provider panel, the rate prompt, feedback, taps and the
 * provider spinner rows.
 */
package com.bradenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private MainActivity activity = controller.get();

    static void idle (long millis) {
        // Runs every task due within that span and moves the looper clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click (int id) {
        activity.findViewById(id).performClick();
        // A second of looper time lets work the click posts with short delays run before the
        // assertions.
        idle(1000);
    }

    private int visibility (int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startShowsTheInstructionsFirstThenTheProvidersAfterTwoSeconds () throws Exception {
        assertEquals(activity.getString(R.string.instructions), SearchTest.status(activity));

        // A second launch shows no status; its providers panel is still hidden after 1.9 seconds
        // of looper time and shown by 2.9.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", SearchTest.status(activity));
        Thread.sleep(200);
        idle(1900);
        assertEquals(View.GONE, visibility(R.id.layout_providers));
        idle(1000);
        assertEquals(View.VISIBLE, visibility(R.id.layout_providers));
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain () {
        View live_camera = ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
        // Read by reflection from the view's private field; it is read again after resume because
        // releaseCamera nulls it and createCamera opens a new camera.
        Camera camera = ReflectionHelpers.getField(live_camera, "camera");
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertFalse(shadowOf((Camera) ReflectionHelpers.getField(live_camera, "camera")).isReleased());
    }

    @Test
    public void providerButtonTogglesThePanelAndAChoiceSetsTheProvider () {
        click(R.id.button_provider);
        assertEquals(View.VISIBLE, visibility(R.id.layout_providers));

        // Provider choices are found by view tag, and the chosen name ends up as the provider
        // button's tag.
        activity.findViewById(R.id.layout_providers).findViewWithTag("wikipedia").performClick();
        idle(1000);
        assertEquals(View.GONE, visibility(R.id.layout_providers));
        assertEquals("wikipedia", activity.findViewById(R.id.button_provider).getTag());
    }

    // How many dialogs were shown after the system has handed n more results back.
    private int dialogsAfterReturns (int n) {
        for (int i = 0; i < n; i++)
            shadowOf(activity).callOnActivityResult(MainActivity.REQUEST_RESULTS, Activity.RESULT_OK, null);

        // The shown-dialog list counts every dialog since the test began, so the asserted numbers
        // are running totals.
        return ShadowDialog.getShownDialogs().size();
    }

    private static void answer (int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // idle(0) runs the click's posted work without moving the clock.
        idle(0);
    }

    @Test
    public void ratePromptComesOnTheFourthReturnUntilRatedOrRefused () {
        // Returns one to three show nothing and the fourth shows the prompt; later resets the
        // count, so three more stay quiet and the next shows a second one; never stops it, so
        // eight more leave the total at two.
        assertEquals(0, dialogsAfterReturns(3));
        assertEquals(1, dialogsAfterReturns(1));
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, dialogsAfterReturns(3));
        assertEquals(2, dialogsAfterReturns(1));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, dialogsAfterReturns(8));

        // The prompt is off by now, yet a new AppRater still shows the dialog, since show itself
        // never checks isShow.
        new AppRater(activity, "com.bradenix").show();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.bradenix", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackOpensAnEmailChooser () {
        click(R.id.button_feedback);
        // The started intent is a chooser, with the email intent inside it as EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "feedback@app.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void tapHidesStatusAndPanel () {
        click(R.id.button_provider);
        click(R.id.camera_preview);
        assertEquals(View.GONE, visibility(R.id.status));
        assertEquals(View.GONE, visibility(R.id.layout_providers));
    }

    @Test
    public void providerRowsShowIconAndNameOpenIconAloneClosed () {
        // The drop-down row at position 1 has a name and an icon, while the closed view of the
        // same row has only the icon.
        SpinnerAdapter adapter = new SpinnerAdapter(activity, R.layout.spinner_row);
        View open = adapter.getDropDownView(1, null, new Spinner(activity));
        assertEquals("Amazon", ((TextView) open.findViewById(R.id.provider)).getText().toString());
        assertNotNull(((ImageView) open.findViewById(R.id.image)).getDrawable());

        View closed = adapter.getView(1, null, new Spinner(activity));
        assertNull(closed.findViewById(R.id.provider));
        assertNotNull(((ImageView) closed.findViewById(R.id.image)).getDrawable());
    }
}
