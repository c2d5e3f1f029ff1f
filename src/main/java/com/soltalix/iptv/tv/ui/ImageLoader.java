/*
 * Hands out one shared loader, created lazily under a lock. Its displayImage marks the view with
 * the requested URL, runs download on a pool of three threads and posts the decoded bitmap to the
 * main looper. The posted step compares the view's tag with its own URL, so only the newest
 * request for a view can change the image, and any failed download just leaves the placeholder.
 */
package com.soltalix.iptv.tv.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote images into ImageViews. The placeholder shows at once; the image is downloaded and
 * decoded off the main thread and set on the main thread only if the view still waits for that
 * URL, since views are recycled.
 */
public class ImageLoader {
    private static ImageLoader instance;

    /**
     * At most three downloads run at the same time; further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void displayImage(String url, ImageView view, int placeholderRes) {
        view.setImageResource(placeholderRes);
        // The tag is set before the empty check, so a pending download for an earlier URL no
        // longer matches and cannot replace the placeholder of a view rebound to an item without a
        // logo.
        view.setTag(url);
        if (url == null || url.isEmpty()) return;

        executor.execute(() -> {
            Bitmap bitmap = download(url);
            if (bitmap == null) return;
            mainHandler.post(() -> {
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            });
        });
    }

    private Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            int code = conn.getResponseCode();
            // Any status outside 200–299 gives null, as does a body BitmapFactory cannot decode.
            if (code < 200 || code >= 300) return null;
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
