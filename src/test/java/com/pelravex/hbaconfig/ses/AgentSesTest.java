/*
 * Starts an in-process agent once for the class, connects a Host to it and takes the first
 * enclosure device it reports. The GUI test builds a SesPanel on that device and checks the
 * summary labels and element tables. It then pulls and reinserts a slot through the agent's
 * control channel, refreshes with the panel's button, and sorts the slot table from its header.
 * The pass-through test sends raw SCSI command blocks and checks the status, the returned data and
 * the sense codes. Both tests share one connection, and the GUI test reinserts the slot it pulls.
 */
package com.pelravex.hbaconfig.ses;

import static org.junit.Assert.*;

import com.pelravex.system.Host;
import com.pelravex.system.device.scsi.ScsiCommandResult;
import com.pelravex.system.device.scsi.ScsiEnclosureServicesDevice;
import com.pelravex.system.remote.AgentFixture;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.ByteBuffer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The SES tab of the stand-in's enclosure, and the SCSI commands it answers. */
public class AgentSesTest
{
    private static AgentFixture fixture;
    private static Host host;
    private static ScsiEnclosureServicesDevice enclosure;

    @BeforeClass
    public static void start() throws Exception
    {
        fixture = new AgentFixture();
        host = fixture.connect();
        // device() drops queued devices of other types and returns null after 20 seconds with
        // nothing queued, so a missing enclosure surfaces as a NullPointerException in the tests.
        enclosure = fixture.device(ScsiEnclosureServicesDevice.class);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The host is disconnected while the agent still runs, and only then is the agent stopped
        // and its folder removed.
        host.disconnect();
        fixture.stop();
    }

    @Test
    public void sesTabShowsTheEnclosureAndFollowsItsSlots() throws Exception
    {
        // The property is set only around the constructor and cleared at once, so it affects this
        // panel's construction and no later code in the JVM.
        System.setProperty("com.pelravex.hbaconfig.ses.showall", "true");
        SesPanel panel = new SesPanel(enclosure);
        System.clearProperty("com.pelravex.hbaconfig.ses.showall");
        // The panel is never put on screen, so its first-shown hook is called directly before any
        // of its contents are read.
        panel.panelFirstShown();
        // Children 1, 3 and 5 of the summary panel are the labels checked; all three must read OK.
        JPanel summary = (JPanel) panel.getComponent(0);
        for (int i = 1; i < 6; i += 2)
            assertEquals("OK", ((JLabel) summary.getComponent(i)).getText());
        // The panel's children are found by position: 0 is the summary, 2 the tabbed pane, 3 the
        // refresh button, so reordering them breaks these casts.
        JTabbedPane tabs = (JTabbedPane) panel.getComponent(2);
        assertEquals(2, table(tabs, 0).getRowCount());
        assertEquals(2, table(tabs, 1).getRowCount());
        SesTableModel<?> temps = (SesTableModel<?>) table(tabs, 2).getModel();
        // The first temperature reads 30 here and 29 after the refresh, which shows that the
        // button reloads sensor values as well as slot states.
        assertEquals("30", ((TempStatus) temps.getElements().get(0)).getValue().toString());
        SesTableModel<?> slots = (SesTableModel<?>) table(tabs, 3).getModel();
        assertEquals(8, slots.getRowCount());
        assertEquals(ElementCondition.OK, slots.getValueAt(3, SesTableModel.StandardColumn.STATUS));

        // The pull changes only the agent's state; the model still shows slot 3 as OK until the
        // button click reads the enclosure again.
        fixture.agent.control("pull 3");
        ((JButton) panel.getComponent(3)).doClick();
        assertEquals(ElementCondition.NOT_INSTALLED, slots.getValueAt(3, SesTableModel.StandardColumn.STATUS));
        assertEquals("29", ((TempStatus) temps.getElements().get(0)).getValue().toString());
        assertEquals(8, table(tabs, 4).getRowCount());
        // Slot 3 is reinserted and refreshed so the sort check and the other test see all slots
        // installed.
        fixture.agent.control("insert 3");
        ((JButton) panel.getComponent(3)).doClick();

        // Two clicks on the Slot header sort the slots in descending order, and each row shows its own slot
        JTable slotTable = table(tabs, 3);
        // The header rectangle and the table's getValueAt both work in view columns, so the model
        // index of the Slot column is converted first.
        int col = slotTable.convertColumnIndexToView(DeviceTableColumn.SLOT.getIndex());
        Rectangle header = slotTable.getTableHeader().getHeaderRect(col);
        // The header's listeners are called directly with a click one pixel inside the Slot header
        // cell, because no event is dispatched while the panel is off screen.
        for (int i = 0; i < 2; i++)
            for (MouseListener l : slotTable.getTableHeader().getMouseListeners())
                l.mouseClicked(new MouseEvent(slotTable.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0,
                        header.x + 1, header.y + 1, 1, false, MouseEvent.BUTTON1));
        // getValueAt on the table goes through its sorter, so with 8 slots sorted descending, view
        // row 0 holds the highest slot, 7.
        assertEquals(7, ((Number) slotTable.getValueAt(0, col)).intValue());
        // The rendered label must show the same 7, which checks that the renderer reads the sorted
        // row and not the model row at the same index.
        assertEquals("7", ((JLabel) slotTable.prepareRenderer(slotTable.getCellRenderer(0, col), 0, col)).getText());
    }

    @Test
    public void passThroughAnswersInquiryAndRefusesWhatAnEnclosureCannotDo() throws Exception
    {
        ByteBuffer data = ByteBuffer.allocate(36);
        // INQUIRY: opcode 0x12 with an allocation length of 36 in byte 4, which matches the
        // 36-byte buffer. The third argument is FALSE for data-in commands and null when no buffer
        // is given.
        ScsiCommandResult r = enclosure.sendCommand(ByteBuffer.wrap(new byte[] {0x12, 0, 0, 0, 36, 0}), data, Boolean.FALSE, 5000);
        assertEquals(ScsiCommandResult.STATUS_GOOD, r.getStatus());
        // By SPC, the low bits of byte 0 give the peripheral device type, and 0x0D is an enclosure
        // services device. Bytes 8 to 15 hold the vendor identification, of which the first seven
        // are compared.
        assertEquals(0x0D, data.get(0));
        assertEquals("STANDIN", new String(data.array(), 8, 7, "US-ASCII"));
        // A six-byte all-zero CDB (TEST UNIT READY) with no data buffer must still return GOOD.
        assertEquals(ScsiCommandResult.STATUS_GOOD, enclosure.sendCommand(ByteBuffer.wrap(new byte[6]), null, null, 5000).getStatus());

        r = enclosure.sendCommand(ByteBuffer.wrap(new byte[] {0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0}), ByteBuffer.allocate(8), Boolean.FALSE, 5000);
        // READ CAPACITY (0x25) is refused with CHECK CONDITION, sense key 5 (ILLEGAL REQUEST) and
        // ASC 0x20 (invalid command operation code).
        assertEquals(ScsiCommandResult.STATUS_CHECK_CONDITION, r.getStatus());
        assertEquals(5, r.getSenseData().getSenseKey());
        assertEquals(0x20, r.getSenseData().getASC());
        r = enclosure.sendCommand(ByteBuffer.wrap(new byte[] {0x1C, 1, 7, 0, 64, 0}), ByteBuffer.allocate(64), Boolean.FALSE, 5000);
        // Here the opcode is accepted but a field of the CDB is refused, so the ASC is 0x24
        // (invalid field in CDB) and not 0x20.
        assertEquals(0x24, r.getSenseData().getASC());
    }

    private static JTable table(JTabbedPane tabs, int index)
    {
        // Each tab is a JPanel whose first child is a scroll pane around the table; any other
        // layout fails with a ClassCastException.
        return (JTable) ((JScrollPane) ((JPanel) tabs.getComponentAt(index)).getComponent(0)).getViewport().getView();
    }
}
