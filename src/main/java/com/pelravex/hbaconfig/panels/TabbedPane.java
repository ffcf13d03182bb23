package com.pelravex.hbaconfig.panels;

import com.pelravex.hbaconfig.tree.CustomNode;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The primary tabbed pane UI component.  This is the main UI object we will 
 * usually deal with.  Manages displaying information related to whatever node 
 * was most recently selected from the JTree.
 */
public class TabbedPane {
    
    /**
     * The JTabbedPane which we encapsulate.
     */
    private final JTabbedPane tabbedPane;
    
    /**
     * The TreeNode which was selected most recently.
     */
    private CustomNode activeNode;
    
    /**
     * The list of TabPanels which are currently installed into the tabbed pane.
     */
    private List<TabPanel> panels;
    
    /**
     * The most recent set of JMenu instances added to the JMenuBar.
     */
    private JMenu[] menus;
    
    /**
     * The JMenuBar which will contain all of applicable JMenus at any given 
     * moment, including the typical general-purpose ones.
     */
    private final JMenuBar topMenuBar;
    
    public TabbedPane(JMenuBar topMenuBar) {
        tabbedPane = new JTabbedPane();
        this.topMenuBar = topMenuBar;
        
        final MenuBarChanger changer;
        // Any value of this property, even an empty one, chooses the deferring changer.
        if(System.getProperty("apple.laf.useScreenMenuBar") != null) {
            MacMenuBarChanger macChanger = new MacMenuBarChanger();
            // Registered on the shared root frame, so deferred menu updates run when that frame
            // becomes active.
            JOptionPane.getRootFrame().addWindowListener(macChanger);
            changer = macChanger;
        } else {
            changer = new MenuBarChanger();
        }
        tabbedPane.addChangeListener(changer);
    }
    
    private class MenuBarChanger implements ChangeListener {
        public final void stateChanged(ChangeEvent e) {
            int selected = tabbedPane.getSelectedIndex();
            // The index is -1 when no tab is selected, for example once every tab is removed.
            if(selected > -1) {
                updateMenuBar(selected);
            }
        }
        
        void updateMenuBar(int selected) {
            // Tabs are added in list order, so the tab index is also the index into panels.
            TabPanel panel = panels.get(selected);
            
            // The previous tab's menus come out before the new ones go in, so menus never pile up.
            if(menus != null) {
                for(int i = 0; i < menus.length; i++) {
                    topMenuBar.remove(menus[i]);
                }
                topMenuBar.validate();
            }
            
            menus = panel.getMenus();
            if(menus != null) {
                // New menus go in before the last existing menu. With four menus the offset is 3,
                // so two panel menus land at indices 3 and 4, and the last menu moves to 5.
                int offset = topMenuBar.getMenuCount() - 1;
                for(int i = 0; i < menus.length; i++) {
                    topMenuBar.add(menus[i], i + offset);
                }
                topMenuBar.validate();
            }
            
            // Called after the menus are installed.
            panel.tabSelected();
        }
    }
    
    /**
     * Defers menu bar updates until the root frame is active again.
     */
    private class MacMenuBarChanger extends MenuBarChanger
            implements WindowListener {
        
        /**
         * -1 means nothing is pending. Only the latest selection is kept.
         */
        private int deferredFor = -1;
        
        void updateMenuBar(int selected) {
            if(JOptionPane.getRootFrame().isActive()) {
                super.updateMenuBar(selected);
            } else {
                this.deferredFor = selected;
            }
        }
        
        public void windowActivated(WindowEvent e) {
            if(deferredFor != -1) {
                int selected = deferredFor;
                // Cleared before the update, so a later activation does not repeat it.
                deferredFor = -1;
                super.updateMenuBar(selected);
            }
        }

        public void windowOpened(WindowEvent e) { }
        public void windowClosing(WindowEvent e) { }
        public void windowClosed(WindowEvent e) { }
        public void windowIconified(WindowEvent e) { }
        public void windowDeiconified(WindowEvent e) { }
        public void windowDeactivated(WindowEvent e) { }
    }
    
    /**
     * Fetches the actual JTabbedPane component here.
     */
    public JComponent getComponent() {
        return tabbedPane;
    }
    
    /**
     * Called when the user selects a different TreeNode.  This class makes 
     * heavy use of the concept of TabPanels, and coordinates those with the 
     * JTabbedPane.  This method is an important part of that.
     */
    public void setActiveNode(CustomNode node) {
        
        // Remembers the outgoing node's tab before removeAll() changes the selection, so returning
        // to that node restores it.
        if(activeNode != null) {
            activeNode.setSelectedTab(tabbedPane.getSelectedIndex());
        }
        activeNode = (node);
        
        // Old panels are detached first, so their invalidate() can no longer reach
        // updateComponent.
        if(panels != null) {
            for(int i = 0; i < panels.size(); i++) {
                panels.get(i).setChangeListener(null);
            }
        }
        
        tabbedPane.removeAll();
        // Cleared only after removeAll(), so any selection change it fires can still find the old
        // panels.
        panels = null;
        
        if(node != null) {
            // Must be assigned before addTab: the first tab added becomes selected and fires the
            // menu changer, which reads panels.
            panels = node.getPropertyPanels();

            for(int i = 0; i < panels.size(); i++) {
                final TabPanel panel = (panels.get(i));
                panel.setChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        updateComponent((TabPanel)e.getSource());
                    }
                });
                tabbedPane.addTab(panel.getLabel(), null, panel.getComponent(), panel.getDescription());
            }
            
            // -1 means no tab was remembered, so the first tab is used. A node with no panels
            // makes panels.get(0) throw.
            int index = node.getSelectedTab();
            if(index == -1) {
                index = 0;
            }
            TabPanel tab = panels.get(index);
            
            // Only a real change is set, because each change event rebuilds the menus.
            if(index != tabbedPane.getSelectedIndex()) {
                tabbedPane.setSelectedIndex(index);
            }
            tab.getComponent().setVisible(true);
        }
        
    }
    
    /**
     * Runs when a panel calls invalidate(). It replaces the tab content only if the panel now
     * returns a different component. Panels no longer installed have index -1 and are ignored.
     */
    private void updateComponent(TabPanel tab) {
        int idx = panels.indexOf(tab);
        if(idx != -1) {
            Component replacement = tab.getComponent();
            if(tabbedPane.getComponentAt(idx) != replacement) {
                tabbedPane.setComponentAt(idx, replacement);
            }
        }
    }
    
}
