// Stand-in for the Facebook Android SDK 3.x SessionLoginBehavior; the local sign-in has one way to log in.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
