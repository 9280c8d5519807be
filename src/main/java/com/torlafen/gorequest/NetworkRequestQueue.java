package com.torlafen.gorequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, and an image loader on it with an in-memory bitmap cache.
 */
public class NetworkRequestQueue {
    private static NetworkRequestQueue instance;
    private Context appContext;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private NetworkRequestQueue(Context context) {
        // The application context keeps the queue from holding on to an activity.
        appContext = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(appContext);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized NetworkRequestQueue getInstance(Context context) {
        // One queue per application object: a new one (as each Robolectric test makes) gets a new
        // queue, and the old queue's threads are stopped.
        if (instance != null && instance.appContext != context.getApplicationContext()) {
            instance.requestQueue.stop();
            instance = null;
        }
        if (instance == null) {
            instance = new NetworkRequestQueue(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
