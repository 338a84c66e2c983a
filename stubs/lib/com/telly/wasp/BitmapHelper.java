// Stand-in for the wasp image library's BitmapHelper: one shared memory cache of bitmaps by URL, filled
// on loader threads through the app's ThumbnailGenerator (downloads, local files, media store thumbnails).
package com.telly.wasp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.rallerex.imspersonal.newsan.util.ThumbnailGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BitmapHelper {
    private static final BitmapHelper INSTANCE = new BitmapHelper();

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private final Map<String, List<BaseBitmapObserver>> loading = new HashMap<String, List<BaseBitmapObserver>>();
    private final ExecutorService loader = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BitmapHelper");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static BitmapHelper getInstance() {
        return INSTANCE;
    }

    public Bitmap getBitmap(String url) {
        return url == null ? null : cache.get(url);
    }

    public boolean containsKey(String url) {
        return getBitmap(url) != null;
    }

    /** Drops the cached bitmaps without recycling them, as views may still show them. */
    public void clearCache() {
        cache.evictAll();
    }

    public void registerBitmapObserver(Context context, BitmapObserver observer) {
        register(observer.meta, observer);
    }

    public void registerBitmapObserver(Context context, CallbackBitmapObserver observer) {
        register(observer.meta, observer);
    }

    public void registerBitmapObserver(Context context, String url, CallbackBitmapObserver observer, Object bitmapLoader) {
        register(new BitmapMeta(url), observer);
    }

    /** Hands a cached bitmap over at once; otherwise joins or starts the one load of its URL. */
    private void register(final BitmapMeta meta, BaseBitmapObserver observer) {
        if (meta.url == null)
            return;
        Bitmap cached = cache.get(meta.url);
        if (BitmapUtils.isBitmapValid(cached)) {
            observer.deliver(cached);
            return;
        }
        synchronized (loading) {
            List<BaseBitmapObserver> waiting = loading.get(meta.url);
            if (waiting != null) {
                waiting.add(observer);
                return;
            }
            waiting = new ArrayList<BaseBitmapObserver>();
            waiting.add(observer);
            loading.put(meta.url, waiting);
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = load(meta);
                if (bitmap != null)
                    cache.put(meta.url, bitmap);
                List<BaseBitmapObserver> waiting;
                synchronized (loading) {
                    waiting = loading.remove(meta.url);
                }
                if (bitmap != null)
                    for (BaseBitmapObserver observer : waiting)
                        observer.deliver(bitmap);
            }
        });
    }

    /** Local videos and songs use their media store thumbnail; anything else is downloaded or read from its file. */
    private static Bitmap load(BitmapMeta meta) {
        try {
            if (meta.androidDbId > 0 && meta.mediaType != null) {
                byte[] bytes = null;
                if (meta.mediaType.startsWith("video"))
                    bytes = ThumbnailGenerator.generateVideoMicroThumbnail(meta.androidDbId);
                else if (meta.mediaType.startsWith("audio"))
                    bytes = ThumbnailGenerator.generateAudioThumbnailByAudioId(String.valueOf(meta.androidDbId));
                if (bytes != null)
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            if (meta.url.startsWith("http"))
                return ThumbnailGenerator.downloadBitmap(meta.url);
            return ThumbnailGenerator.generateBitmap(meta.url);
        } catch (Exception e) {
            return null;
        }
    }
}
