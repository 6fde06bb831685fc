/*
 * Hands on a taken picture, or null when no camera is open.
 */
package com.bradenix;

import android.graphics.Bitmap;

public interface BitmapReceiver {
    void receive (Bitmap image);
}
