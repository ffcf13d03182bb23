/*
 * Wraps another icon and reports its size unchanged, so layout stays stable while painting is
 * switched on and off by the wall clock.
 */
package com.pelravex.hbaconfig.raid;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Flashes an icon: it is painted during the first half of every second only,
 * so it blinks while its component keeps repainting.
 */
class AlternatingIcon implements Icon {
  private final Icon icon;

  AlternatingIcon(Icon icon) {
    this.icon = icon;
  }

  public int getIconWidth() {
    return icon.getIconWidth();
  }

  public int getIconHeight() {
    return icon.getIconHeight();
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    // For example, at a millisecond remainder of 345 the icon is drawn and at 789 it is not.
    // Blinking depends on repaints being triggered elsewhere.
    if (System.currentTimeMillis() % 1000 < 500)
      icon.paintIcon(c, g, x, y);
  }
}
