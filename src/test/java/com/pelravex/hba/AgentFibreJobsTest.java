/*
 * Tests two CelerityFC drivers on the agent's Windows host, both taken from one fixture at class
 * start and shared by all tests. first carries the NVRAM edit and the port create/delete round
 * trip, which ends with no virtual ports. second carries the name checks and the refusal test,
 * which fills it to getMaxPorts and leaves those ports in place. Each NpivManager is probed before
 * use, and a second manager from getNpivManager shows that creates and deletes reach the adapter
 * rather than one manager's list.
 */
package com.pelravex.hba;

import static org.junit.Assert.*;

import com.pelravex.hba.npiv.NpivException;
import com.pelravex.hba.npiv.NpivManager;
import com.pelravex.hba.npiv.NpivNamePair;
import com.pelravex.hba.npiv.NpivVirtualPort;
import com.pelravex.hba.nvram.FibreNvRam;
import com.pelravex.system.Host;
import com.pelravex.system.remote.AgentFixture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Fibre Channel jobs of the GUI against the stand-in's Windows host: names, NVRAM and NPIV ports. */
public class AgentFibreJobsTest
{
    private static AgentFixture fixture;
    private static Host host;
    private static CelerityFC first, second;

    @BeforeClass
    public static void start() throws Exception
    {
        fixture = new AgentFixture();
        host = fixture.connect();
        first = fixture.driver(CelerityFC.class);
        second = fixture.driver(CelerityFC.class);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        host.disconnect();
        fixture.stop();
    }

    @Test
    public void channelInfoShowsTheWorldWideNames() throws Exception
    {
        AddressList names = ((AttoHBA) second.getControlledDevice()).getDomainAddresses();
        assertEquals("21:00:00:00:0a:00:02:01", names.getAddress(AddressType.PORT_NAME).toString());
        assertEquals("20:00:00:00:0a:00:02:01", names.getAddress(AddressType.NODE_NAME).toString());
    }

    @Test
    public void fibreNvramIsEditedAndCommitted() throws Exception
    {
        FibreNvRam nvram = (FibreNvRam) first.getNvRam();
        assertEquals(FibreNvRam.DataRate.AUTO, nvram.getDataRate());
        nvram.setDataRate(FibreNvRam.DataRate._8_GIG);
        nvram.setExecutionThrottle(64);
        nvram.write();
        // The values are read back in a fresh model, not the edited one, so they show that write
        // reached the adapter; AUTO was the starting rate.
        FibreNvRam back = (FibreNvRam) first.createNvRam();
        assertEquals(FibreNvRam.DataRate._8_GIG, back.getDataRate());
        assertEquals(64, back.getExecutionThrottle().intValue());
        assertFalse(back.usingDefaultData());
    }

    @Test
    public void npivPortsAreListedCreatedAndDeleted() throws Exception
    {
        NpivManager npiv = first.getNpivManager();
        npiv.probe();
        assertTrue(npiv.getProblems().isEmpty());
        assertEquals(0, npiv.getVirtualPorts().size());
        NpivNamePair names = npiv.generatePortNames();
        NpivVirtualPort port = npiv.createVirtualPort(names);
        assertTrue(port.getAttributes().isLinkUp());

        // A second manager, probed on its own, finds the port the first one created with equal
        // attributes, and its delete is what npiv sees after probing again.
        NpivManager tab = first.getNpivManager();
        tab.probe();
        assertEquals(names.getPortName(), tab.getVirtualPorts().get(0).getPortName());
        assertEquals(port.getAttributes(), tab.getVirtualPorts().get(0).getAttributes());
        tab.deleteVirtualPort(tab.getVirtualPorts().get(0));
        npiv.probe();
        assertEquals(0, npiv.getVirtualPorts().size());
    }

    @Test
    public void npivRefusesBadOrUsedNamesAndPortsBeyondTheLimit() throws Exception
    {
        NpivManager npiv = second.getNpivManager();
        npiv.probe();
        NpivNamePair free = npiv.generatePortNames();
        // Each refusal is an NpivException whose code tells the case apart: 7 for a port name the
        // adapter won't accept, 6 for one already in use, and 5 once getMaxPorts ports exist.
        assertRefused(7, npiv, new NpivNamePair(free.getNodeName(), new WWNImpl("30:00:00:00:0a:00:02:01")));
        assertRefused(6, npiv, new NpivNamePair(free.getNodeName(), npiv.getVirtualPorts().getPortName()));
        // Every create here uses newly generated names, so the only limit reached is the port
        // count; the next create fails with 5, and a probe still shows exactly getMaxPorts ports,
        // so the refused call left nothing behind.
        for (int i = 0; i < npiv.getMaxPorts(); i++)
            npiv.createVirtualPort(npiv.generatePortNames());
        assertRefused(5, npiv, npiv.generatePortNames());
        npiv.probe();
        assertEquals(npiv.getMaxPorts(), npiv.getVirtualPorts().size());
    }

    /**
     * fail sits inside the try but throws an AssertionError, not an NpivException, so it passes
     * the catch and ends the test.
     */
    private static void assertRefused(int code, NpivManager npiv, NpivNamePair names) throws Exception
    {
        try
        {
            npiv.createVirtualPort(names);
            fail();
        }
        catch (NpivException e)
        {
            assertEquals(code, e.getCode());
        }
    }
}
