/*
 * Tablet variant of the video selector that adds nothing to VideoSelector.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import com.rallerex.imspersonal.newsan.ui.VideoSelector;

public class VideoSelectorXLarge extends VideoSelector{
}
