/*
 * Tablet variant of the photo selector that adds nothing to PhotoSelector.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import com.rallerex.imspersonal.newsan.ui.PhotoSelector;

public class PhotoSelectorXLarge extends PhotoSelector{
}
