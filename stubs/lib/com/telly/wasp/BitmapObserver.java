// Stand-in for the wasp image library's BitmapObserver: shows the loaded bitmap in its ImageView,
// unless the view was since tagged with another URL, then sends DOWNLOAD_COMPLETE to its Handler.
package com.telly.wasp;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.rallerex.imspersonal.newsan.ThumbnailHandler;

public class BitmapObserver extends BaseBitmapObserver {
    static final int DOWNLOAD_COMPLETE = 10000;
    private final ImageView view;

    public BitmapObserver(ImageView view, BitmapMeta meta, Handler handler) {
        super(meta, handler);
        this.view = view;
    }

    @Override
    void deliver(final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Object tag = view.getTag();
                if (tag != null && !tag.equals(meta.url))
                    return;
                new ThumbnailHandler(bitmap, view).run();
                handler.sendEmptyMessage(DOWNLOAD_COMPLETE);
            }
        });
    }
}
