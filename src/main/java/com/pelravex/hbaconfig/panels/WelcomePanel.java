/*
 * Shows a white, centered label that plays a short sequence of eight image frames and then shows
 * bold HTML welcome text over the last frame. Each frame comes from the OEM property
 * "Welcome.Fade<n>" if it is set, or otherwise from a built-in banner image. The welcome text also
 * comes from an OEM property, falling back to a default that includes the local operating system's
 * name. Calling animate() starts a Swing timer, and each tick advances the shared imageIndex until
 * the frames run out.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.HBAConfigApp;
import com.pelravex.hbaconfig.images.ImageCache;
import com.pelravex.system.OperatingSystem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

/**
 * Panel displayed when navigate to Welcome page.
 */
public class WelcomePanel extends JPanel {
    /**
     * Built once when the class loads, from the local operating system's name, and used only as
     * the fallback for the "Welcome.Text" property.
     */
    private static final String MESSAGE =
            "Welcome to the ATTO ConfigTool for " + OperatingSystem.getLocalInstance().getName() + ".";

    private final String message;
    private final JLabel messageLabel;
    private final Timer timer;
    private int imageIndex = 0;
    /**
     * Runs before the constructor body, so all eight frames are resolved, and any OEM resources
     * loaded, when the panel is created.
     */
    private ImageIcon[] blurImages = getBlurImages();

    public WelcomePanel() {
        String msg = HBAConfigApp.getOemProperty("Welcome.Text", MESSAGE);
        // If the lookup still yields null, message stays null and the label ends the animation
        // with no text.
        if (msg != null) {
            msg = "<html><body><b>" + msg + "</b></body></html>";
        }
        message = msg;
        // Starts as a single blank and gets the welcome text only after the last frame has been
        // shown.
        messageLabel = new JLabel(" ");
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        messageLabel.setOpaque(true);
        messageLabel.setBackground(Color.white);
        setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Welcome"));
        setLayout(new GridBagLayout());
        // Weights of 1 and fill BOTH let the opaque label cover the whole panel, so its white
        // background fills the area inside the border.
        add(messageLabel, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
        // Ticks every 95 ms on the event dispatch thread, so eight frames plus the final tick take
        // about 760 ms before the text appears.
        timer = new Timer(95, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                updateAnimation();
            }
        });
        timer.setRepeats(true);
        // A zero initial delay shows the first frame as soon as the timer is restarted.
        timer.setInitialDelay(0);
    }

    /**
     * Begin to "fade up" this panel.
     */
    public void animate() {
        // imageIndex is never reset, so a later call after the sequence has finished reaches the
        // end check on the first tick, stops at once and sets the text again.
        timer.restart();
    }

    private void updateAnimation() {
        // Reached on the tick after frame 7, because imageIndex is then 8; the last icon stays in
        // place underneath the text.
        if (imageIndex == blurImages.length) {
            timer.stop();
            messageLabel.setText(message);
        } else {
            messageLabel.setIcon(blurImages[imageIndex]);
            imageIndex++;
        }
    }

    private ImageIcon[] getBlurImages() {
        int numImages = 8;
        ImageIcon[] images = new ImageIcon[numImages];
        for (int i = 0; i < numImages; i++) {
            ImageIcon oemImage = loadOemBlurImage(i);
            switch (i) {
                case 0: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner0(); break;
                case 1: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner1(); break;
                case 2: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner2(); break;
                case 3: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner3(); break;
                case 4: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner4(); break;
                case 5: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner5(); break;
                case 6: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner6(); break;
                case 7: images[i] = (oemImage != null) ? oemImage : ImageCache.getAttoBlurBanner7(); break;
            }
        }
        return images;
    }

    private ImageIcon loadOemBlurImage(int index) {
        // Index 3, for example, reads "Welcome.Fade3"; a missing or empty value returns null so
        // the caller uses the built-in banner, and a set value is resolved through WelcomePanel's
        // class resources.
        String resource = HBAConfigApp.getOemProperty("Welcome.Fade" + index, null);
        if (resource != null && !"".equals(resource))
            return new ImageIcon(WelcomePanel.class.getResource(resource));
        return null;
    }
}
