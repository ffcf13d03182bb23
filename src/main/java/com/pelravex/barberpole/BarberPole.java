package com.pelravex.barberpole;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

// Barber pole code
public class BarberPole extends JPanel {

    /**
     * Animation thread. Null while stopped, so animate(true) starts at most one thread at a time.
     */
    private TimerThread animateThread = null;

    /**
     * Number of prebuilt frames the thread cycles through. Each frame is shifted incX further
     * right: with width 14, the four frames start at offsets 0, 7, 14 and 21.
     */
    private static final int NUM_IMAGES = 4;
    private int imageIndex = 0;
    private int sleepLength = 100;
    private int stripeWidth = 14;
    private int anchorX = 0;
    /**
     * Half a stripe. This uses the default width and is recomputed by setStripeWidth.
     */
    private int incX = stripeWidth/2;
    private boolean useStripeGradient = true;
    private boolean enabled = true;
    private boolean prevEnabled = enabled;
    private GradientPaint currentGradient = null;
    private GradientPaint backGradient = null;
    private GradientPaint stripeGradient = null;
    // Dimension object to store previous dimension
    private Dimension prevDimension = null;
    private Image[] offscreenImages = null;
    /**
     * Shear x by 0.9 per unit of y, so a point at y = 10 moves 9 pixels right and the stripes
     * slant.
     */
    private AffineTransform shear =
        AffineTransform.getShearInstance(0.9, 0.0);

    //Construct the panel
    public BarberPole() {
        try {
            jbInit();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    //Component initialization
    void jbInit() throws Exception  {
        setLayout(null);
    }

    // Overridden so we can exercise paint.
    public void paint(Graphics g) {
        // Do work to fill our image to be drawn later
        Dimension size = getSize();
        // First paint, so any real size counts as a change and the frames get built.
        if (prevDimension == null)
            prevDimension = new Dimension(0, 0);
        // only change when panel size or enable state changes
        if (!size.equals(prevDimension) || prevEnabled != this.enabled) {
            // Record the new size and enabled state before rebuilding, so later paints only copy a
            // frame.
            prevDimension.width = size.width;
            prevDimension.height = size.height;
            prevEnabled = this.enabled;

            // Release the old frames' resources before they are replaced.
            if (offscreenImages != null) {
                for (int i = 0; i < offscreenImages.length; i++)
                    offscreenImages[i].flush();
            }
            // build full image, then just draw(copy) that image piece by piece
            // Create offscreen image(s)
            offscreenImages = new Image[NUM_IMAGES];
            // Each rebuild starts the frames from the same offset, so the frame sequence is
            // stable.
            anchorX = 0;
            for (int i = 0; i < offscreenImages.length; i++) {
                offscreenImages[i] =
                    createImage(size.width, size.height);
                Graphics2D offg2d =
                    (Graphics2D)offscreenImages[i].getGraphics();
                // Set before filling, so every stripe rectangle is drawn sheared.
                offg2d.setTransform(shear);

                // Cyclic gradient, so the colors keep repeating outside the 40% to 95% height
                // band.
                backGradient =
                    new GradientPaint(
                        0, size.height * .4f, Color.lightGray,
                        0, size.height * .95f, Color.white, true);
                // Enabled state chooses blue stripes; disabled chooses gray ones.
                if (enabled) {
                    stripeGradient =
                        new GradientPaint(
                            0, size.height * .4f, new Color(0, 102, 204),
                            0, size.height * .95f, new Color(0, 190, 255), true);
                }
                else {
                    stripeGradient =
                        new GradientPaint(
                            0, size.height * .4f, new Color(149, 149, 149),
                            0, size.height * .95f, Color.lightGray, true);
                }


                // set initial colord for first rectangle painted
                currentGradient = getGradient();
                // go from a left point off panel
                for (int j = anchorX - size.width/2; j <= size.width; j += stripeWidth) {
                    // Start half a panel width left of the anchor, so the rightward shear still
                    // brings stripes into the lower left.
                    Rectangle2D r2d =
                        new Rectangle2D.Float(j, 0, stripeWidth,size.height);
                    // get next colord for this rectangle
                    offg2d.setPaint(getNextGradient(currentGradient));
                    // Fills alternate between the stripe and background gradients.
                    offg2d.fill(r2d);
                }
                // The next frame is shifted half a stripe right.
                anchorX+=incX;
            }
        }
        // paint the desired image from offscreen images
        g.drawImage(offscreenImages[imageIndex], 0, 0,
            size.width, size.height,  this);
    }

    // public API to trigger animation or to disable. Only want one watch thread to fire up this method
    public void animate(boolean start) {
        // Repeated start calls are ignored while a thread runs.
        if (start) {
            if (animateThread == null) {
                animateThread = new TimerThread(this, sleepLength);
                animateThread.start();
            }
        }
        // we should be able to reuse the thread, but that's trickier than just recreating another thread
        else {
            if (animateThread != null) {
                // Halt only clears the run flag, so the thread ends after its current sleep.
                animateThread.halt();
                animateThread = null;
            }
        }
    }

    /**
     * Takes effect on the next paint, which rebuilds the frames because the enabled state changed.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Used only when frames are rebuilt, which paint does only on a size or enabled change.
     */
    public void setStripeWidth(int width) {
        // we force an even stripe size
        if (width%2 != 0)
            width++;
        // Odd widths are rounded up so that incX is exact: 15 becomes 16, with incX 8.
        this.stripeWidth = width;
        incX = stripeWidth/2;
    }

    /**
     * Read only when a thread is created; a running thread keeps its old interval.
     */
    public void setRefreshLength(int length) {

        this.sleepLength = length;
    }

    // get the initial gradient use by this barber pole
    private GradientPaint getGradient() {
        // Gives the first gradient of each frame; getNextGradient toggles from it.
        return (useStripeGradient ? stripeGradient : backGradient);
    }

    // get the next gradient
    private GradientPaint getNextGradient(GradientPaint previous) {
        // toggle b/wn stripe and background
        currentGradient = (previous.equals(stripeGradient) ?
                           backGradient : stripeGradient);

        // Also stored in currentGradient, which is the toggle's state.
        return currentGradient;
    }

    /**
     Our thread to paint the barber pole
     */
    private class TimerThread extends Thread{

        /**
         * Copy of the refresh length, fixed at construction.
         */
        private int sleepLength = 100;
        private boolean shouldRun = false;
        private Component component = null;

        public TimerThread(Component component, int sleepLength) {
            this.component = component;
            this.sleepLength = sleepLength;
            shouldRun = true;
        }

        public void run() {
            while (shouldRun) {
                try {
                    // Repaint is requested first, then the frame index is advanced for later
                    // paints.
                    component.repaint();
                    // go to next image and loop back if at end
                    imageIndex++;
                    // Wrap to frame 0 after the last of the NUM_IMAGES frames.
                    imageIndex = (imageIndex == NUM_IMAGES ? 0 : imageIndex);
                    // An interrupted sleep is swallowed, and the loop keeps running while
                    // shouldRun is set.
                    sleep(sleepLength);
                } catch (Exception ex) {
                }
            }
        }

        public void halt() {
            shouldRun = false;
        }

    }
}
