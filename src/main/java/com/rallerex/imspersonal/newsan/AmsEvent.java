/*
 * Integer codes sent to listeners: service connect and disconnect, sharing failure, media server
 * and database events, and Wi-Fi state changes, plus message type ids and sharing error kinds.
 */
package com.rallerex.imspersonal.newsan;

public class AmsEvent {

    public final static int AMS_EVENT_MESSAGE_T = 1001;
    public final static int AMS_PROGRESS_MESSAGE_T = 1004;

    public final static int SERVER_START_SUCCEEDED      = 0;
    public final static int SERVER_STOP_SUCCEEDED       = 1;

    /**
     * Each code is a different power of two, so codes can be combined as bit flags without
     * colliding.
     */
    public final static int EVENT_SERVICE_CONNECTED = 0x100,
                            EVENT_SERVICE_DISCONNECTED = 0x200,
                            SHARING_OPERATION_FAILED = 0x400,
                            EVENT_MEDIA_SERVER_CREATED = 0x800,
                            EVENT_DB_SANITIZED = 0x1000,
                            WIFI_CONNECTIVITY_AVAILABLE = 0x4,
                            WIFI_CONNECTIVITY_UNAVAILABLE = 0x8,
                            WIFI_STATE_DISABLING = 0x10,
                            WIFI_STATE_ENABLING = 0x20,
                            WIFI_STATE_AP_CHANGED = 0x40;

    public class SharingError {
        public final static int GENERAL_ERROR = 0;
        public final static int START_FAILED = 1;
        public final static int STOP_FAILED = 2;
    }

    public AmsEvent() {
    }
}
