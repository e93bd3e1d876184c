/*
 * Loads network images into ImageViews through one Volley ImageLoader on the app's shared request
 * queue, backed by an in-memory LRU bitmap cache. The loader and cache are created on first use
 * and then reused by every call.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.ralrano.app.MPSApplication;

/**
 * 网络图片加载（Volley ImageLoader + 内存缓存）
 */
public class MPSImageLoader {
    /**
     * Created lazily by getLoader and kept for the process, so the cache below persists between
     * calls.
     */
    private static ImageLoader sLoader;

    private static ImageLoader getLoader() {
        if (sLoader == null) {
            // sizeOf is not overridden, so the limit counts entries: up to 40 bitmaps, with the
            // least recently used evicted first.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);
            sLoader = new ImageLoader(MPSApplication.getRequestQueue(), new ImageLoader.ImageCache() {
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
        return sLoader;
    }

    public static void showHttpImage(String url, ImageView view, int loadingRes, int emptyRes, int failRes) {
        // The literal "null" is handled like an empty URL; a JSON null read as a string gives that
        // text. Both show emptyRes without a request.
        if (GeneralTools.isEmpty(url) || "null".equals(url)) {
            view.setImageResource(emptyRes);
            return;
        }
        // Volley's listener shows loadingRes while fetching, the bitmap on success and failRes on
        // error.
        getLoader().get(url, ImageLoader.getImageListener(view, loadingRes, failRes));
    }

    public static void showHttpImageNotAnim(String url, ImageView view) {
        // No empty-URL check here. Zero resource ids tell Volley's listener not to set a
        // placeholder or error image, so the view keeps its current image until the bitmap
        // arrives.
        getLoader().get(url, ImageLoader.getImageListener(view, 0, 0));
    }
}
