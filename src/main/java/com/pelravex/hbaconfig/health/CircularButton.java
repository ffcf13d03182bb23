/*
 * Round Swing button. The constructor squares the preferred size, paintComponent fills an oval
 * that darkens while pressed, paintBorder outlines it, and contains restricts clicks to the
 * ellipse.
 */
package com.pelravex.hbaconfig.health;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Ellipse2D;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A round button, used for the icon-only navigation buttons.
 */
@SuppressWarnings("serial")
class CircularButton extends JButton
{
    CircularButton(Action a)
    {
        super(a);
        // Turning off the standard fill makes the painted oval the only background; otherwise a
        // rectangle would show behind the circle.
        setContentAreaFilled(false);
        setFocusPainted(false);
        Dimension d = getPreferredSize();
        // Takes the larger side, so 30x24 becomes 30x30 and the oval is drawn as a circle.
        int size = Math.max(d.width, d.height);
        setPreferredSize(new Dimension(size, size));
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        g.setColor(getModel().isArmed() ? getBackground().darker() : getBackground());
        g.fillOval(0, 0, getWidth() - 1, getHeight() - 1);
        super.paintComponent(g);
    }

    @Override
    protected void paintBorder(Graphics g)
    {
        g.setColor(getForeground());
        g.drawOval(0, 0, getWidth() - 1, getHeight() - 1);
    }

    @Override
    public boolean contains(int x, int y)
    {
        return new Ellipse2D.Float(0, 0, getWidth(), getHeight()).contains(x, y);
    }
}
