/*
 * Tablet variant of the music selector that adds nothing to MusicSelector.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import com.rallerex.imspersonal.newsan.ui.MusicSelector;

public class MusicSelectorXLarge extends MusicSelector{
}
