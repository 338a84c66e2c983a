/*
 * Tablet variant of the player activity that adds nothing to PlayerActivity.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import com.rallerex.imspersonal.newsan.player.PlayerActivity;

public class PlayerControllerActivityXLarge extends PlayerActivity{
}
