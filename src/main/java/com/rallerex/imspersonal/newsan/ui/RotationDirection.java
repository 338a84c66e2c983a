/*
 * Maps the two rotation constants to a sign multiplier and to the opposite direction.
 */
package com.rallerex.imspersonal.newsan.ui;

public final class RotationDirection
{
  public static final int ROTATE_LEFT = 0;

  public static final int ROTATE_RIGHT = 1;

  private RotationDirection()
  {
  }

  public static int getMultiplier(int direction)
  {
    // Any value other than ROTATE_LEFT gives +1, and revertRotationDirection likewise turns it
    // into ROTATE_LEFT.
    return direction == ROTATE_LEFT ? -1 : 1;
  }

  public static int revertRotationDirection(int direction)
  {
    return direction == ROTATE_LEFT ? ROTATE_RIGHT : ROTATE_LEFT;
  }
}
