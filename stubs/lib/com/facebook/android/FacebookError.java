// Stand-in for the Facebook Android SDK 3.x legacy FacebookError.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
