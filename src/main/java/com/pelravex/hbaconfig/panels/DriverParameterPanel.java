/*
 * Builds a Swing panel that shows and edits driver-wide parameters for one adapter family through
 * a SysCfgService. The constructor first turns away hosts other than macOS or Windows and
 * unsupported adapters. It then asks the service for the family's section; if the service knows
 * that section, the panel builds its parameter controls and the Commit, Refresh and Defaults
 * buttons. Native multipath is offered only for Fibre Channel families on macOS, while the
 * transfer size is always offered. Each action exchanges a SystemConfiguration whose section is
 * named after the family, lets every control add or read its own setting, and reports through a
 * shared status logger, showing a per-parameter status table on failure. Control models live in
 * static maps keyed by section name, so panels for the same family share one model.
 */
package com.pelravex.hbaconfig.panels;

import com.pelravex.hba.AttoHBA;
import com.pelravex.hba.AttoHBAFamily;
import com.pelravex.hba.FastFrame.FastFrame;
import com.pelravex.hbaconfig.raid.CapacityFormat;
import com.pelravex.hbaconfig.tree.AdapterNode;
import com.pelravex.service.ServiceException;
import com.pelravex.service.syscfg.SysCfgSection;
import com.pelravex.service.syscfg.SysCfgService;
import com.pelravex.service.syscfg.SysCfgSetting;
import com.pelravex.service.syscfg.SysCfgStatus;
import com.pelravex.service.syscfg.SystemConfiguration;
import com.pelravex.system.OperatingSystem;
import com.pelravex.system.device.Device;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class DriverParameterPanel extends JPanel {

    /**
     * Results are reported to this named logger rather than in dialogs; only failures also pop up
     * the status table.
     */
    protected static final Logger STATUS = Logger.getLogger("com.pelravex.hbaconfig.status");
    protected final SysCfgService service;
    /**
     * The family name keys both the service section and the static model maps; the family is
     * UNKNOWN when the device is not an adapter of the expected class.
     */
    protected final AttoHBAFamily family;
    /**
     * Null unless the host is macOS and the family is Fibre Channel; the actions skip it when
     * null.
     */
    private MultipathControl multipath;
    /**
     * Null when the panel shows a message instead of controls.
     */
    private MaxXferSizeControl maxXferSize;

    /**
     * Order matters here: both controls must exist before initButtonPanel runs, because each
     * action copies the non-null controls into its own list when it is constructed. A control
     * created after that point would never be committed, refreshed or reset.
     */
    public DriverParameterPanel(AdapterNode node, SysCfgService service) {
        // initialize layout
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder("Driver Parameters"));
        // determine the adapter family
        Device device = node.getDevice();
        this.service = service;
        if (device instanceof AttoHBA) {
            this.family = ((AttoHBA)device).getAdapterFamily();
        } else {
            this.family = AttoHBAFamily.UNKNOWN;
        }
        // The OS check comes first, so an unsupported host gets the OS-specific message even for
        // an adapter that would otherwise qualify.
        OperatingSystem os = node.getDevice().getOperatingSystem();
        // check for support
        if (!os.isMacOSX() && !os.isWindows()) {
            JPanel msgPanel = new MessagePanel("The selected adapter does not support this functionality on "+os.getName()+".");
            this.add(msgPanel, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
        } else if (!isSupportedAdapter(node.getDevice())) {
            JPanel msgPanel = new MessagePanel("The selected adapter does not support this functionality.");
            this.add(msgPanel, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
        } else {
            // These shared constraints put each added child in column 0 on the next free row,
            // stretched horizontally, so the control panel, separator and buttons stack from top
            // to bottom.
            GridBagConstraints gbc = new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0);
            JPanel controlPanel = new JPanel(new GridBagLayout());
            // query the service
            SystemConfiguration syscfg = null;
            try {
                // The request carries one empty section named after the family; the service
                // answers with a configuration holding that section filled in.
                syscfg = new SystemConfiguration(0);
                syscfg.addSection(new SysCfgSection(this.family.getFamilyName()));
                syscfg = service.getSystemConfiguration(syscfg);
            } catch (ServiceException se) {
                se.printStackTrace();
            }
            SysCfgSection section = syscfg.getSection(this.family.getFamilyName());
            // A missing section or an UNKNOWN status means the service cannot handle this family,
            // so no controls or buttons are built.
            if ((section != null) && (section.getStatus() != SysCfgStatus.UNKNOWN)) {
                // initialize and add the controls
                if(os.isMacOSX() && isFibreChannel(this.family)){
                    multipath = new MultipathControl(section);
                    // When the constructor reuses a shared model it does not load it, so update is
                    // called here to put the values just read into that model.
                    multipath.update(section);
                    addControl(controlPanel, multipath);
                }
                maxXferSize = new MaxXferSizeControl(section);
                maxXferSize.update(section);
                addControl(controlPanel, maxXferSize);
                // add the control panel
                add(controlPanel, gbc);
                // add a separator
                JLabel etch = new JLabel();
                // An empty label with an etched border, 4 pixels tall and filled to the panel
                // width, draws the rule between the controls and the buttons.
                etch.setBorder(BorderFactory.createEtchedBorder());
                etch.setPreferredSize(new Dimension(10,4));
                add(etch, gbc);
                // add the buttons
                add(initButtonPanel(), gbc);
            } else {
                String msg = "The service does not support configuring parameters for this adapter family.";
                add(new MessagePanel(msg), new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
            }
        }
    }

    /**
     * Lays out Commit, Refresh and Defaults in one row at columns 0 to 2, each at its natural
     * size.
     */
    private JPanel initButtonPanel() {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        AbstractAction commitAction = new CommitAction();
        AbstractAction refreshAction = new ReloadAction();
        AbstractAction defaultAction = new DefaultAction();
        JButton commitButton = new JButton(commitAction);
        JButton refreshButton = new JButton(refreshAction);
        JButton defaultButton = new JButton(defaultAction);
        buttonPanel.add(commitButton, new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
        buttonPanel.add(refreshButton, new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
        buttonPanel.add(defaultButton, new GridBagConstraints(2,0,1,1,0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(5,5,5,5),0,0));
        return buttonPanel;
    }
    
    /**
     * Base for the three button actions: it holds the controls an action works on, along with the
     * shared status check and the failure dialog.
     */
    private abstract class SysCfgAction extends AbstractAction {

        protected final List<ParameterControl> controls = new ArrayList<>();

        protected SysCfgAction(String name) {
            super(name);
        }

        /**
         * A control already in the list is ignored, so the status table shows each parameter once.
         */
        protected void addControl(ParameterControl pc) {
            if (controls.contains(pc)) {
                return;
            }
            controls.add(pc);
        }

        /**
         * Passes only if every listed non-null control reports OK or DEFAULT for the section, and
         * an empty list passes. For example, multipath OK with transfer size UNKNOWN gives false.
         */
        protected boolean checkStatus(SysCfgSection section) {
            for (ParameterControl pc : controls) {
                if (pc != null) {
                    if ((pc.getStatus(section) != SysCfgStatus.OK) && (pc.getStatus(section) != SysCfgStatus.DEFAULT)) {
                        return false;
                    }
                }
            }
            return true;
        }
        
        /**
         * Shows a modal table with one row per control, giving its name and status, and scrolls
         * when the table outgrows the dialog.
         */
        protected void displayStatus(SysCfgSection section) {
            JScrollPane scrollPane = new JScrollPane();
            JTable statusTable = new com.pelravex.hbaconfig.raid.JTable(createTableModel(section), createColumnModel());
            scrollPane.setViewportView(statusTable);
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            JOptionPane.showMessageDialog(null, scrollPane, "Parameter Status", JOptionPane.PLAIN_MESSAGE);
        }

        /**
         * Rows follow the order of the controls list, and each status is read live from the given
         * section, so the table mirrors the section the action just received.
         */
        private TableModel createTableModel(final SysCfgSection section) {
            return new AbstractTableModel() {
                @Override
                public int getRowCount() {
                    return controls.size();
                }

                @Override
                public int getColumnCount() {
                    return 2;
                }

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                    ParameterControl pc = controls.get(rowIndex);
                    switch (columnIndex) {
                        case 0:
                            return pc.getDescription();
                        case 1:
                            return pc.getStatus(section);
                        default:
                            return null;
                    }
                }

            };
        }

        private TableColumnModel createColumnModel() {
            TableColumnModel tcm = new DefaultTableColumnModel();
            TableColumn nameCol = new TableColumn(0);
            TableColumn statusCol = new TableColumn(1);
            nameCol.setHeaderValue("Parameter");
            nameCol.setCellRenderer(new DefaultTableCellRenderer());
            statusCol.setHeaderValue("Status");
            // Status cells show the enum's text; any status other than OK or DEFAULT is drawn red
            // and bold to pick out the failing parameters.
            statusCol.setCellRenderer(new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    SysCfgStatus status = (SysCfgStatus) value;
                    String statusStr = status.toString();
                    Component component = super.getTableCellRendererComponent(table, statusStr, isSelected, hasFocus, row, column);
                    switch (status) {
                        case OK:
                        case DEFAULT:
                            break;
                        default:
                            component.setForeground(Color.RED);
                            component.setFont(new Font(component.getFont().getName(), Font.BOLD, component.getFont().getSize()));
                            break;
                    }
                    return component;
                }
            }
            );
            tcm.addColumn(nameCol);
            tcm.addColumn(statusCol);
            return tcm;
        }
    }
    
    /**
     * Writes the controls' current values for the whole family, but only after the user confirms.
     */
    private class CommitAction extends SysCfgAction {
        
        public CommitAction() {
            super("Commit");
            this.putValue(Action.SHORT_DESCRIPTION,"Commit driver parameter settings");
            if (multipath != null) {
                addControl(multipath);
            }
            if (maxXferSize != null) {
                addControl(maxXferSize);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String[] options = new String[]{"Yes", "No"};
            String msg = "<html>Applying driver parameters will affect ALL<br>installed host adapters of that family.  Are you <br>certain you wish to continue?</html>";
            // No (options[1]) is the preselected button; closing the dialog returns -1, which also
            // cancels.
            int choice = JOptionPane.showOptionDialog(null, msg, "WARNING", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
            // Index 0 is "Yes", the order given in options.
            if (choice != 0) {
                return;
            }
            SystemConfiguration syscfg = new SystemConfiguration(0);
            SysCfgSection section = new SysCfgSection(family.getFamilyName());
            syscfg.addSection(section);
            // allow controls to initialize settings
            for (ParameterControl pc : controls) {
                // Disabled controls add nothing, so the section holds only the parameters the
                // service reported on when the controls were loaded.
                pc.buildCommit(section);
            }
            // When every control is disabled there is nothing to send, and the service is not
            // called.
            if (section.isEmpty()) {
                DriverParameterPanel.STATUS.info("There are no driver parameters to commit.");
                return;
            }
            try {
                // commit
                syscfg = service.setSystemConfiguration(syscfg, true);
                section = syscfg.getSection(family.getFamilyName());
                if (section != null) {
                    // Both the section status and every parameter's status must be good. A section
                    // that is OK but has one failed setting still counts as a failure and shows
                    // the table.
                    if ((section.getStatus() == SysCfgStatus.OK) && checkStatus(section)) {
                        DriverParameterPanel.STATUS.info("Driver parameters committed.  A system reboot is required for the changes to take effect.");
                        return;
                    }
                    DriverParameterPanel.STATUS.severe("The driver parameters could not be committed.");
                    displayStatus(section);
                } else {
                    // The reply holds no section under the family name.
                    DriverParameterPanel.STATUS.severe("An internal error occurred committing the driver parameters.");
                }
            } catch (ServiceException ex) {
                // Any exception text is appended in parentheses, and the exception itself is
                // attached to the log record.
                String str = "An error occurred communicating with the service.  The driver parameters could not be committed.";
                String detail = ex.getMessage();
                if (detail != null) {
                    str += "  (" + detail + ")";
                }
                DriverParameterPanel.STATUS.log(Level.SEVERE, str, ex);
            }
        }
    }

    /**
     * Reads the currently applied values from the service and pushes them into the shared models.
     */
    private class ReloadAction extends SysCfgAction {
        
        public ReloadAction() {
            super("Refresh");
            this.putValue(Action.SHORT_DESCRIPTION,"Refresh driver parameter settings to currently applied values");
            if (multipath != null) {
                addControl(multipath);
            }
            if (maxXferSize != null) {
                addControl(maxXferSize);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SystemConfiguration syscfg = new SystemConfiguration(0);
            SysCfgSection section = new SysCfgSection(family.getFamilyName());
            syscfg.addSection(section);
            // allow controls to initialize settings
            for (ParameterControl pc : controls) {
                // Each control adds its key with a null value, so the query asks the service for
                // only those settings.
                pc.buildQuery(section);
            }
            try {
                // query
                syscfg = service.getSystemConfiguration(syscfg);
                section = syscfg.getSection(family.getFamilyName());
                // allow controls to update
                for (ParameterControl pc : controls) {
                    // These are the shared models, so every panel showing this family reflects the
                    // refresh.
                    pc.update(section);
                }
                if (checkStatus(section)) {
                    DriverParameterPanel.STATUS.info("Driver parameters refreshed.");
                } else {
                    DriverParameterPanel.STATUS.severe("An error occurred reading the driver parameters.");
                    displayStatus(section);
                }
            } catch (ServiceException ex) {
                String str = "An error occurred communicating with the service.  The driver parameters could not be read.";
                String detail = ex.getMessage();
                if (detail != null) {
                    str += "  (" + detail + ")";
                }
                DriverParameterPanel.STATUS.log(Level.SEVERE, str, ex);
            }
        }
    }

    /**
     * Loads default values into the controls without writing anything to the service; a later
     * Commit is what applies them.
     */
    private class DefaultAction extends SysCfgAction {
        
        public DefaultAction() {
            super("Defaults");
            this.putValue(Action.SHORT_DESCRIPTION,"Reset driver parameter settings to default values");
            if (multipath != null) {
                addControl(multipath);
            }
            if (maxXferSize != null) {
                addControl(maxXferSize);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // The default configuration is fetched whole, and the family's section is then
                // picked from it by name.
                SystemConfiguration syscfg = service.getDefaultSystemConfiguration();
                SysCfgSection section = syscfg.getSection(family.getFamilyName());
                // Returns before touching the controls, so the values on screen stay as they were.
                if ((section == null) || (section.getStatus() == SysCfgStatus.UNKNOWN)) {
                    DriverParameterPanel.STATUS.warning("Default driver parameters are unavailable for this adapter.");
                    return;
                }
                // allow controls to update
                for (ParameterControl pc : controls) {
                    pc.update(section);
                }
                if (checkStatus(section)) {
                    DriverParameterPanel.STATUS.info("Driver parameter defaults read.  Changes will not be applied until the settings are committed and the system is rebooted.");
                } else {
                    DriverParameterPanel.STATUS.severe("An error occurred reading the default driver parameters.");
                    displayStatus(section);
                }
            } catch (ServiceException ex) {
                String str = "An error occurred communicating with the service.  The default driver parameters could not be read.";
                String detail = ex.getMessage();
                if (detail != null) {
                    str += "  (" + detail + ")";
                }
                DriverParameterPanel.STATUS.log(Level.SEVERE, str, ex);
            }
        }
    }

    /**
     * Places a control's first two components side by side in one row, with the label in column 0
     * and the editor in column 1; the RELATIVE row puts each pair below the earlier ones.
     * getComponents must return at least two components, and any extras are ignored.
     */
    private void addControl(JPanel panel, ParameterControl control) {
        GridBagConstraints gbc = new GridBagConstraints(0,GridBagConstraints.RELATIVE,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0);
        JComponent[] comps = control.getComponents();
        panel.add(comps[0], gbc);
        gbc.gridx++;
        panel.add(comps[1], gbc);
    }
    
    /**
     * Supported families are listed by name, and devices that are not adapters of the expected
     * class are never supported. FASTFRAME qualifies only for a FastFrame device whose isCna is
     * true on macOS; every other FASTFRAME case falls through to false.
     */
    private boolean isSupportedAdapter(Device device) {
        if(device instanceof AttoHBA){
            AttoHBAFamily adapterFamily = ((AttoHBA)device).getAdapterFamily();
            switch(adapterFamily){
                case CELERITY_FC:
                case CELERITY_FC8:
                case CELERITY_FC16:
                case ESASHBA:
                case ESASHBA2:
                case ESASHBA3:
                case ESASHBA4:
                case ESASRAID:
                case ESASRAID2:
                case THUNDERLINK_HBA:
                case THUNDERSTREAM:
                case THUNDERLINK_FC:
                case THUNDERLINK_FC16:
                case THUNDERLINK_HBA2:
                    return true;
                case FASTFRAME:
                    if(device instanceof FastFrame){
                        FastFrame fastframe = (FastFrame) device;
                        if(fastframe.isCna()){
                           return device.getOperatingSystem().isMacOSX();
                        }
                    }
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Decides whether the multipath control is offered; the constructor uses it only together with
     * the macOS check.
     */
    private boolean isFibreChannel(AttoHBAFamily family){
        switch(family){
            case CELERITY_FC:
            case CELERITY_FC8:
            case CELERITY_FC16:
            case THUNDERLINK_FC:
            case THUNDERLINK_FC16:
                return true;
             default:
                return false;                
        }
    }
    

    /**
     * Toggle for the NativeMultipath setting, which commits the text Enabled or Disabled. The
     * button model is shared per section name: the first control built for a family creates and
     * loads it, and later controls reuse it. The model's enabled flag also serves as the supported
     * flag.
     */
    private static final class MultipathControl implements ParameterControl {

        private static final String XML_KEY = "NativeMultipath";
        private static final String VALUE_ENABLED = "Enabled";
        private static final String VALUE_DISABLED = "Disabled";
        private static final Map<String, ButtonModel> MODELS = new HashMap<>();
        private final ButtonModel model;

        MultipathControl(SysCfgSection section) {
            // This button only supplies a fresh model and is never shown.
            JToggleButton multipath = new NvRamPanel.JToggleButton(VALUE_ENABLED, VALUE_DISABLED);             
            ButtonModel model = MODELS.get(section.getName());
            if (model == null) {
                model = multipath.getModel();
                MODELS.put(section.getName(), model);
                this.model = model;
                update(section);
            } else {
                this.model = model;
            }
        }

        @Override
        public JComponent[] getComponents() {
            JToggleButton button = new NvRamPanel.JToggleButton(VALUE_ENABLED, VALUE_DISABLED);
            // Each call makes a new button backed by the shared model, so selection and enabled
            // state agree across panels.
            button.setModel(model);
            JLabel label = new JLabel("Native Multipath:");
            label.setEnabled(model.isEnabled());
            button.setEnabled(model.isEnabled());
            // The label follows the button's enabled property, so the two grey out together.
            button.addPropertyChangeListener("enabled", new PropertyChangeListener(){
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    label.setEnabled((Boolean)e.getNewValue());
                }                
            });
            return new JComponent[]{label, button};
        }

        @Override
        public void buildQuery(SysCfgSection section) {
            section.addSetting(new SysCfgSetting(XML_KEY, null));
        }

        @Override
        public void buildCommit(SysCfgSection section) {
            // A disabled model adds no setting, which leaves the parameter out of the commit.
            if (model.isEnabled()) {
                String value = model.isSelected() ? VALUE_ENABLED : VALUE_DISABLED;
                section.addSetting(new SysCfgSetting(XML_KEY, value));
            }
        }

        @Override
        public SysCfgStatus getStatus(SysCfgSection section) {
            SysCfgSetting setting = section.getSetting(XML_KEY);
            if (setting != null) {
                return setting.getStatus();
            }
            return SysCfgStatus.UNKNOWN;
        }

        @Override
        public SysCfgStatus update(SysCfgSection section) {
            SysCfgSetting setting = section.getSetting(XML_KEY);
            if ((setting != null) && (setting.getStatus() != SysCfgStatus.UNKNOWN)) {
                // Any value other than the exact text Disabled, including null, reads as selected.
                model.setSelected(!VALUE_DISABLED.equals(setting.getValue()));
                // The setting's status is returned when the section is OK; otherwise the section's
                // own status is returned. So a section-level failure takes precedence over a
                // setting that reports OK.
                if (section.getStatus() == SysCfgStatus.OK) {
                    return setting.getStatus();
                }
                return section.getStatus();
            } else {
                // A missing or UNKNOWN setting disables the toggle and leaves it selected. Nothing
                // in update re-enables the model, so it then stays disabled for every later panel
                // of this family.
                model.setEnabled(false);
                model.setSelected(true);
                return SysCfgStatus.UNKNOWN;
            }
        }

        @Override
        public boolean isSupported() {
            return model.isEnabled();
        }

        @Override
        public String getDescription() {
            return "Native Multipath";
        }
    }

    /**
     * Combo box that picks the MaxXferSize setting from fixed byte sizes, with 0 standing for the
     * driver default. Like the multipath control, it shares one model per section name. The model
     * carries its own enabled flag and notifies every combo box built on it.
     */
    private static final class MaxXferSizeControl implements ParameterControl {
 
        private static final String XML_KEY = "MaxXferSize";
        /**
         * Carries the new enabled flag; the one-argument constructor means enabled.
         */
        private class EnabledStateEvent extends EventObject {
            private final boolean enabledState;
            
            public EnabledStateEvent(Object source) {
                this(source, true);
            }
            
            public EnabledStateEvent(Object source, boolean state) {
                super(source);
                this.enabledState = state;
            }
            
            public boolean isEnabled() {
                return enabledState;
            }
        }

        /**
         * Combo model extended with an enabled flag. setEnabled notifies listeners only when the
         * flag actually changes, so setting false when it is already false fires nothing.
         */
        private class EnabledStateComboBoxModel<T> extends DefaultComboBoxModel {
            private final EventListenerList listeners = new EventListenerList();
            private boolean enabledState = true;
            
            public EnabledStateComboBoxModel(T[] values) {
                super(values);
            }
            
            /**
             * A null listener is rejected rather than stored.
             */
            public synchronized void addEnabledStateListener(EnabledStateListener esl) {
                if (esl == null) {
                    throw new IllegalArgumentException("The EnabledStateListener argument cannot be null");
                }
                listeners.add(EnabledStateListener.class, esl);
            }

            public synchronized void removeEnabledStateListener(EnabledStateListener esl) {
                if (esl == null) {
                    throw new IllegalArgumentException("The EnabledStateListener argument cannot be null");
                }
                listeners.remove(EnabledStateListener.class, esl);
            }
            
            private synchronized void fireEnabledStateChanged(EnabledStateEvent ese) {
                for (EnabledStateListener esl : listeners.getListeners(EnabledStateListener.class)) {
                    esl.enabledStateChanged(ese);
                }
            }
            
            public boolean isEnabled() {
                return enabledState;
            }
            
            public void setEnabled(boolean enabled) {
                if (enabledState != enabled) {
                    enabledState = enabled;
                    fireEnabledStateChanged(new EnabledStateEvent(this, enabledState));
                }
            }
        }
        
        private interface EnabledStateListener extends EventListener {
            public void enabledStateChanged(EnabledStateEvent ese);
        }
        
        /**
         * A combo box that enables or disables itself whenever its model's flag changes.
         */
        private class EnabledStateComboBox extends JComboBox implements EnabledStateListener {
            
            public EnabledStateComboBox(ComboBoxModel model) {
                super(model);
            }

            @Override
            public void enabledStateChanged(EnabledStateEvent ese) {
                this.setEnabled(ese.isEnabled());
            }
        }
        
        private static final Map<String, EnabledStateComboBoxModel<Integer>> MODELS = new HashMap<>();
        /**
         * Sizes are in bytes, each a multiple of 1024; for example, 131072 is 128 x 1024. Index 0
         * holds 0, the default entry.
         */
        private static final Integer[] SUPPORTED_XFER_SIZES = new Integer[]{
            0,       // Default
            65536,   //    64K
            131072,  //   128K
            262144,  //   256K
            524288,  //   512K
            1048576, //     1M
            2097152, //     2M
            3145728, //     3M
            4194304, //     4M
            5242880, //     5M
            6291456, //     6M
            7340032, //     7M
            8388608  //     8M
        };
        private static final int DEFAULT_VALUE_INDEX = 0;
        /**
         * Resolves to 0; buildCommit and the renderer compare against it to recognise the default
         * choice.
         */
        private static final int DEFAULT_VALUE = SUPPORTED_XFER_SIZES[DEFAULT_VALUE_INDEX];
        private final EnabledStateComboBoxModel<Integer> model;

        /**
         * A new model starts from the size list and is loaded once here; an existing model is
         * reused as it is.
         */
        public MaxXferSizeControl(SysCfgSection section) {
            EnabledStateComboBoxModel<Integer> cbm = MODELS.get(section.getName());
            if (cbm != null) {
                model = cbm;
            } else {
                cbm = new EnabledStateComboBoxModel<>(SUPPORTED_XFER_SIZES);
                MODELS.put(section.getName(), cbm);
                model = cbm;
                update(section);
            }
        }

        @Override
        public JComponent[] getComponents() {
            JLabel label = new JLabel(getDescription() + ":");
            JComboBox comboBox = new EnabledStateComboBox(this.model) {
                @Override
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    // Pads the preferred width by 20 pixels and keeps the height.
                    return new Dimension((int) d.getWidth() + 20, (int) d.getHeight());
                }
            };
            ListCellRenderer defaultRenderer = comboBox.getRenderer();
            // Wraps the original renderer: 0 shows as Default, and every other size shows as text
            // from CapacityFormat. The chosen string is then handed to the original renderer, so
            // its look is kept.
            comboBox.setRenderer(new ListCellRenderer(){
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Integer listVal = (Integer)value;
                    String listValStr = CapacityFormat.getInstance().format(value);
                    if(listVal == DEFAULT_VALUE){
                        value = "Default";
                    } else {
                        value = listValStr;
                    }
                    return defaultRenderer.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
                }                
            });
            comboBox.setEditable(false);
            comboBox.setToolTipText("Sets the maximum I/O transfer size for an adapter family");
            // Each combo box built here registers with the shared model, so a later disable
            // reaches all of them.
            model.addEnabledStateListener((EnabledStateComboBox)comboBox);
            // The initial enabled state is copied from the model, because no event fires for a
            // state that is already set.
            label.setEnabled(model.isEnabled());
            comboBox.setEnabled(model.isEnabled());
            return new JComponent[]{label, comboBox};
        }

        @Override
        public void buildQuery(SysCfgSection section) {
            section.addSetting(new SysCfgSetting(XML_KEY, null));
        }

        @Override
        public void buildCommit(SysCfgSection section) {
            if (model.isEnabled()) {
                Integer selected = (Integer)model.getSelectedItem();
                // The default choice is sent with a null value and DEFAULT status. Any other size
                // goes as its decimal string with OK status; for example, 524288 becomes "524288".
                if (selected == DEFAULT_VALUE) {
                    section.addSetting(new SysCfgSetting(XML_KEY, null, SysCfgStatus.DEFAULT));
                } else {
                    section.addSetting(new SysCfgSetting(XML_KEY, selected.toString(),SysCfgStatus.OK));
                }
            }
        }

        @Override
        public SysCfgStatus getStatus(SysCfgSection section) {
            SysCfgSetting setting = section.getSetting(XML_KEY);
            if (setting != null) {
                return setting.getStatus();
            }
            return SysCfgStatus.UNKNOWN;
        }

        @Override
        public SysCfgStatus update(SysCfgSection section) {
            SysCfgSetting setting = section.getSetting(XML_KEY);
            if ((setting != null) && (setting.getStatus() != SysCfgStatus.UNKNOWN)) {
                switch (setting.getStatus()) {
                    case OK:
                        // Integer.decode accepts decimal, 0x hex or leading-zero octal, so
                        // "0x100000" becomes 1048576, which is found at index 5 and selected. A
                        // size not in the list, such as 1500000, is first appended to the shared
                        // model. A value that is not a number throws NumberFormatException.
                        Integer intVal = Integer.decode(setting.getValue());
                        int idx = model.getIndexOf(intVal);
                        if (idx == -1) {
                            model.addElement(intVal);
                        }
                        model.setSelectedItem(intVal);
                        break;
                    case DEFAULT:
                        model.setSelectedItem(SUPPORTED_XFER_SIZES[DEFAULT_VALUE_INDEX]);
                        break;
                    // Any other status leaves the selection unchanged but is still returned.
                    default:
                        break;
                }
                return setting.getStatus();
            } else {
                // A missing or UNKNOWN setting resets the choice to the default and disables the
                // model, which notifies every combo box on it; update never re-enables it.
                model.setSelectedItem(SUPPORTED_XFER_SIZES[DEFAULT_VALUE_INDEX]);
                model.setEnabled(false);
                return SysCfgStatus.UNKNOWN;
            }
        }

        @Override
        public boolean isSupported() {
            return model.isEnabled();
        }

        @Override
        public String getDescription() {
            return "Maximum I/O Transfer Size";
        }
    }

    /**
     * Contract between the panel and its actions: buildQuery asks for a key, buildCommit writes
     * the current value, update loads a returned section into the shared model, getStatus reads
     * one setting's status, and getComponents returns the label followed by the editor.
     */
    private interface ParameterControl {

        public JComponent[] getComponents();

        public void buildQuery(SysCfgSection section);

        public void buildCommit(SysCfgSection section);

        public SysCfgStatus getStatus(SysCfgSection section);

        public SysCfgStatus update(SysCfgSection section);

        public boolean isSupported();

        public String getDescription();
    }

}
