/*
 * Receives JPEG bytes from the camera, writes them to a timestamped file in the app's external
 * files directory, decodes a downsampled bitmap bounded by max_size, and rotates it to match the
 * file's EXIF orientation. It then deletes the file and passes the bitmap to the BitmapReceiver.
 * Failures to create, write or decode the file report null to the receiver instead.
 */
package com.bradenix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PictureTaker implements Camera.PictureCallback {
    private Activity activity;
    private BitmapReceiver callback;
    /**
     * Target bound for the longer image side, used only to choose the decode sample size.
     */
    private int max_size;
    private File image_file;
    private String image_path;

    public PictureTaker (Activity _activity, int _max_size, BitmapReceiver _callback) {
        callback = _callback;
        activity = _activity;
        max_size = _max_size;
        image_file = null;
        image_path = null;
    }

    private File createImageFile() throws IOException {
        // The name has one-second resolution, so two captures in the same second map to the same
        // file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "pic_" + timeStamp + ".jpg";
        return new File(activity.getExternalFilesDir(null), imageFileName);
    }

    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            image_file = createImageFile();
        }
        catch (IOException ex) {
            callback.receive(null);
            return;
        }

        if (image_file == null) {
            callback.receive(null);
            return;
        }

        image_path = image_file.getAbsolutePath();

        // The bytes are written to disk because ExifInterface reads the orientation from a file
        // path.
        try {
            FileOutputStream fos = new FileOutputStream(image_file);
            fos.write(data);
            fos.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass fills only outWidth and outHeight, without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image_path, options);
            options.inSampleSize = calculateInSampleSize(options, max_size);
            options.inJustDecodeBounds = false;
            Bitmap image = BitmapFactory.decodeFile(image_path, options);
            Bitmap finalImage = correctImageOrientation (image, image_path);

            // A null result means no rotation was needed, so the decoded image is used unchanged.
            if (finalImage == null)
                finalImage = image;

            image_file.delete();
            callback.receive(finalImage);
        }
        catch (FileNotFoundException ex){
            callback.receive(null);
        }
        catch (IOException ex) {
            callback.receive(null);
        }
        catch (Exception ex) {
            callback.receive(null);
        }
    }

    /**
     * Decodes the whole file, and only when the EXIF tag calls for a rotation rewrites it in place
     * as a JPEG at quality 85.
     */
    private static void correctImageOrientation (File file) throws Exception {
        boolean changed = false;
        FileInputStream stream = new FileInputStream(file);
        Bitmap realImage = BitmapFactory.decodeStream(stream);
        stream.close();
        Bitmap newBitmap = correctImageOrientation (realImage, file.getAbsolutePath());

        if (newBitmap == null)
            newBitmap = realImage;
        else
            changed = true;

        if (changed) {
            FileOutputStream fos = new FileOutputStream(file);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
            byte[] byteArray = outStream.toByteArray();
            fos.write(byteArray);
            fos.close();
        }
    }

    /**
     * Reads the EXIF orientation tag and maps 6 to a 90-degree turn, 8 to 270 and 3 to 180; any
     * other or absent value returns null.
     */
    private static Bitmap correctImageOrientation (Bitmap bitmap, String filename) throws Exception {
        ExifInterface exif = new ExifInterface(filename);
        Bitmap newBitmap = null;
        Log.d("EXIF value", String.valueOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));

        if ("6".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION)))
            newBitmap = rotate(bitmap, 90);
        else if ("8".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION)))
            newBitmap = rotate(bitmap, 270);
        else if ("3".equalsIgnoreCase(exif.getAttribute(ExifInterface.TAG_ORIENTATION)))
            newBitmap = rotate(bitmap, 180);

        return newBitmap;
    }

    private static Bitmap rotate (Bitmap bitmap, int degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
        // Filtering is on for smoother resampling; with a 90 or 270 degree turn the result has
        // width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Example: a 3264x2448 image with maxSide 1024 gives 3264/1024 = 3.19, rounded to 3, which the
     * decoder rounds down to a power of two, 2. A 1400-pixel side gives 1.37, rounded to 1, so no
     * downsampling happens.
     */
    private static int calculateInSampleSize (BitmapFactory.Options options, int maxSide) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > maxSide || width > maxSide) {
            // Ratio of the larger side to the maximum allowed side
            int maxDimension;

            if (height > width)
                maxDimension = height;
            else
                maxDimension = width;

            inSampleSize = Math.round((float) maxDimension / (float) maxSide);
        }

        return inSampleSize;
    }
}
