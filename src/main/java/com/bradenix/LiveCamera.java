/*
 * A preview surface that owns one camera and shows its picture while both camera and surface
 * exist. The camera comes from createCamera and goes with releaseCamera, while the surface comes
 * and goes through the holder callbacks. startPreview is tried from both sides and runs only once
 * both are present, so whichever arrives second starts the preview. takePicture hands the capture
 * to a PictureTaker with a size limit of 1024, which passes a bitmap on to the receiver.
 */
package com.bradenix;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class LiveCamera extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Bounds the longer side: in the tests a limit of 100 turns the turned 400x200 photo into
     * 50x100.
     */
    private final static int MAX_SIZE = 1024;
    private Activity activity;
    private Camera camera = null;
    private SurfaceHolder preview_holder = null;

    public LiveCamera (Activity _activity) {
        super(_activity);
        activity = _activity;
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void createCamera () {
        // Opens only once; a second call while open just retries the preview.
        if (camera == null)
            camera = Camera.open();

        // After a pause that kept the surface, no surfaceCreated comes.
        startPreview();
    }

    public void releaseCamera () {
        if (camera != null)
            camera.release();

        // Nulled in every case, so the later checks see the camera as gone and createCamera opens
        // a new one.
        camera = null;
    }

    public void continuePreview () {
        // Taking a picture stops the preview, so this restarts it afterwards.
        if (camera != null)
            camera.startPreview();
    }

    public void takePicture (BitmapReceiver receiver) {
        if (camera == null)
            receiver.receive(null);
        else
            camera.takePicture(null, null, new PictureTaker(activity, MAX_SIZE, receiver));
    }

    private void startPreview () {
        // Either half may be missing: a camera before the surface exists, or a surface after a
        // release.
        if (camera == null || preview_holder == null)
            return;

        try {
            camera.setPreviewDisplay(preview_holder);
            camera.startPreview();
        }
        catch (IOException ex) {
            // No preview on this surface.
        }
    }

    public void surfaceCreated (SurfaceHolder holder) {
        preview_holder = holder;
        startPreview();
    }

    public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed (SurfaceHolder holder) {
        // Only the holder is dropped; a createCamera from now on waits for the next
        // surfaceCreated.
        preview_holder = null;
    }
}
