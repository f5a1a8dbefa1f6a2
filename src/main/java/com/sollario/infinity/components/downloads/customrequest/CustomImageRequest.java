package com.sollario.infinity.components.downloads.customrequest;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

/**
 * The app's image request: a Volley image request (0 for the maximum width or height means no
 * downscaling, a null config the default decoding).
 */
public class CustomImageRequest extends ImageRequest {

    public CustomImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        // Every argument is passed to ImageRequest in the same order, so this behaves exactly like
        // it.
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }
}
