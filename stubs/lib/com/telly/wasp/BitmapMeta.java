// Stand-in for the wasp image library's BitmapMeta: what to load, a URL or file path, and for local
// media its media store id and type.
package com.telly.wasp;

public class BitmapMeta {
    final String url;
    long androidDbId = -1;
    String mediaType;

    public BitmapMeta(String url) {
        this.url = url;
    }

    public void setAndroidDbId(long androidDbId) {
        this.androidDbId = androidDbId;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
