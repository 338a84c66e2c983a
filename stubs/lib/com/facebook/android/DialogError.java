// Stand-in for the Facebook Android SDK 3.x legacy DialogError: a dialog the stand-in could not show.
package com.facebook.android;

public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
