package com.pelravex.system.store;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A data type to represent a single host entry specifying the hostname of the device and the port number needed to 
 * connect to it. A port that cannot be parsed when reading from XML falls back to 7373.
 */
public final class HostData {

    /**
     * The tags have no namespace, so QName.toString() is just the local part, which fromXml
     * compares against tag names.
     */
    private static final QName HOST_TAG = new QName("Host"),
                               NAME_TAG = new QName("Hostname"),
                               PORT_TAG = new QName("Port");

    /**
     * Both bounds are inclusive: 0 and 65535 are accepted, while -1 and 65536 are rejected.
     */
    public static final int PORT_MIN = 0,
                            PORT_MAX = 0xFFFF;

    private final String hostname;
    private final int port;

    /**
     * Creates an instance of the host data object with the named hostname and port. The hostname must not be null
     * or empty. If the port does not fall between {@linkplain #PORT_MIN} and {@linkplain #PORT_MAX} then it is
     * considered invalid and an exception will be thrown.
     * 
     * @param hostname the host name.
     * @param port the port number.
     * @throws IllegalArgumentException if the hostname is null or the empty string, or the port is out of range.
     */
    public HostData(String hostname, int port) {
        if (hostname == null || "".equals(hostname))
            throw new IllegalArgumentException("The hostname cannot be null or the empty string");

        if (port < PORT_MIN || port > PORT_MAX)
            throw new
                IllegalArgumentException("The port value of " + port + " is out of range (" +
                                         PORT_MIN + " < port < " + PORT_MAX + ")");

        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    /**
     * Only the hostname is shown, so two entries that differ only by port print the same.
     */
    @Override
    public String toString() {
        return hostname;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs both hostname and port, and the storage relies on it to reject duplicates
        // and to find entries to remove.
        if (obj instanceof HostData)
            return ((HostData) obj).getHostname().equals(hostname) &&
                   ((HostData) obj).getPort() == port;

        return false;
    }

    // host ::= <Host> <Hostname> hostname </Hostname> <Port> port </Port> </Host>

    protected String toXml() throws StorageException {
        // The result is a fragment with no XML declaration and no indentation prefix.
        StringWriter xsb = new StringWriter(1024);
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        XMLEventWriter xew = null;
        XMLEventFactory xef = XMLEventFactory.newInstance();

        try {
            xew = xof.createXMLEventWriter(xsb);

            toXml(xew, xef, null);

            xew.flush();
            xew.close();

            return xsb.toString();
        } catch (XMLStreamException xse) {
            throw new StorageException("Failed to serialize " + getClass().getName() + " instance to XML", xse);
        } finally {
            try {
                if (xew != null) xew.close();
                if (xsb != null) xsb.close();
            } catch (XMLStreamException | IOException ignore) {
            }
        }
    }

    /**
     * spc is written before each line of the entry, and null means no prefix. With "\t" the output
     * is "\t<Host>\n\t\t<Hostname>h</Hostname>\n\t\t<Port>p</Port>\n\t</Host>\n".
     */
    protected void toXml(XMLEventWriter xew, XMLEventFactory xef, String spc) throws StorageException {
        try {
            if (spc != null) xew.add(xef.createIgnorableSpace(spc));
            xew.add(xef.createStartElement(HOST_TAG, null, null));
            xew.add(xef.createIgnorableSpace("\n\t"));

            if (spc != null) xew.add(xef.createIgnorableSpace(spc));
            xew.add(xef.createStartElement(NAME_TAG, null, null));
            xew.add(xef.createCharacters(hostname));
            xew.add(xef.createEndElement(NAME_TAG, null));
            xew.add(xef.createIgnorableSpace("\n\t"));

            if (spc != null) xew.add(xef.createIgnorableSpace(spc));
            xew.add(xef.createStartElement(PORT_TAG, null, null));
            xew.add(xef.createCharacters(String.valueOf(port)));
            xew.add(xef.createEndElement(PORT_TAG, null));
            xew.add(xef.createIgnorableSpace("\n"));

            if (spc != null) xew.add(xef.createIgnorableSpace(spc));
            xew.add(xef.createEndElement(HOST_TAG, null));
            xew.add(xef.createIgnorableSpace("\n"));
        } catch (XMLStreamException xse) {
            throw new StorageException("Failed to serialize the " + getClass().getName() + " instance to XML", xse);
        }
    }

    /**
     * A wrong tag throws, but a missing or blank hostname or port returns null. A port that parses
     * but is out of range, such as 70000, makes the constructor throw IllegalArgumentException.
     */
    protected static HostData fromXml(Element xml) throws StorageException {
        if (xml == null) throw new IllegalArgumentException("The input XML node cannot be null");

        if (!xml.getTagName().equals(HOST_TAG.toString()))
            throw new StorageException("The input XML node does not describe a " + HostData.class.getName());

        String host = null, port = null;
        NodeList nodes = xml.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                String name = elem.getTagName(), value = getText(elem);

                // Unknown child tags are ignored, and a repeated tag keeps the last value.
                if (name.equals(NAME_TAG.toString()))
                    host = value;
                else if (name.equals(PORT_TAG.toString()))
                    port = value;
            }
        }

        // getText never returns the empty string, so a blank hostname arrives here as null.
        if (host == null || "".equals(host))
            return null;

        if (port == null)
            return null;

        int portnum = 0;

        try {
            portnum = Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            // TODO: Should we not just return null/nothing?
            portnum = 7373;
        }

        return new HostData(host, portnum);
    }

    /**
     * Only the first text child is read, with adjacent text joined and trimmed. If that child is
     * only whitespace, the result is null without looking further.
     */
    private static String getText(Element element) {
        if (element == null)
            throw new IllegalArgumentException("The input XML element cannot be null");

        if (element.hasChildNodes()) {
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.TEXT_NODE) {
                    String text = ((Text) child).getWholeText().trim();
                    return "".equals(text) ? null : text;
                }
            }
        }

        return null;
    }
}
