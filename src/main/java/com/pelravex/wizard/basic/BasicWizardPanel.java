/*
 * Builds a wizard page with a header at the top and a content panel in the center. The header
 * shows a bold title, a message and an icon over a separator. Callers fill the center through
 * addToCenter, setCenterLayout and setCenterBorder, and can change the header later through
 * setters that forward to it. Hierarchy events are enabled so that whenever the panel becomes
 * showing, the component given to setInitialFocus requests focus in its window.
 */
package com.pelravex.wizard.basic;

import com.pelravex.hbaconfig.raid.wizard.util.GradientFillPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.HierarchyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class BasicWizardPanel extends JPanel {
	/**
	 * The version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Lays out two rows of text beside an icon, with a separator underneath.
	 */
	private final class HeaderPanel extends GradientFillPanel {
		/**
		 * The version UID.
		 */
		private static final long serialVersionUID = 1L;
		
		public HeaderPanel(String title, Icon icon, String message) {
			super(FillOrientation.FILL_VERTICAL, Color.WHITE, null, new GridBagLayout());
			titleField = new JLabel(title);
			// Deriving keeps the label's font family and changes only the style and size, to bold
			// 14 point.
			titleField.setFont(titleField.getFont().deriveFont(Font.BOLD, 14F));
			messageField = new JLabel(message);
			
			iconLabel = new JLabel(icon);
			
			// Title and message sit in column 0 and split the extra height equally, each with
			// weight 0.5, and take all extra width. The icon spans both rows in column 1 with no
			// weight, so it stays at its natural size in the top-right corner.
			this.add(titleField, new GridBagConstraints(0, 0, 1, 1, 1, 0.5, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			this.add(messageField, new GridBagConstraints(0, 1, 1, 1, 1, 0.5, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			this.add(iconLabel, new GridBagConstraints(1, 0, 1, 2, 0, 0, GridBagConstraints.FIRST_LINE_END, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// Row 2 spans both columns so the separator runs the full header width.
			this.add(new JSeparator(), new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}
		
		public void setTitle(String newTitle) {
			titleField.setText(newTitle);
		}
		
		public void setMessage(String newMessage) {
			messageField.setText(newMessage);
		}
		
		public void setIcon(Icon newIcon) {
			iconLabel.setIcon(newIcon);
		}
		
		private final JLabel titleField;	
		private final JLabel messageField;		
		private final JLabel iconLabel;
	}
	
	/**
	 * Uses JPanel's default FlowLayout until setCenterLayout replaces it.
	 */
	private final JPanel m_centerPanel = new JPanel();
	private final HeaderPanel m_headerPanel;
	/**
	 * When null, showing the panel requests no focus.
	 */
	private JComponent m_initialFocus;
	
	public BasicWizardPanel(String title, Icon icon, String message) {
		super(new BorderLayout());
		
		m_headerPanel = new HeaderPanel(title, icon, message);
		// Gives a 10-pixel margin on every side, which setCenterBorder replaces.
		m_centerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.add(m_headerPanel, BorderLayout.PAGE_START);
		this.add(m_centerPanel, BorderLayout.CENTER);
		
		// Receive hierarchy events so the initial focus can be set once the panel is shown.
		this.enableEvents(AWTEvent.HIERARCHY_EVENT_MASK);
	}
	
	public final void addToCenter(Component component) {
		m_centerPanel.add(component);
	}
	
	public final void addToCenter(Component component, Object constraints) {
		m_centerPanel.add(component, constraints);
	}
	
	public final JPanel getCenterPanel() {
		return m_centerPanel;
	}
	
	public final JComponent getInitialFocus() {
		return m_initialFocus;
	}
	
	public final void setCenterBorder(Border border) {
		m_centerPanel.setBorder(border);
	}
	
	public final void setCenterLayout(LayoutManager layoutManager) {
		m_centerPanel.setLayout(layoutManager);
	}
	
	/**
	 * Can be called at any time; it takes effect the next time the panel becomes showing.
	 */
	public final void setInitialFocus(JComponent initialFocus) {
		m_initialFocus = initialFocus;
	}
	
	@Override
	protected final void processHierarchyEvent(HierarchyEvent e) {
		super.processHierarchyEvent(e);
		
		// SHOWING_CHANGED fires on both show and hide, and the isShowing check keeps only the
		// show. Focus is requested again each time the panel reappears, not just the first time.
		if (((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) && (this.isShowing() == true) && (m_initialFocus != null)) {
			m_initialFocus.requestFocusInWindow();
		}
	}
	
	public void setTitle(String newTitle) {
		m_headerPanel.setTitle(newTitle);
	}
	
	public void setMessage(String newMessage) {
		m_headerPanel.setMessage(newMessage);
	}
	
	public void setIcon(Icon newIcon) {
		m_headerPanel.setIcon(newIcon);
	}
}
