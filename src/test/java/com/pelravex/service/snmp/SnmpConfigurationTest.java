/*
 * Checks that an SnmpConfiguration keeps its agent, community and trap settings through toXml and
 * fromXml, and that fromXml rejects broken or foreign documents with UnmarshalException.
 */
package com.pelravex.service.snmp;

import static org.junit.Assert.*;

import com.pelravex.service.UnmarshalException;

import java.net.InetSocketAddress;

import org.junit.Test;

public class SnmpConfigurationTest {

    @Test
    public void xmlRoundTripKeepsAgentAndTrapSettings() throws Exception {
        // Generation 7 set here is not carried through: fromXml takes the generation from its
        // second argument, so the copy reports 8.
        SnmpConfiguration cfg = new SnmpConfiguration(AgentMode.STANDALONE, 7);
        cfg.setListenPort(1161);
        cfg.setSendAuthenticationTrap(true);
        cfg.setTrapsEnabled(true);
        cfg.getCommunities().add(new Community("public"));
        cfg.getCommunities().add(new Community("ops"));
        // An unresolved destination must come back with its host name as written, and a literal
        // address as its dotted form.
        cfg.getTrapDestinations().add(new TrapDestination(InetSocketAddress.createUnresolved("traps.example", 1162), "ops"));
        cfg.getTrapDestinations().add(new TrapDestination(new InetSocketAddress("127.0.0.1", 162), "public"));

        SnmpConfiguration back = SnmpConfiguration.fromXml(cfg.toXml(), 8);
        assertEquals(AgentMode.STANDALONE, back.getAgentMode());
        assertEquals(8, back.getGeneration());
        assertEquals(1161, back.getListenPort());
        assertTrue(back.getSendAuthenticationTrap());
        assertTrue(back.getTrapsEnabled());
        // Community names come back in the order they were added.
        assertEquals("[public, ops]", back.getCommunities().toString());
        TrapDestination td = back.getTrapDestinations().get(0);
        assertEquals("traps.example", td.getAddress().getHostString());
        assertEquals(1162, td.getAddress().getPort());
        assertEquals("ops", td.getCommunity());
        assertEquals("127.0.0.1", back.getTrapDestinations().get(1).getAddress().getHostString());
    }

    @Test
    public void refusesOtherDocuments() {
        // The inputs are truncated XML, a different root element, an agent with mode ON, and a
        // SUBAGENT agent with no Traps element.
        String[] bad = { "<SnmpConfig><Agent", "<Hosts/>",
                         "<SnmpConfig><Agent mode=\"ON\" port=\"161\"/><Traps/></SnmpConfig>",
                         "<SnmpConfig><Agent mode=\"SUBAGENT\" port=\"161\"/></SnmpConfig>" };
        for (String xml : bad) {
            try {
                SnmpConfiguration.fromXml(xml, 0);
                // fail is reached only if parsing succeeded, and its AssertionError is not caught
                // by the UnmarshalException handler.
                fail(xml);
            } catch (UnmarshalException expected) {
            }
        }
    }
}
