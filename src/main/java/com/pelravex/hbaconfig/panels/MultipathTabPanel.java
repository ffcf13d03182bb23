package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hbaconfig.multipath.MultipathStatusPanel;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/* We only construct the multipath status panel on demand - when the panel component's
 * showing state first changes. We find out when that happens by using a HierarchyListener.
 * We should come up with a cleaner solution.
 */
public class MultipathTabPanel extends TabPanel {

	/**
	 * The real panel is built once, on the first change in showing state. Until then the scroll
	 * pane holds the default view from TabPanel.
	 */
	private MultipathTabPanel(final DataPathSet pathSet) {
		super("Paths", "Multipathing Status");

		// Wait to construct the panel until the component's showing state changes
		super.getComponent().addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
					JScrollPane scrollpane = (JScrollPane) e.getComponent();
					// The listener is removed first, so later showing changes do not rebuild the
					// panel.
					scrollpane.removeHierarchyListener(this);

					JComponent panel;
					try {
						verifyJava5ClassVersionSupport();
						panel = new MultipathStatusPanel(pathSet);
					} catch (ClassNotFoundException cnfe) {
						String msg = "Multipath feature access requires Java 5.0 or later.";
						panel = new MessagePanel(msg);
					}
					scrollpane.setViewportView(panel);
				}
			}
		});
	}
	
	/* If the multipath panel has been added, return the menus stored as a client property
	 * of the viewport's view. Otherwise return null.
	 * (non-Javadoc)
	 * @see com.pelravex.hbaconfig.panels.TabPanel#getMenus()
	 */
	public JMenu[] getMenus() {
		JMenu[] menus = null;
		
		JViewport vp = jScrollPane.getViewport();
		if (vp != null) {
			Component c = vp.getView();
			JComponent jc = null;
			if (c instanceof JComponent) {
				jc= (JComponent) c;
			}
			
			if (jc != null) {
				// The key is the JMenu[] class object, so the view must store its menus under that
				// same key.
				menus = (JMenu[]) jc.getClientProperty(JMenu[].class);
			}
		}
		
		return menus;
	}
	
	/**
	 * The only way to create this panel, because the constructor is private.
	 */
	public static TabPanel constructPanel(DataPathSet pathSet) {
		return new MultipathTabPanel(pathSet);
	}
}
