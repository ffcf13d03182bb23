/*
 * Builds a titled panel that stacks contact lines vertically, one grid row each. The rows are the
 * product icon, each company info string, and then optional web and mail links taken from OEM
 * properties, each centered.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.gui.Hyperlink;
import com.pelravex.gui.MailHyperlink;
import com.pelravex.hbaconfig.HBAConfigApp;
import com.pelravex.hbaconfig.ProductInfo;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Panel displayed for Help > Contact Information: the company logo, name,
 * address, web site and e-mail address.
 */
public class ContactPanel extends JPanel {
    /**
     * A single constraint object is reused. gridy RELATIVE puts each added component in the next
     * row, and weightx 1 with CENTER anchor centers it across the width.
     */
    private final GridBagConstraints gbc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 10, 2, 10), 0, 0);

    public ContactPanel() {
        setBorder(new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134)), "Contact Information"));
        setLayout(new GridBagLayout());

        addLine(new JLabel(ProductInfo.getIcon()));
        for (String info : HBAConfigApp.getCompanyInfo()) {
            addLine(new JLabel(info));
        }
        // getOemProperty is passed a fallback value, and the null check skips the link when the
        // call returns null.
        String line = HBAConfigApp.getOemProperty("WebAddress", "https://www.vendor.example");
        if (line != null) addLine(new Hyperlink(line));
        line = HBAConfigApp.getOemProperty("Email", "support@vendor.example");
        if (line != null) addLine(new MailHyperlink(line));
    }

    private void addLine(JLabel label) {
        add(label, gbc);
    }
}
