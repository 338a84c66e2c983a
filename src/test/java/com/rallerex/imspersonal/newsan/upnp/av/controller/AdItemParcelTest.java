/*
 * Checks that an AdItem survives a write to a Parcel and a read back through its CREATOR,
 * including its tracking events and their consumed flags. TrackingEvents are built by hand-writing
 * their fields into a Parcel and reading them through TrackingEvent.CREATOR.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import android.app.Application;
import android.os.Parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An ad crosses the sharing service's binder as a Parcel, its tracking events with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdItemParcelTest {

    /**
     * Writes name, URL and a 0/1 consumed flag in the order TrackingEvent.CREATOR reads them. For
     * example, event("start", true) gives URL ".../track?e=start" with consumed set.
     */
    private static TrackingEvent event(String name, boolean consumed) {
        Parcel p = Parcel.obtain();
        p.writeString(name);
        p.writeString("http://10.77.0.2/track?e=" + name);
        p.writeInt(consumed ? 1 : 0);
        // Rewinds to position 0, because reading starts from the current position, which sits at
        // the end after the writes.
        p.setDataPosition(0);
        TrackingEvent event = TrackingEvent.CREATOR.createFromParcel(p);
        p.recycle();
        return event;
    }

    @Test
    public void trackingEventsSurviveTheParcel() {
        AdItem ad = new AdItem();
        ad.setMediaFile("http://10.77.0.2/ad.mp4");
        ad.setChannelId(7);
        ad.setTrackingEvents(new TrackingEvent[] { event("start", true), event("midpoint", false) });
        Parcel p = Parcel.obtain();
        ad.writeToParcel(p, 0);
        p.setDataPosition(0);
        AdItem copy = AdItem.CREATOR.createFromParcel(p);
        p.recycle();

        assertEquals("http://10.77.0.2/ad.mp4", copy.getMediaFile());
        assertEquals(7, copy.getChannelId());
        assertEquals(2, copy.getTrackingEvents().length);
        assertEquals("http://10.77.0.2/track?e=midpoint", copy.getTrackingEvents()[1].getUrl());
        // The consumed flags are looked up by event name on the copy: "start" was written as
        // consumed and "midpoint" was not.
        assertTrue(copy.isTrackingEventTypeConsumed("start"));
        assertFalse(copy.isTrackingEventTypeConsumed("midpoint"));
    }
}
