/*
 * Implements the system configuration service over a remote protocol provider: each public method
 * builds a SysCfgTask, runs it through the shared provider and turns the reply into a
 * SystemConfiguration. Outgoing configurations are written as XML with a SysConfig root, one child
 * element per section and one grandchild element per setting. Replies are parsed back from XML of
 * the same shape. The nested Factory holds all XML conversion as static methods, so the instance
 * keeps no state but the provider. Protocol, I/O and XML failures surface as ServiceException or
 * as marshal and unmarshal exceptions.
 */
package com.pelravex.system.remote;

import com.pelravex.service.MarshalException;
import com.pelravex.service.ServiceException;
import com.pelravex.service.UnmarshalException;
import com.pelravex.service.syscfg.SysCfgSection;
import com.pelravex.service.syscfg.SysCfgService;
import com.pelravex.service.syscfg.SysCfgSetting;
import com.pelravex.service.syscfg.SysCfgStatus;
import com.pelravex.service.syscfg.SystemConfiguration;

import java.io.IOException;

import org.w3c.dom.NodeList;

/**
 * The remote System Configuration Service implementation used with the
 * {@link ProtocolProvider remote protocol provider}.
 */
class RemoteSysCfgServiceImpl implements SysCfgService {

    /**
     * Runs every task built by this class; it is shared by all calls and is the only state the
     * instance keeps.
     */
    private final ProtocolProvider provider;

    /**
     * Initializes this System Configuration Service for the specified remote
     * host and remote protocol provider.
     *
     * @param host     the remote host
     * @param provider the remote protocol provider
     */
    RemoteSysCfgServiceImpl(final RemoteHost host, final ProtocolProvider provider) {
        this.provider = provider;
    }

    @Override
    public SystemConfiguration getSystemConfiguration()
        throws ServiceException {
        return execute(SysCfgTask.getSystemConfig());
    }

    @Override
    public SystemConfiguration getSystemConfiguration(final SystemConfiguration template)
        throws ServiceException {
        // The template is serialized with the same writer used for updates, so the query carries a
        // full SysConfig XML document.
        final String xml = Factory.newXmlConfig(template);
        return execute(SysCfgTask.getSystemConfig(xml));
    }

    @Override
    public SystemConfiguration getDefaultSystemConfiguration()
        throws ServiceException {
        return execute(SysCfgTask.getSystemDefaultConfig());
    }

    @Override
    public SystemConfiguration setSystemConfiguration(
        final SystemConfiguration cfg, final boolean override)
        throws ServiceException {
        // With override set, the generation sent is 0 rather than the configuration's own; for
        // example, a configuration holding generation 7 is sent with 7 unless override is true.
        final int generation = override ? 0 : cfg.getGeneration();
        final String xml = Factory.newXmlConfig(cfg);
        return execute(SysCfgTask.setSystemConfig(generation, xml));
    }

    /**
     * Runs the task and blocks until the provider returns, then converts the reply; every public
     * method goes through here, so error mapping lives in one place.
     */
    private SystemConfiguration execute(final SysCfgTask task)
        throws ServiceException {
        try {
            final CfgdSysCfgArgs result = provider.executeInterruptibly(task).getResult();
            // A reply without a result payload cannot be turned into a configuration, so it is
            // reported as an unmarshal failure.
            if (result == null) {
                throw new UnmarshalException("An internal error occurred in the System Configuration Service");
            }
            return Factory.newSystemConfiguration(result);
        } catch (final CfgdException e) {
            // Protocol errors 14 and 46 become unmarshal failures; every other code keeps the
            // provider's message in a plain ServiceException.
            switch (e.getProtocolError()) {
                case 14:
                case 46:
                    throw new UnmarshalException("The request could not be unmarshalled in the System Configuration Service", e);
                default:
                    throw new ServiceException(e.getMessage(), e);
            }
        } catch (final IOException e) {
            throw new ServiceException(e.getMessage(), e);
        } catch (final InterruptedException ie) {
            // Restores the interrupt flag so that callers further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return new SystemConfiguration(0);
        }
    }

    /**
     * SYSCFG_TAG names the root element both when writing and when parsing, so the two directions
     * agree on it.
     */
    private static final class Factory {

        private static final javax.xml.namespace.QName SYSCFG_TAG =
            new javax.xml.namespace.QName("SysConfig");

        public static SystemConfiguration newSystemConfiguration(
            final CfgdSysCfgArgs result)
            throws UnmarshalException {
            final SystemConfiguration syscfg = new SystemConfiguration(result.getGeneration());

            final NodeList sections = getSysCfgNode(result.getXmlData()).getChildNodes();
            // Only element children of the root become sections, so whitespace text between them
            // is skipped; sections are added in document order before their settings are filled.
            for (int i = 0; i < sections.getLength(); i++) {
                final org.w3c.dom.Node node = sections.item(i);
                if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    final org.w3c.dom.Element element = (org.w3c.dom.Element) node;
                    final String name = element.getTagName();

                    final String status = element.getAttribute("status");

                    final SysCfgSection section = new SysCfgSection(name, getStatus(status));
                    syscfg.addSection(section);
                    processSection(element, section);
                }
            }

            return syscfg;
        }

        /**
         * Parses the XML string into a DOM and returns the first top-level node, which must be
         * named SysConfig; any other name, or a parser, I/O or SAX failure, becomes an
         * UnmarshalException.
         */
        private static org.w3c.dom.Element getSysCfgNode(
            final String xml)
            throws UnmarshalException {

            final javax.xml.parsers.DocumentBuilderFactory factory =
                javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // Comments are dropped so they do not show up as children when sections and settings
            // are walked.
            factory.setIgnoringComments(true);

            try {
                // Keep external entities and DTDs out of the parsed configuration
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                final org.xml.sax.InputSource src = new org.xml.sax.InputSource(new java.io.StringReader(xml));

                final javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
                final org.w3c.dom.Document doc = builder.parse(src);

                final org.w3c.dom.Node root = doc.getChildNodes().item(0);
                // A QName built from a local name alone prints as that bare name, so this compares
                // the root's name against SysConfig.
                if (!SYSCFG_TAG.toString().equals(root.getNodeName())) {
                    throw new UnmarshalException("The current configuration is unavailable");
                }

                return (org.w3c.dom.Element) root;
            } catch (final javax.xml.parsers.ParserConfigurationException pce) {
                throw new UnmarshalException("The configuration could not be read", pce);
            } catch (final IOException ioe) {
                throw new UnmarshalException("The configuration could not be read", ioe);
            } catch (final org.xml.sax.SAXException se) {
                throw new UnmarshalException("The current configuration could not be parsed", se);
            }
        }

        /**
         * Turns each element child of a section into a setting with its tag name, text value and
         * status attribute; a section with no children gets no settings.
         */
        private static void processSection(final org.w3c.dom.Element node, final SysCfgSection section) {
            if (!node.hasChildNodes()) {
                return;
            }

            final NodeList settings = node.getChildNodes();
            for (int i = 0; i < settings.getLength(); i++) {
                final org.w3c.dom.Node child = settings.item(i);
                if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    final org.w3c.dom.Element element = (org.w3c.dom.Element) child;
                    final String name = element.getTagName();

                    final String status = element.getAttribute("status");

                    final SysCfgSetting setting = new SysCfgSetting(name, getText(element), getStatus(status));
                    section.addSetting(setting);
                }
            }
        }

        /**
         * Returns the trimmed text of the first text child, or null when the element has no
         * children or no text child, or when that first text is only whitespace. For example, text
         * of ' 42 ' gives '42'.
         */
        private static String getText(final org.w3c.dom.Element element) {
            if (!element.hasChildNodes()) {
                return null;
            }

            final NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                final org.w3c.dom.Node child = children.item(i);
                if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                    // getWholeText joins this node with any adjacent text nodes, so split text is
                    // read as one value.
                    final String val = ((org.w3c.dom.Text) child).getWholeText().trim();
                    return !"".equals(val) ? val : null;
                }
            }

            return null;
        }

        /**
         * Matches the attribute value against constant names after upper-casing, so 'default' maps
         * to DEFAULT; a value that matches no constant yields UNKNOWN.
         */
        private static SysCfgStatus getStatus(String status) {
            status = status.toUpperCase();
            for (final SysCfgStatus s : SysCfgStatus.values()) {
                if (s.name().equals(status)) {
                    return s;
                }
            }
            return SysCfgStatus.UNKNOWN;
        }


        /**
         * Writes the configuration as indented XML: a declaration, the SysConfig root, then one
         * element per section with one element per setting nested inside, each on its own line.
         */
        public static String newXmlConfig(
            final SystemConfiguration syscfg)
            throws MarshalException {
            try {
                final java.io.StringWriter sw = new java.io.StringWriter(1024);

                final javax.xml.stream.XMLOutputFactory f = javax.xml.stream.XMLOutputFactory.newInstance();
                final javax.xml.stream.XMLEventWriter w = f.createXMLEventWriter(sw);
                final javax.xml.stream.XMLEventFactory ef = javax.xml.stream.XMLEventFactory.newInstance();

                try {
                    w.add(ef.createStartDocument("UTF-8", "1.0"));
                    w.add(ef.createIgnorableSpace("\n"));

                    w.add(ef.createStartElement(SYSCFG_TAG, null, null));

                    for (final SysCfgSection section : syscfg) {
                        final javax.xml.namespace.QName sectionTag = new javax.xml.namespace.QName(section.getName());

                        w.add(ef.createIgnorableSpace("\n\t"));
                        w.add(ef.createStartElement(sectionTag, null, null));

                        for (final SysCfgSetting setting : section) {
                            final javax.xml.namespace.QName settingTag = new javax.xml.namespace.QName(setting.getName());
                            final SysCfgStatus status = setting.getStatus();
                            final String value = setting.getValue();

                            w.add(ef.createIgnorableSpace("\n\t\t"));
                            w.add(ef.createStartElement(settingTag, null, null));

                            // A status attribute is written only for a DEFAULT setting that has no
                            // value, as the lower-cased status text, which getStatus maps back on
                            // reading; other statuses are not sent.
                            if (status == SysCfgStatus.DEFAULT && value == null) {
                                w.add(ef.createAttribute(new javax.xml.namespace.QName("status"), status.toString().toLowerCase()));
                            }

                            // A null value leaves the element empty; a non-null value goes out as
                            // character data, which the writer escapes.
                            if (value != null) {
                                w.add(ef.createCharacters(value));
                            }

                            w.add(ef.createEndElement(settingTag, null));
                        }

                        w.add(ef.createIgnorableSpace("\n\t"));
                        w.add(ef.createEndElement(sectionTag, null));

                    }


                    w.add(ef.createIgnorableSpace("\n"));
                    w.add(ef.createEndElement(SYSCFG_TAG, null));
                    w.add(ef.createIgnorableSpace("\n"));
                    w.add(ef.createEndDocument());
                } finally {
                    // The writer is closed even when writing fails, before the buffered string is
                    // read.
                    w.close();
                }

                return sw.toString();
            } catch (final javax.xml.stream.XMLStreamException e) {
                throw new MarshalException("The request could not be marshalled to the System Configuration Service", e);
            }
        }
    }

}
