/*
 * Shared constant values grouped in nested holder classes: activity request codes, notification
 * ids, channel codes, intent extra keys, local and remote folder names, and a few interval and
 * cache sizes.
 */
package com.rallerex.imspersonal.newsan;

public class AmsConstants {

    /**
     * Request codes for activities started for a result; they are distinct, so a result handler
     * can tell the replies apart by code.
     */
    public static class RequestCodes {
        public static final int TROUBLESHOOTING_GUIDE   = 1001;
        public static final int WIBI_LOGIN              = 1002;
        public static final int WIBI_SETTINGS           = 1003;
        public static final int PICASA_LOGIN            = 1004;
        public static final int PICASA_SETTINGS         = 1005;

        public static final int PLAY_ON_MY_PHONE        = 10100;
    }

    public final static String IMEDIASHARE_URL                  = "http://imediashare.vendor.example";
    public final static String IMEDIASHARE_QUICKSTART_URL       = "http://www.vendor.example/ims/quick_start.html";
    public final static String IMEDIASHARE_FALLBACK_CACHE_DIR   = "/sdcard/.aMediaShare/cache";
    public final static String IMEDIASHARE_THUMBNAIL_BUS        = "imediasare-thumbnail-bus";

    public final static String IMEDIASHARE_EMPTY_IFACE_ADDRESS  = "bus";

    public final static String LOCAL_IMAGES_DIRECTORY   = "Images";
    public final static String LOCAL_VIDEOS_DIRECTORY   = "Videos";
    public final static String LOCAL_AUDIO_DIRECTORY    = "Audio";

    public final static String REMOTE_IMAGES_PICASA     = "Picasa";
    public final static String REMOTE_IMAGES_FACEBOOK   = "Facebook";
    public final static String REMOTE_IMAGES_FLICKR     = "Flickr";

    public final static int CHANNEL_TYPE_DEFAULT        = 0;
    public final static int CHANNEL_TYPE_MOVIE          = 1;
    
    /**
     * Ids for posted notifications; they differ so that posting one does not replace the other,
     * since the platform replaces a notification that has the same id.
     */
    public static class NotificationId {
        public final static int SERVER_RUNNING          = 1;
        public final static int PENDING_SHARES          = 2;
    }

    /**
     * Short string codes that identify content channels.
     */
    public static class Channels {
        public final static String YOUTUBE              = "yt";
        public final static String VIMEO                = "vim";
        public final static String DAILY_MOTION         = "dm";
    }

    /**
     * Intent extra keys. All but the last carry the package prefix, so they do not clash with
     * extras from other apps; STARTED_FROM_PUSH_NOTIFICATION is a bare name.
     */
    public static class Extra {
        public final static String SUPPORTS_SEARCH              = "com.rallerex.imspersonal.newsan.supportsSearch";
        public final static String CHANNEL                      = "com.rallerex.imspersonal.newsan.channel";
        public final static String CHANNEL_TITLE                = "com.rallerex.imspersonal.newsan.channelTitle";
        public final static String CONTAINER_ID                 = "com.rallerex.imspersonal.newsan.containerId";
        public final static String ITEM_ID                      = "com.rallerex.imspersonal.newsan.itemId";
        public final static String QUERY                        = "com.rallerex.imspersonal.newsan.query";
        public final static String ITEM_POSITION                = "com.rallerex.imspersonal.newsan.itemPosition";
        /**
         * The key string ends in resumeController rather than the constant's name, so code that
         * matches on the raw string must use that text.
         */
        public final static String START_FROM_NOW_PLAYING       = "com.rallerex.imspersonal.newsan.resumeController";
        public final static String MY_PHONE                     = "com.rallerex.imspersonal.newsan.myPhone";
        public final static String SEARCH_RESULT                = "com.rallerex.imspersonal.newsan.isSearchResult";
        public final static String DEVICE_NAME                  = "com.rallerex.imspersonal.newsan.deviceName";
        public final static String DEVICE_UDN                   = "com.rallerex.imspersonal.newsan.deviceUDN";
        public final static String DEVICE_ICON                  = "com.rallerex.imspersonal.newsan.deviceIcon";
        public final static String CONTENT_TYPE                 = "com.rallerex.imspersonal.newsan.contentType";
        public final static String ROOT_ID                      = "com.rallerex.imspersonal.newsan.rootId";
        public final static String WIBI_SUBSCRIPTION_STATUS     = "com.rallerex.imspersonal.newsan.wibiValidSubscription";
        public final static String SINGLE_ITEM                  = "com.rallerex.imspersonal.newsan.singleItem";
        public final static String STARTED_FROM_PUSH_NOTIFICATION = "STARTED_FROM_PUSH_NOTIFICATION";
    }

    public final static int SSDP_NOTIFY_INTERVAL                    = 5000;

    public static final int CACHE_TOLLERANCE   = 5;
    public static final int CACHE_MIN_SIZE   = 20;
    public static final int CACHE_MAX_SIZE   = 50;
}
