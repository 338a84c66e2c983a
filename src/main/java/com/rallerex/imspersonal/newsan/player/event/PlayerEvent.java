package com.rallerex.imspersonal.newsan.player.event;

/**
 * This Event class serves as a marker for all the event subclasses that the
 * player may generate or handle.
 */
public interface PlayerEvent { }
