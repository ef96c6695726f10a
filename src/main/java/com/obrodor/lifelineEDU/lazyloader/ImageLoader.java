/*
 * Shows images in ImageViews without blocking the main thread. DisplayImage records which address
 * each view wants and serves a cached bitmap at once. Otherwise it loads the image on a pool of
 * three threads and posts the result back to the main thread. The cache and pool are static, so
 * all loaders share them, while each loader keeps its own view-to-address map.
 */
package com.obrodor.lifelineEDU.lazyloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from a URL (or a local file path) off the main thread and shows them in an
 * ImageView, keeping the decoded bitmaps in memory. When a view is reused, only the image asked
 * for last is shown in it.
 */
public class ImageLoader {

    /**
     * Shared by all loaders and keyed by the exact address string.
     */
    private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Weak keys let views be collected; the value is the last address asked for that view.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView imageView) {
        // Recorded before the cache check, so even a cached hit makes an older pending load for
        // this view skip its set.
        imageViews.put(imageView, url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url);
                // Failed loads are not cached, so the next call for that address tries again.
                if (bitmap == null) {
                    return;
                }
                memoryCache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the set when the view was given another address in the meantime,
                        // so a reused row shows only its latest image.
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url) {
        try {
            // A string without "://" is treated as a file path and decoded directly.
            if (!url.contains("://")) {
                return BitmapFactory.decodeFile(url);
            }
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closes the stream even when decoding throws.
                in.close();
            }
        } catch (Exception e) {
            Log.e("ImageLoader", e.toString());
            return null;
        }
    }
}
