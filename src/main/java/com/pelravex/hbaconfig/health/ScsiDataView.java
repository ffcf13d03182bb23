/*
 * Panel showing two SCSI health counters, info exceptions and medium defects, as label and value
 * rows. setScsiData writes both values and shows "Not Available" for a count of -1.
 */
package com.pelravex.hbaconfig.health;

import com.pelravex.hba.vda.ScsiHealthData;
import com.pelravex.service.health.ScsiHealthChanges;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

class ScsiDataView extends JPanel
{
    private final JLabel ieLabel = new JLabel();
    private final JLabel mdLabel = new JLabel();
    
    ScsiDataView()
    {
        super(new GridBagLayout());
        // gridx -1 is GridBagConstraints.RELATIVE, so each add goes to the right of the previous
        // one; changing gridy to 1 starts the second row.
        GridBagConstraints gbc = new GridBagConstraints(-1, 0, 1, 1, 0d, 0d,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 7, 7, 7), 0, 0);
        add(new JLabel("Info Exceptions:"), gbc);
        add(ieLabel, gbc);
        gbc.gridy = 1;
        add(new JLabel("Medium Defects:"), gbc);
        add(mdLabel, gbc);
    }
    
    public void setScsiData(ScsiHealthData data, ScsiHealthChanges changes)
    {
        long count = data.getInfoExceptions();
        // Only -1 means unavailable; any other value, including other negatives, is shown as a
        // number.
        if (count == -1)
            ieLabel.setText("Not Available");
        else
            ieLabel.setText(Long.toString(count));
        count = data.getMediumDefects();
        if (count == -1)
            mdLabel.setText("Not Available");
        else
            mdLabel.setText(Long.toString(count));
    }
}
