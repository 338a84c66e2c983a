package com.rallerex.imspersonal.newsan.util;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StandIns;

/** Thumbnails of what the app shares; images are decoded as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailGeneratorTest {

    @Test
    public void contentThatIsNoImageGivesNoThumbnail() throws Exception {
        try (StandIns servers = StandIns.start()) {
            assertNull(ThumbnailGenerator.generate("http://thumbs.example/videos/v1.mp4", 128));
        }
    }
}
