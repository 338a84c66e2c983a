// Part of the stand-in for the wasp image library: what BitmapHelper hands a loaded bitmap to.
package com.telly.wasp;

import android.graphics.Bitmap;
import android.os.Handler;

abstract class BaseBitmapObserver {
    final BitmapMeta meta;
    final Handler handler;

    BaseBitmapObserver(BitmapMeta meta, Handler handler) {
        this.meta = meta;
        this.handler = handler;
    }

    /** Called on a loader thread with the cached bitmap; hands it over on the handler's thread. */
    abstract void deliver(Bitmap bitmap);
}
