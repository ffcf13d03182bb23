/*
 * A panel laid out with GridBagLayout that holds a text field for an address and a narrower one
 * for a port; the constructor prepares constraints for the top-left cell with a 5-pixel margin on
 * every side.
 */
package com.pelravex.hbaconfig;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class ClientDiscoveryPanel extends JPanel
{
    // ------------------
    // Section - Instance
    // ------------------

    private final JTextField address = new JTextField();
    /**
     * Six columns sets the preferred width only; it does not limit how many characters can be
     * typed.
     */
    private final JTextField port = new JTextField(6);



    // --------------------------
    // Section - Construction API
    // --------------------------

    public ClientDiscoveryPanel()
    {
        super(new GridBagLayout());

        Insets dialogInset = new Insets(5, 5, 5, 5);
        GridBagConstraints constraints;

        // Cell (0,0), one cell wide and high, zero weights so it takes no spare space, anchored at
        // the line start and not stretched.
        constraints = new GridBagConstraints(
            0,
            0,
            1,
            1,
            0.0,
            0.0,
            GridBagConstraints.LINE_START,
            GridBagConstraints.NONE,
            dialogInset,
            0,
            0);
    }
}
