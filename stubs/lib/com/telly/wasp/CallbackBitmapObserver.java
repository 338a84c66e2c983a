// Stand-in for the wasp image library's CallbackBitmapObserver: passes the loaded bitmap to its
// callback on the Handler's thread if the callback still needs that URL.
package com.telly.wasp;

import android.graphics.Bitmap;
import android.os.Handler;

public class CallbackBitmapObserver extends BaseBitmapObserver {
    public interface BitmapCallback {
        void receiveBitmap(String url, Bitmap bitmap);

        boolean stillNeedsUrl(String url);
    }

    private final BitmapCallback callback;

    public CallbackBitmapObserver(BitmapCallback callback, String url, Handler handler) {
        super(new BitmapMeta(url), handler);
        this.callback = callback;
    }

    @Override
    void deliver(final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback.stillNeedsUrl(meta.url))
                    callback.receiveBitmap(meta.url, bitmap);
            }
        });
    }
}
