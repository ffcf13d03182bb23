/*
 * Shows a non-modal dialog with a table of media scan results for the given block devices, and
 * repaints the rows while the dialog stays open. The constructor builds the dialog, fills the
 * table model from the device set, registers a device listener with the manager's device manager
 * and makes the dialog visible, so creating the panel is enough to display it. When that listener
 * hears of a device property change, it repaints every row. The listener is removed in
 * windowClosed, which runs after either the Close button's dispose or the window's own close
 * control. Table selection changes are passed to the shared selection manager.
 */
package com.pelravex.hbaconfig.raid;

import com.pelravex.vda.BlockDevice;
import com.pelravex.vda.RaidManager;
import com.pelravex.vda.event.BlockDeviceEvent;
import com.pelravex.vda.event.BlockDeviceListener;
import com.pelravex.vda.event.BlockDevicePropertyEvent;
import com.pelravex.vda.event.BlockDeviceStatusChangeEvent;
import com.pelravex.vda.event.BlockDeviceUsageChangeEvent;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MediaScanResultsPanel extends JPanel {
    
    private final JTable resultsTable;
    private final ListTableModel<BlockDevice> tableModel;
    private final JScrollPane scroller;
    private final JDialog dialog;
    private final JButton closeButton;
    private final Set<BlockDevice> devices;
    private final RaidManager theManager;
    private final BlockDeviceListener deviceListener;
    private final SelectionManager selectionManager;
    
    public MediaScanResultsPanel( Set<BlockDevice> devices, RaidManager manager, SelectionManager selectionManager ) {
        super( new GridBagLayout() );
        this.devices = devices;
        this.theManager = manager;
        this.selectionManager = selectionManager;
        
        // The dialog is owned by the shared root frame and is not modal, so the constructor
        // returns while the dialog is still showing.
        dialog = new JDialog( JOptionPane.getRootFrame(), false );
        dialog.setTitle( "Media Scan Error Report" );
        dialog.setResizable( false );
        // Disposing on close makes windowClosed fire, and that callback is where the device
        // listener is unregistered.
        dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        
        tableModel = new MediaScanTableModel();
        resultsTable = new JTable( tableModel, ColumnModelFactory.getInstance(manager).newMediaScanModel() );
        resultsTable.getSelectionModel().addListSelectionListener( new SelectionListener() );
        scroller = new JScrollPane( resultsTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        // The preferred viewport is ten rows tall: with a row height of 16 it asks for 160 pixels.
        // The width comes from the table's own preferred width, since horizontal scrolling is
        // turned off.
        scroller.setPreferredSize( new Dimension((int) resultsTable.getPreferredSize().getWidth(), resultsTable.getRowHeight() * 10) );
        closeButton = new JButton( new CloseAction() );
        
        // The scroll pane takes all extra space in both directions, while the button below keeps
        // its natural size.
        add( scroller, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(15, 20, 10, 20), 0, 0) );
        add( closeButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 10, 5), 0, 0) );
        
        // Rows are loaded once from the set; devices added or removed later are not picked up,
        // because those listener callbacks do nothing.
        tableModel.addAll( this.devices );
        
        deviceListener = new StatusListener();
        // This registration is paired with the removal in windowClosed; without that removal the
        // listener would stay attached after the dialog is gone.
        theManager.getDeviceManager().addBlockDeviceListener( deviceListener );
        
        dialog.addWindowListener( new WindowAdapter() {
            
            @Override
            public void windowClosed( WindowEvent we ) {
                MediaScanResultsPanel.this.theManager.getDeviceManager().removeBlockDeviceListener( deviceListener );
            }
            
        });
        
        // The panel must be added before pack so the dialog is sized to the scroll pane and
        // button, and it is made visible only after it has been positioned.
        dialog.getContentPane().add( this );
        dialog.pack();
        dialog.setLocationRelativeTo( JOptionPane.getRootFrame() );
        dialog.setVisible( true );
    }
    
    /**
     * Marks rows from 0 up to the row count as changed, so the table asks the model again and the
     * columns re-read each device's current scan data; no rows are added or removed.
     */
    private void updateTable(){
        tableModel.fireTableRowsUpdated( 0, tableModel.getRowCount() );
    }
    
    
    /**
     * Events still adjusting, as during a mouse drag, are ignored, so the selection manager
     * receives only the settled selection.
     */
    private final class SelectionListener implements ListSelectionListener{
        @Override
        public void valueChanged( ListSelectionEvent e ){
            if( !e.getValueIsAdjusting() ){
                Set<BlockDevice> selectedDevices = (Set<BlockDevice>) SelectionManager.getSelected( resultsTable );
                MediaScanResultsPanel.this.selectionManager.setSelectedDevices( selectedDevices );
            }
        }
    }
    
    /**
     * Only property changes trigger a repaint, since every column reads device attributes; the
     * other device events are ignored.
     */
    private final class StatusListener implements BlockDeviceListener{

        @Override
        public void deviceAdded( BlockDeviceEvent bde ){}
        
        @Override
        public void deviceRemoved( BlockDeviceEvent bde ){}
        
        @Override
        public void deviceUsageChanged( BlockDeviceUsageChangeEvent bduce ){}
        
        @Override
        public void deviceStatusChanged( BlockDeviceStatusChangeEvent bdsce ){}
        
        @Override
        public void devicePropertiesChanged( BlockDevicePropertyEvent bdpe ){
            updateTable();
        }
        
    }
    
    /**
     * Disposing the dialog here also fires windowClosed, so the device listener is released on
     * this path too.
     */
    private final class CloseAction extends AbstractAction{
        
        public CloseAction(){
            super( "Close" );
            putValue( Action.SHORT_DESCRIPTION, "Closes this display" );
        }
        
        @Override
        public void actionPerformed( ActionEvent e ){
            MediaScanResultsPanel.this.dialog.dispose();
        }
        
    }
    
}
