/*
 * Reads, stores and tests notification settings on a remote host by exchanging XML through
 * ProtocolProvider tasks. The service methods only run tasks and translate errors: an interrupt
 * becomes InterruptedIOException with the InterruptedException as its cause, and an
 * XMLStreamException becomes RemoteException. The nested Factory converts with StAX: newXmlConfig
 * writes a Notifications root with optional Audible, Visual, SystemLog and Email children, and
 * newNotifyConfig reads the same shape back into a NotifyConfig. Logging levels travel as names
 * through the LEVELS table in both directions, and both conversions print the XML to standard
 * error with the password masked.
 */
package com.pelravex.system.remote;

import com.pelravex.service.host.NotifyConfig;
import com.pelravex.service.host.NotifyService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

class RemoteNotifyServiceImpl implements NotifyService {
    private final ProtocolProvider provider;

    RemoteNotifyServiceImpl(ProtocolProvider provider) {
        this.provider = provider;
    }

    /**
     * The payload of the task's response is parsed into a fresh NotifyConfig. A payload that is
     * empty or has a different root fails with XMLStreamException and so ends as RemoteException.
     */
    public NotifyConfig getConfiguration() throws IOException, CfgdException {
        try {
            DefaultTask<CfgdNotifyCmd> result = this.provider.executeInterruptibly(DefaultTask.getNotificationConfig());
            return Factory.newNotifyConfig(result.getResponse().getPayload());
        } catch (InterruptedException ie) {
            InterruptedIOException iio = new InterruptedIOException();
            iio.initCause(ie);
            throw iio;
        } catch (XMLStreamException e) {
            throw new RemoteException("The stored settings are corrupt.", e);
        }
    }

    /**
     * Returns the very object it was given; nothing is read back from the remote side after the
     * store.
     */
    public NotifyConfig setConfiguration(NotifyConfig config) throws IOException, CfgdException,
            IllegalArgumentException {
        try {
            final String xml = Factory.newXmlConfig(config);
            this.provider.executeInterruptibly(DefaultTask.setNotificationConfig(xml));
            return config;
        } catch (InterruptedException ie) {
            InterruptedIOException iio = new InterruptedIOException();
            iio.initCause(ie);
            throw iio;
        } catch (XMLStreamException xse) {
            throw new RemoteException("An error occurred processing the configuration", xse);
        }
    }

    /**
     * Sends the same XML as setConfiguration, but through the test task. The task result is
     * discarded, so only a thrown exception signals failure.
     */
    public void testConfiguration(NotifyConfig config) throws IOException, CfgdException, IllegalArgumentException {
        try {
            final String xml = Factory.newXmlConfig(config);
            this.provider.executeInterruptibly(DefaultTask.testNotificationConfig(xml));
        } catch (InterruptedException ie) {
            InterruptedIOException iio = new InterruptedIOException();
            iio.initCause(ie);
            throw iio;
        } catch (XMLStreamException xse) {
            throw new RemoteException("An error occurred processing the configuration", xse);
        }
    }


    /**
     * Static helpers with no state; each method works only on the reader, writer or NotifyConfig
     * it is handed.
     */
    private static final class Factory {
        /**
         * These names have no namespace, and QName equality compares both namespace and local
         * part, so only unprefixed elements with no namespace match.
         */
        private static final QName NOTIFICATIONS_TAG = new QName("Notifications");
        private static final QName AUDIBLE_TAG = new QName("Audible");
        private static final QName VISUAL_TAG = new QName("Visual");
        private static final QName SYSLOG_TAG = new QName("SystemLog");
        private static final QName EMAIL_TAG = new QName("Email");

        private static final QName EMAIL_SERVER_ADDR = new QName("ServerAddress");
        private static final QName EMAIL_SENDER_ADDR = new QName("SenderAddress");
        private static final QName EMAIL_USERNAME = new QName("Username");
        private static final QName EMAIL_PASSWORD = new QName("Password");
        private static final QName EMAIL_SSL = new QName("SSL");
        private static final QName EMAIL_PORT = new QName("Port");
        private static final QName EMAIL_DEST_ADDRS = new QName("NotificationAddresses");
        private static final QName EMAIL_ADDRESS = new QName("Address");

        private static final QName ATTR_ENABLED = new QName("enabled");
        private static final QName ATTR_LEVEL = new QName("level");

        private static final Map<Level, String> LEVELS;

        static {
            // Four entries at load factor 1.0 fit the initial capacity of 4 without a resize. Any
            // Level not listed here, such as INFO, has no name and is dropped when writing.
            Map<Level, String> levels = new HashMap<Level, String>(4, 1.0f);
            levels.put(Level.ALL, "all");
            levels.put(Level.WARNING, "warning");
            levels.put(Level.SEVERE, "critical");
            levels.put(Level.OFF, "none");
            LEVELS = Collections.unmodifiableMap(levels);
        }

        // hides the e-mail password before the XML is printed
        private static String maskPassword(String xml) {
            // (?s) lets the dot cross line breaks, and the lazy .*? stops at the first closing
            // tag. As a result, two Password elements are masked separately instead of everything
            // between them being replaced.
            return xml == null ? null : xml.replaceAll("(?s)<Password>.*?</Password>", "<Password>***</Password>");
        }

        /**
         * Only the first start element is examined. If it is Notifications, its contents are
         * parsed; otherwise, or if the payload has no element at all, an XMLStreamException is
         * thrown.
         */
        public static NotifyConfig newNotifyConfig(CfgdNotify notify) throws XMLStreamException {
            final String xml = notify.getXmlData();

            final XMLInputFactory xif = XMLInputFactory.newInstance();
            // With DTD support and external entities turned off, the parser does not process a
            // DOCTYPE or fetch entity content named in the payload.
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            final XMLEventReader xer = xif.createXMLEventReader(new StringReader(xml));

            System.err.printf("%nGot XML:%n%s%n%n", maskPassword(xml));

            XMLEvent e;
            while (xer.hasNext()) {
                e = xer.nextEvent();

                if (!e.isStartElement())
                    continue;

                final StartElement start = e.asStartElement();
                if (start.getName().equals(NOTIFICATIONS_TAG)) {
                    return newInstance(xer);
                }

                // Reached by any first element other than Notifications, which ends the search at
                // once.
                break;
            }

            throw new XMLStreamException("No parameters are available");
        }

        /**
         * Each element is written only when its value is non-null, and a level with no name in
         * LEVELS counts as absent, so an empty NotifyConfig yields just the Notifications root.
         * Ignorable-space events add newlines and tabs for indentation.
         */
        public static String newXmlConfig(NotifyConfig notify) throws XMLStreamException {
            final StringWriter sw = new StringWriter(1024);
            final XMLOutputFactory f = XMLOutputFactory.newInstance();

            final XMLEventWriter w = f.createXMLEventWriter(sw);
            final XMLEventFactory ef = XMLEventFactory.newInstance();

            String level;

            try {
                w.add(ef.createStartDocument("UTF-8", "1.0"));
                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createStartElement(NOTIFICATIONS_TAG, null, null));

                // getLevel(Level) returns null both for a null level and for one missing from
                // LEVELS; the visual and system-log levels below use the same test.
                if ((level = getLevel(notify.getAudibleLevel())) != null) {
                    w.add(ef.createIgnorableSpace("\n\t"));
                    w.add(ef.createStartElement(AUDIBLE_TAG, null, null));
                    w.add(ef.createAttribute(ATTR_LEVEL, level));
                    w.add(ef.createEndElement(AUDIBLE_TAG, null));
                }

                if ((level = getLevel(notify.getVisualLevel())) != null) {
                    w.add(ef.createIgnorableSpace("\n\t"));
                    w.add(ef.createStartElement(VISUAL_TAG, null, null));
                    w.add(ef.createAttribute(ATTR_LEVEL, level));
                    w.add(ef.createEndElement(VISUAL_TAG, null));
                }

                if ((level = getLevel(notify.getSystemLogLevel())) != null) {
                    w.add(ef.createIgnorableSpace("\n\t"));
                    w.add(ef.createStartElement(SYSLOG_TAG, null, null));
                    w.add(ef.createAttribute(ATTR_LEVEL, level));
                    w.add(ef.createEndElement(SYSLOG_TAG, null));
                }

                final NotifyConfig.Email email = notify.getEmailConfiguration();
                // A null Email configuration leaves out the whole Email element, children
                // included.
                if (email != null) {
                    w.add(ef.createIgnorableSpace("\n\t"));
                    w.add(ef.createStartElement(EMAIL_TAG, null, null));

                    String value;
                    if ((value = email.getServerAddress()) != null) {
                        w.add(ef.createIgnorableSpace("\n\t\t"));
                        w.add(ef.createStartElement(EMAIL_SERVER_ADDR, null, null));
                        w.add(ef.createCharacters(value));
                        w.add(ef.createEndElement(EMAIL_SERVER_ADDR, null));
                    }

                    if ((value = email.getSenderAddress()) != null) {
                        w.add(ef.createIgnorableSpace("\n\t\t"));
                        w.add(ef.createStartElement(EMAIL_SENDER_ADDR, null, null));
                        w.add(ef.createCharacters(value));
                        w.add(ef.createEndElement(EMAIL_SENDER_ADDR, null));
                    }

                    if ((value = email.getUserName()) != null) {
                        w.add(ef.createIgnorableSpace("\n\t\t"));
                        w.add(ef.createStartElement(EMAIL_USERNAME, null, null));
                        w.add(ef.createCharacters(value));
                        w.add(ef.createEndElement(EMAIL_USERNAME, null));
                    }

                    char pw[];
                    // The password goes into the XML as plain text; only the debug print at the
                    // end masks it.
                    if ((pw = email.getUserPassword()) != null) {
                        w.add(ef.createIgnorableSpace("\n\t\t"));
                        w.add(ef.createStartElement(EMAIL_PASSWORD, null, null));
                        w.add(ef.createCharacters(new String(pw)));
                        w.add(ef.createEndElement(EMAIL_PASSWORD, null));
                    }

                    Boolean ssl;
                    if ((ssl = email.getSslEnabled()) != null) {
                        w.add(ef.createIgnorableSpace("\n\t\t"));
                        w.add(ef.createStartElement(EMAIL_SSL, null, null));
                        // SSL is stored as an enabled attribute holding true or false, which the
                        // reader turns back into a Boolean with Boolean.valueOf.
                        w.add(ef.createAttribute(ATTR_ENABLED, ssl.toString()));
                        w.add(ef.createEndElement(EMAIL_SSL, null));
                    }

                    Integer port;
                    if ((port = email.getEmailPort()) != null) {
                        w.add(ef.createIgnorableSpace("\n\t\t"));
                        w.add(ef.createStartElement(EMAIL_PORT, null, null));
                        w.add(ef.createCharacters(port.toString()));
                        w.add(ef.createEndElement(EMAIL_PORT, null));
                    }

                    String[] recipients = email.getRecipientAddresses();
                    Level[] levels = email.getRecipientLevels();
                    // Addresses and levels are paired by index, and the loop stops at the shorter
                    // array: with three addresses and two levels, only the first two are written.
                    // A null address is skipped along with its level. A level without a name gives
                    // an Address element with no level attribute.
                    if (recipients != null && recipients.length > 0 && levels != null && levels.length > 0) {
                        w.add(ef.createIgnorableSpace("\n\t\t"));
                        w.add(ef.createStartElement(EMAIL_DEST_ADDRS, null, null));
                        for (int i = 0; i < recipients.length && i < levels.length; ++i) {
                            final String rAddress = recipients[i];
                            if (rAddress == null)
                                continue;
                            w.add(ef.createIgnorableSpace("\n\t\t\t"));
                            w.add(ef.createStartElement(EMAIL_ADDRESS, null, null));
                            if ((level = getLevel(levels[i])) != null)
                                w.add(ef.createAttribute(ATTR_LEVEL, level));
                            w.add(ef.createCharacters(rAddress));
                            w.add(ef.createEndElement(EMAIL_ADDRESS, null));
                        }
                        w.add(ef.createIgnorableSpace("\n\t\t"));
                        w.add(ef.createEndElement(EMAIL_DEST_ADDRS, null));
                    }

                    w.add(ef.createIgnorableSpace("\n\t"));
                    w.add(ef.createEndElement(EMAIL_TAG, null));
                }

                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createEndElement(NOTIFICATIONS_TAG, null));
                w.add(ef.createIgnorableSpace("\n"));
                w.add(ef.createEndDocument());
            } finally {
                // Closing in finally releases the writer even when adding an event throws.
                w.close();
            }

            // The returned text is the unmasked document; masking applies to the printed copy
            // only.
            System.err.printf("%nSending XML:%n%s%n%n", maskPassword(sw.toString()));
            return sw.toString();
        }

        /**
         * Dispatch works on peek, so a known child tag is still unread when its process method
         * starts; each of those methods reads its own start tag and everything up to its end tag.
         * The loop ends at the Notifications end tag or when events run out.
         */
        private static NotifyConfig newInstance(XMLEventReader parser) throws XMLStreamException {
            final NotifyConfig config = new NotifyConfig();

            XMLEvent e;
            while (parser.hasNext()) {
                e = parser.peek();

                if (e.isStartElement()) {
                    final QName start = e.asStartElement().getName();

                    if (start.equals(AUDIBLE_TAG)) {
                        processAudibleSetup(parser, config);
                    } else if (start.equals(VISUAL_TAG)) {
                        processVisualSetup(parser, config);
                    } else if (start.equals(SYSLOG_TAG)) {
                        processSyslogSetup(parser, config);
                    } else if (start.equals(EMAIL_TAG)) {
                        processEmailSetup(parser, config);
                    } else {
                        // skip unknown elements including their children
                        parser.nextEvent();
                        // The unknown start tag is read first so that consume can count nesting
                        // from 1. The event consume returns is only peeked, so a Notifications end
                        // tag found there ends the loop without being read.
                        e = consume(parser, start);
                    }
                } else {
                    // Text, comments and end tags are consumed here; when the consumed event is
                    // the Notifications end tag, the check below stops the loop.
                    e = parser.nextEvent();
                }

                // After a process method runs, e still holds the peeked start tag, so this test
                // fails and the loop peeks again.
                if (e.isEndElement() && e.asEndElement().getName().equals(NOTIFICATIONS_TAG))
                    break;
            }

            return config;
        }

        private static String getLevel(Level level) {
            return level != null ? LEVELS.get(level) : null;
        }

        /**
         * Reverse lookup through LEVELS, ignoring case. For example, level="Warning" gives
         * Level.WARNING, while a missing attribute or an unknown name such as "info" gives null.
         */
        private static Level getLevel(StartElement start) {
            final Attribute level = start.getAttributeByName(ATTR_LEVEL);
            if (level != null) {
                final String txt = level.getValue();

                for (Map.Entry<Level, String> entry : LEVELS.entrySet()) {
                    if (entry.getValue().equalsIgnoreCase(txt))
                        return entry.getKey();
                }
            }
            return null;
        }

        // reads up to the matching end tag and returns the next event without consuming it
        private static XMLEvent consume(XMLEventReader parser, QName tag) throws XMLStreamException {
            // The caller has already read the opening tag, so the count starts at 1. Example for
            // <X><X/></X>: the inner start raises it to 2, the inner end lowers it to 1 and the
            // outer end to 0, which stops the loop with all three read.
            int count = 1;

            XMLEvent e;
            while (parser.hasNext()) {
                e = parser.nextEvent();

                if (e.isStartElement() && e.asStartElement().getName().equals(tag))
                    ++count;
                if (e.isEndElement() && e.asEndElement().getName().equals(tag))
                    --count;

                if (count == 0)
                    break;
            }

            // peek leaves the following event in the reader for the caller's loop.
            return parser.peek();
        }

        private static void processAudibleSetup(XMLEventReader parser, NotifyConfig cfg) throws XMLStreamException {
            // Reads the start tag that newInstance only peeked at. A missing or unrecognised level
            // leaves the current audible level unchanged.
            StartElement start = parser.nextEvent().asStartElement();

            final Level level = getLevel(start);
            if (level != null)
                cfg.setAudibleLevel(level);

            // Skips any children and the end tag so newInstance resumes after this element; the
            // returned event is not needed.
            consume(parser, AUDIBLE_TAG);
        }

        private static void processVisualSetup(XMLEventReader parser, NotifyConfig cfg) throws XMLStreamException {
            final StartElement start = parser.nextEvent().asStartElement();

            final Level level = getLevel(start);
            if (level != null)
                cfg.setVisualLevel(level);

            consume(parser, VISUAL_TAG);
        }

        private static void processSyslogSetup(XMLEventReader parser, NotifyConfig cfg) throws XMLStreamException {
            final StartElement start = parser.nextEvent().asStartElement();

            final Level level = getLevel(start);
            if (level != null)
                cfg.setSystemLogLevel(level);

            consume(parser, SYSLOG_TAG);
        }

        /**
         * Returns the text from the first chunk that is not whitespace up to the next non-text
         * event, "" if the element closes without text, and null only when the input runs out.
         * CDATA is skipped, and the end tag after the text is left unread.
         */
        private static String getString(XMLEventReader parser, QName end) throws XMLStreamException {
            XMLEvent e;
            while (parser.hasNext()) {
                e = parser.nextEvent();
                if (e.isCharacters()) {
                    final Characters c = e.asCharacters();
                    // Whitespace-only chunks, such as indentation before the text, are skipped so
                    // they never become the value.
                    if (c.isCData() || c.isIgnorableWhiteSpace() || c.isWhiteSpace())
                        continue;

                    final StringBuilder sb = new StringBuilder(c.getData());
                    // A parser may deliver one text node as several Characters events, for
                    // instance around an entity reference, so adjacent chunks are joined into one
                    // value.
                    while (parser.hasNext() && parser.peek().isCharacters()) {
                        final Characters more = parser.nextEvent().asCharacters();
                        if (!more.isCData())
                            sb.append(more.getData());
                    }
                    return sb.toString();
                } else if (e.isEndElement() && e.asEndElement().getName().equals(end)) {
                    return "";
                }
            }
            return null;
        }

        /**
         * Reads the Email element into the Email object cfg already holds, calling its setters
         * directly, so cfg must supply one. Children are handled in any order, and unrecognised
         * ones are passed over event by event until the Email end tag.
         */
        private static void processEmailSetup(XMLEventReader parser, NotifyConfig cfg) throws XMLStreamException {

            // Consumes the Email start tag that newInstance peeked at.
            XMLEvent e = parser.nextEvent();

            NotifyConfig.Email email = cfg.getEmailConfiguration();

            while (parser.hasNext()) {
                e = parser.nextEvent();

                if (e.isStartElement()) {
                    StartElement start = e.asStartElement();
                    QName name = start.getName();

                    if (name.equals(EMAIL_USERNAME)) {
                        final String value = getString(parser, EMAIL_USERNAME);
                        // getString gives null only when input runs out; an empty element stores
                        // an empty string.
                        if (value != null)
                            email.setUserName(value);
                    } else if (name.equals(EMAIL_PASSWORD)) {
                        final String value = getString(parser, EMAIL_PASSWORD);
                        if (value != null)
                            email.setUserPassword(value.toCharArray());
                    } else if (name.equals(EMAIL_SERVER_ADDR)) {
                        final String value = getString(parser, EMAIL_SERVER_ADDR);
                        if (value != null)
                            email.setServerAddress(value);
                    } else if (name.equals(EMAIL_SENDER_ADDR)) {
                        final String value = getString(parser, EMAIL_SENDER_ADDR);
                        if (value != null)
                            email.setSenderAddress(value);
                    } else if (name.equals(EMAIL_SSL)) {
                        Attribute enabledAttr = start.getAttributeByName(ATTR_ENABLED);
                        // Boolean.valueOf is true only for "true" in any letter case, so a missing
                        // attribute or any other text disables SSL.
                        email.setSslEnabled(Boolean.valueOf(enabledAttr != null ? enabledAttr.getValue() : null));
                    } else if (name.equals(EMAIL_PORT)) {
                        final String value = getString(parser, EMAIL_PORT);
                        if (value != null) {
                            try {
                                // Integer.decode also accepts hex and octal forms: "0x1D" gives 29
                                // and "031" gives 25. Text that is not a number, such as "smtp",
                                // falls back to port 25.
                                email.setEmailPort(Integer.decode(value));
                            } catch (NumberFormatException nfe) {
                                email.setEmailPort(25);
                            }
                        }
                    } else if (name.equals(EMAIL_DEST_ADDRS)) {
                        // Both lists are filled in step, so index i in each belongs to the same
                        // Address. The level may be null, and the address may be "" or, if input
                        // ends, null.
                        final List<Level> levels = new ArrayList<Level>();
                        final List<String> addrs = new ArrayList<String>();

                        loop:
                        while (parser.hasNext()) {
                            e = parser.nextEvent();
                            if (e.isStartElement()) {
                                start = e.asStartElement();
                                name = start.getName();

                                if (start.getName().equals(EMAIL_ADDRESS)) {
                                    levels.add(getLevel(start));
                                    addrs.add(getString(parser, EMAIL_ADDRESS));
                                }
                            } else if (e.isEndElement() && e.asEndElement().getName().equals(EMAIL_DEST_ADDRS)) {
                                // Leaving the inner loop here means the outer loop resumes with
                                // the next child of Email.
                                break loop;
                            }
                        }

                        // Both lists always grow together, so the recipients are replaced only
                        // when at least one Address was read. An empty NotificationAddresses
                        // element leaves the recipient arrays as they were.
                        if (levels.size() != 0 || addrs.size() != 0) {
                            email.setRecipientAddresses(addrs.toArray(new String[addrs.size()]));
                            email.setRecipientLevels(levels.toArray(new Level[levels.size()]));
                        }
                    }
                } else if (e.isEndElement() && e.asEndElement().getName().equals(EMAIL_TAG)) {
                    // Stops at the Email end tag so newInstance continues with the next sibling.
                    break;
                }
            }
        }
    }
}
