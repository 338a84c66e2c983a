// Stand-in for Flurry Analytics' FlurryAgent: analytics goes nowhere here, so every call does nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Flurry's real agent reports sessions and events to Flurry; this records nothing.
 */
public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onPageView() {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, boolean timed) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void endTimedEvent(String eventId) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }
}
