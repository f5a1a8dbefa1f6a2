package com.sollario.infinity.components.downloads;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * The app's one Volley request queue, with its responses cached on disk under the cache folder
 * it is given, and the ImageLoader that keeps decoded images in memory.
 */
public class RequestQueueSingleton {
    private static RequestQueueSingleton instance;

    protected RequestQueue requestQueue;
    protected ImageLoader imageLoader;
    protected String cacheDirPath;

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized RequestQueueSingleton getInstance() {
        if (instance == null) {
            instance = new RequestQueueSingleton();
        }
        return instance;
    }

    /**
     * Builds and starts the queue for a cache folder; later calls for the same folder keep the running queue.
     */
    public synchronized void initalizeQueue(String cacheDirPath) {
        if (requestQueue != null) {
            if (cacheDirPath.equals(this.cacheDirPath)) return;
            // A different folder stops the old queue; its pending requests are not moved to the
            // new one.
            requestQueue.stop();
        }
        this.cacheDirPath = cacheDirPath;
        // Responses are cached on disk in a "volley" folder under cacheDirPath.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(cacheDirPath, "volley")), new BasicNetwork(new HurlStack()));
        requestQueue.start();

        // The memory limit is an eighth of the maximum heap, in bytes: a 256 MB heap gives 32 MB.
        final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizing entries in bytes makes the limit count memory, not the number of images.
                return bitmap.getByteCount();
            }
        };
        // Each new queue gets a new loader with an empty memory cache. Callers still holding the
        // old loader keep using the old queue.
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        });
    }

    public ImageLoader getImageLoader() {
        // This is null until initalizeQueue has run.
        return imageLoader;
    }

    public void addToRequestQueue(Request<?> request) {
        // initalizeQueue must run first; requestQueue is null until then.
        requestQueue.add(request);
    }
}
