/*
 * Holds an SNMP agent configuration and converts it to and from XML. toXml streams events for the
 * Agent element with its Community children, then the Traps element with its Destination children,
 * indented with tabs. fromXml parses the text into a DOM and rebuilds an object, turning every
 * parser or value error into UnmarshalException. The agent mode is fixed at construction while the
 * other settings are mutable, and the list getters return the live lists that toXml later walks. A
 * round trip is fromXml(cfg.toXml(), cfg.getGeneration()).
 */
package com.pelravex.service.snmp;

import com.pelravex.service.MarshalException;
import com.pelravex.service.UnmarshalException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * SNMP agent settings. toXml and fromXml define the form exchanged with the agent; the generation
 * is not part of the XML but travels beside it.
 */
public class SnmpConfiguration {
    // <SnmpConfig>
    //   <Agent mode="SUBAGENT" port="161" authTrap="false"> <Community name="public"/>... </Agent>
    //   <Traps enabled="true"> <Destination host="h" port="162" community="public"/>... </Traps>
    // </SnmpConfig>
    private static final QName SNMP_TAG = new QName("SnmpConfig");
    /**
     * These names have no namespace, so toString gives the bare local name. That name is used both
     * for writing and for the DOM lookups in fromXml.
     */
    private static final QName AGENT_TAG = new QName("Agent");
    private static final QName COMMUNITY_TAG = new QName("Community");
    private static final QName TRAPS_TAG = new QName("Traps");
    private static final QName DESTINATION_TAG = new QName("Destination");

    private final AgentMode agentMode;
    /**
     * Not written by toXml; fromXml receives it as a separate argument.
     */
    private int generation;
    /**
     * Live list: getCommunities returns it and setCommunities replaces it without copying, so a
     * caller's edits show up in the next toXml.
     */
    private List<Community> communities = new ArrayList<Community>();
    /**
     * Default kept until setListenPort or fromXml sets another value.
     */
    private int listenPort = 161;
    private boolean sendAuthenticationTrap;
    private List<TrapDestination> trapDestinations = new ArrayList<TrapDestination>();
    private boolean trapsEnabled;

    public SnmpConfiguration(AgentMode agentMode, int generation) {
        this.agentMode = agentMode;
        this.generation = generation;
    }

    public AgentMode getAgentMode() {
        return agentMode;
    }

    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public List<Community> getCommunities() {
        return communities;
    }

    public void setCommunities(List<Community> communities) {
        this.communities = communities;
    }

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int port) {
        // Accepts 1 to 65535, so 0 or 70000 throw. fromXml relies on this check to reject a bad
        // port attribute.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Port out of range: " + port);
        }
        this.listenPort = port;
    }

    public boolean getSendAuthenticationTrap() {
        return sendAuthenticationTrap;
    }

    public void setSendAuthenticationTrap(boolean send) {
        this.sendAuthenticationTrap = send;
    }

    public List<TrapDestination> getTrapDestinations() {
        return trapDestinations;
    }

    public void setTrapDestinations(List<TrapDestination> destinations) {
        this.trapDestinations = destinations;
    }

    public boolean getTrapsEnabled() {
        return trapsEnabled;
    }

    public void setTrapsEnabled(boolean enabled) {
        this.trapsEnabled = enabled;
    }

    public String toXml() throws MarshalException {
        // The capacity is only an initial size; the writer grows as needed.
        final StringWriter sw = new StringWriter(512);
        final XMLEventFactory ef = XMLEventFactory.newInstance();

        try {
            final XMLEventWriter w = XMLOutputFactory.newInstance().createXMLEventWriter(sw);
            try {
                w.add(ef.createStartDocument("UTF-8", "1.0"));
                // Ignorable space events only add the newlines and tabs that indent the output.
                // fromXml's tag searches skip them.
                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createStartElement(SNMP_TAG, null, null));

                w.add(ef.createIgnorableSpace("\n\t"));
                w.add(ef.createStartElement(AGENT_TAG, null, null));
                // name() is used rather than toString() so the value parses with AgentMode.valueOf
                // in fromXml. The display label, such as Subagent, would not parse.
                w.add(ef.createAttribute("mode", agentMode.name()));
                w.add(ef.createAttribute("port", Integer.toString(listenPort)));
                w.add(ef.createAttribute("authTrap", Boolean.toString(sendAuthenticationTrap)));
                // An empty list writes an Agent element with no Community children. Attributes
                // must follow their start element before any child event.
                for (Community c : communities) {
                    w.add(ef.createIgnorableSpace("\n\t\t"));
                    w.add(ef.createStartElement(COMMUNITY_TAG, null, null));
                    w.add(ef.createAttribute("name", c.getName()));
                    w.add(ef.createEndElement(COMMUNITY_TAG, null));
                }
                w.add(ef.createIgnorableSpace("\n\t"));
                w.add(ef.createEndElement(AGENT_TAG, null));

                w.add(ef.createIgnorableSpace("\n\t"));
                w.add(ef.createStartElement(TRAPS_TAG, null, null));
                w.add(ef.createAttribute("enabled", Boolean.toString(trapsEnabled)));
                for (TrapDestination td : trapDestinations) {
                    w.add(ef.createIgnorableSpace("\n\t\t"));
                    w.add(ef.createStartElement(DESTINATION_TAG, null, null));
                    // getHostString gives the host name or literal address without a reverse
                    // lookup, so unresolved addresses from fromXml are written back as they were
                    // read.
                    w.add(ef.createAttribute("host", td.getAddress().getHostString()));
                    w.add(ef.createAttribute("port", Integer.toString(td.getAddress().getPort())));
                    w.add(ef.createAttribute("community", td.getCommunity()));
                    w.add(ef.createEndElement(DESTINATION_TAG, null));
                }
                w.add(ef.createIgnorableSpace("\n\t"));
                w.add(ef.createEndElement(TRAPS_TAG, null));

                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createEndElement(SNMP_TAG, null));
                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createEndDocument());
            } finally {
                // Closing in finally releases the writer even when an event fails. An
                // XMLStreamException from writing or closing is wrapped below.
                w.close();
            }
        } catch (XMLStreamException e) {
            throw new MarshalException("The SNMP configuration could not be written", e);
        }

        // Reached only when writing succeeded, at which point the StringWriter holds the whole
        // document.
        return sw.toString();
    }

    /**
     * Reads the form written by toXml; destination addresses are left unresolved.
     */
    public static SnmpConfiguration fromXml(String xml, int generation) throws UnmarshalException {
        try {
            // The default factory is namespace-unaware, so tag names compare as plain strings.
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep DTDs and external entities out of the parsed configuration
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final Element root = factory.newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            // Only the root tag name is checked; everything below it is found by searching.
            if (!SNMP_TAG.toString().equals(root.getTagName())) {
                throw new UnmarshalException("The document is not an SNMP configuration");
            }

            // getElement throws UnmarshalException when no Agent exists; otherwise the first Agent
            // at any depth is used.
            final Element agent = getElement(root, AGENT_TAG);
            // valueOf accepts only a constant name such as SUBAGENT. Any other text throws
            // IllegalArgumentException, which is caught below.
            final SnmpConfiguration cfg =
                    new SnmpConfiguration(AgentMode.valueOf(agent.getAttribute("mode")), generation);
            // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, for a
            // missing or non-numeric port. setListenPort throws for a port outside 1 to 65535.
            // Both end as UnmarshalException.
            cfg.setListenPort(Integer.parseInt(agent.getAttribute("port")));
            // parseBoolean gives true only for "true" in any case. Any other text, or a missing
            // attribute, yields false rather than an error.
            cfg.setSendAuthenticationTrap(Boolean.parseBoolean(agent.getAttribute("authTrap")));
            // getElementsByTagName searches all descendants of Agent in document order, so nested
            // Community elements are picked up as well.
            NodeList list = agent.getElementsByTagName(COMMUNITY_TAG.toString());
            for (int i = 0; i < list.getLength(); i++) {
                // Added directly to the new object's own list, which starts empty.
                cfg.communities.add(new Community(((Element) list.item(i)).getAttribute("name")));
            }

            final Element traps = getElement(root, TRAPS_TAG);
            cfg.setTrapsEnabled(Boolean.parseBoolean(traps.getAttribute("enabled")));
            list = traps.getElementsByTagName(DESTINATION_TAG.toString());
            for (int i = 0; i < list.getLength(); i++) {
                final Element td = (Element) list.item(i);
                // createUnresolved performs no name lookup, so parsing never waits on DNS. It
                // throws IllegalArgumentException for a port outside 0 to 65535 or a null host.
                final InetSocketAddress sa = InetSocketAddress.createUnresolved(
                        td.getAttribute("host"), Integer.parseInt(td.getAttribute("port")));
                cfg.trapDestinations.add(new TrapDestination(sa, td.getAttribute("community")));
            }

            return cfg;
        } catch (ParserConfigurationException e) {
            // Raised when the factory cannot build a parser, including when it does not support
            // the doctype feature set above.
            throw new UnmarshalException("The SNMP configuration could not be read", e);
        } catch (IOException e) {
            throw new UnmarshalException("The SNMP configuration could not be read", e);
        } catch (SAXException e) {
            // Malformed XML, or a document carrying a DOCTYPE, which the feature above rejects.
            throw new UnmarshalException("The SNMP configuration could not be parsed", e);
        } catch (IllegalArgumentException e) {
            // a bad mode, number or port
            throw new UnmarshalException("The SNMP configuration holds an invalid value", e);
        }
    }

    /**
     * Returns the first matching descendant at any depth; with two Traps elements, the earlier one
     * in document order wins.
     */
    private static Element getElement(Element parent, QName tag) throws UnmarshalException {
        final NodeList list = parent.getElementsByTagName(tag.toString());
        if (list.getLength() == 0) {
            // The tag prints as its local name, so the message reads, for example, "has no Agent
            // element".
            throw new UnmarshalException("The SNMP configuration has no " + tag + " element");
        }
        return (Element) list.item(0);
    }
}
