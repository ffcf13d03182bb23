package com.pelravex.hbaconfig.panels;

import java.awt.Component;
import java.awt.Dimension;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base for one tab: a label, a tooltip and a component. By default the component is mainPanel
 * inside a scroll pane. Subtypes signal edits, or a swapped component, through invalidate().
 */
public abstract class TabPanel {

    /**
     * Our status logger singleton.
     */
    protected static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    
    /**
     * Our text label used when placing this TabPanel into a JTabbedPane.
     */
    protected final String label;
    
    /**
     * Tooltip text used by the JTabbedPane alongside the label.
     */
    protected final String description;
    
    /**
     * The majority of our tab panels share a common design.  We make it 
     * available to subtypes, in case they wish to use it.
     */
    protected final JPanel mainPanel;
    
    /**
     * Likewise, most of the tab panels will place mainPanel within a 
     * scrollpane, in case there's not room for everything.  We make it 
     * available here as with mainPanel.
     */
    protected final JScrollPane jScrollPane;

    /**
     * Initializes the attributes required by all TabPanels.
     * 
     * @param label {@linkplain #getLabel() Our label}
     * @param description {@linkplain #getDescription() Our description}
     */
    public TabPanel(String label, String description) {
        this.mainPanel = new JPanel();
        this.jScrollPane = new JScrollPane();

        this.label = label;
        this.description = description;
        
        // mainPanel is the scroll view until a subtype replaces the viewport view.
        jScrollPane.getViewport().setView(mainPanel);
    }
    
    /**
     * Returns the Component which actually implements this TabPanel.  
     * Generally, this is one of our protected Components.  However, it is also 
     * possible to return one of our subtype's components.
     * 
     * @return Our extension of JComponent
     */
    public Component getComponent() {
        // TabbedPane calls this again after invalidate() and swaps the tab content if a different
        // component comes back.
        return jScrollPane;
    }
    
    /**
     * Hook that TabbedPane calls after the tab's menus are installed in the menu bar. It does
     * nothing by default.
     */
    void tabSelected() { }
    
    /**
     * Called when the user changes a field.  Technically, this method notifies 
     * the changeListener that they happened.
     */
    protected final void invalidate() {
        // Does nothing when no listener is set. TabbedPane clears the listeners of panels it
        // removes, so those panels notify no one.
        if(invalidator != null) {
            invalidator.stateChanged(new ChangeEvent(this));
        }
    }
    
    /**
     * Our change listener instance.  This gets set using setChangeListener(), 
     * and is notified whenever {@link #invalidate()} is called.
     */
    private ChangeListener invalidator = null;
    
    /**
     * Registers an invalidation listener for this TabPanel.  This is for use 
     * by Components encompassing individual TabPanels, so they know when the 
     * user has changed settings contained within.
     * 
     * @param listener The ChangeListener instance to register.  This may be 
     *               <code>null</code>, in which case no listener will be 
     *               notified.
     */
    public final void setChangeListener(ChangeListener listener) {
        invalidator = listener;
    }
    
    /**
     * Returns the label associated with this TabPanel.
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * Returns a description of this TabPanel.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * The default implementation of this method.  Returns <code>null</code>.
     * Specific implementations may override this to suit their purposes.
     */
    public JMenu[] getMenus() {
        // null means the tab adds no menus; TabbedPane checks for null before using the array.
        return null;
    }
    
    /**
     * Convenience method which causes the specified JTextField to be 
     * read-only.  Also disables painting the background.
     */
    protected static void setReadOnly(JTextField field) {
        field.setEditable(false);
        field.setOpaque(false);
    }
    
    /**
     * For readonly fields in resizable components, it often looks better to 
     * bump up their preferred width such that the field remain visible when 
     * the component resizes.  This method helps with that, and makes use of 
     * the above <code>setReadOnly(JTextField)</code>.
     */
    protected static void setReadOnly(JTextField field, int width) {
        setReadOnly(field);
        setPreferredWidth(field, width);
    }
    
    /**
     * Sets the width component of the preferred component size to the 
     * indicated value.
     */
    protected static void setPreferredWidth(JComponent component, int width) {
        Dimension dim = component.getPreferredSize();
        dim.width = width;
        component.setPreferredSize(dim);
    }
    
    /**
     * Makes sure that java.lang.Enum is available and functional.
     */
    public static void verifyJava5ClassVersionSupport()
        throws ClassNotFoundException {
        
        // An Enum class literal that cannot be resolved raises NoClassDefFoundError. Callers see
        // ClassNotFoundException in either case.
        Class clazz;
        try {
            clazz = Enum.class;
        } catch(NoClassDefFoundError ncdfe) {
            throw new ClassNotFoundException("java.lang.Enum");
        }
        // A class that resolves under another name is treated as missing as well.
        if(!clazz.getName().equals("java.lang.Enum")) {
            throw new ClassNotFoundException("java.lang.Enum");
        }
    }
    
}
