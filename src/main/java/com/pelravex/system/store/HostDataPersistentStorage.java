/*
 * Keeps a list of host entries in memory and mirrors it to an XML file whose location depends on
 * the local operating system. The file path is fixed when an instance is built, `load` fills the
 * cache from the file, and `save` and `remove` change the cache and then rewrite the whole file
 * through `sync`. The three public methods lock the instance, so they never interleave on the
 * shared cache. Because `save` and `remove` work only on the cache, `load` should run first;
 * otherwise the rewritten file holds just the entries cached so far.
 */
package com.pelravex.system.store;

import com.pelravex.system.OperatingSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The class representing a persistence storage of hostnames and port numbers used for device connections.
 * <p>
 * The class maintains a cache of the {@linkplain HostData} objects to avoid being constantly accessing the file
 * system. To synchronize the cache with the file system either the {@linkplain #sync()} or the {@linkplain 
 * #load(boolean)} methods can be used. The former will force the cache to be written to the file system while the
 * latter will force the cache to be re-loaded from the file system.
 */
public class HostDataPersistentStorage implements PersistentStorage<HostData> {

    /**
     * Shared instance created when the class loads; its file path is therefore resolved once, at
     * that time.
     */
    private static final PersistentStorage<HostData> INSTANCE = new HostDataPersistentStorage();
    private static final QName HOST_TAG = new QName("Hosts");
    private static final String XML_FILE_NAME = "hosts.xml";

    /**
     * Built from `getFilePath()` during field initialization, so the path reflects the operating
     * system and environment when the object is constructed.
     */
    private final File xmlFile = new File(getFilePath());
    private final List<HostData> cache = new LinkedList<>();

    public static PersistentStorage<HostData> getInstance() {
        return INSTANCE;
    }

    // PersistentStorage ===========================================================================================

    @Override
    public synchronized List<HostData> load(boolean sync) throws StorageException {
        // An empty cache counts as "not loaded", so a file with no valid hosts is re-read on every
        // call, even when `sync` is false.
        if (cache.isEmpty() || sync) {
            if (!cache.isEmpty()) cache.clear();

            final Document xmlDoc = readXmlDocument(xmlFile);
            // The first child of the document is taken as the root; comments are dropped by the
            // parser, and a DOCTYPE makes parsing fail, so this is normally the document element.
            final Node root = xmlDoc.getChildNodes().item(0);

            // `QName` without a namespace prints only its local part, so this compares the node
            // name with "Hosts".
            if (!HOST_TAG.toString().equals(root.getNodeName()))
                throw new StorageException("Failed to load the persistent host data - the root node could not be found");

            final NodeList nodes = root.getChildNodes();

            for (int i=0; i<nodes.getLength(); i++) {
                final Node node = nodes.item(i);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    final Element element = (Element) node;
                    // Entries missing a hostname or a port come back as null and are skipped; an
                    // unparsable port becomes 7373.
                    final HostData host = HostData.fromXml(element);

                    if (host != null) cache.add(host);
                }
            }
        }

        // Returns a snapshot copy, so callers cannot change the cache and later saves or removals
        // do not show up in a list already handed out.
        return Collections.unmodifiableList(new LinkedList<>(cache));
    }

    @Override
    public synchronized void save(HostData object) throws StorageException {
        // `indexOf` uses `HostData.equals`, so an entry counts as a duplicate only when both
        // hostname and port match.
        if (cache.indexOf(object) != -1) return; // Can't have duplicates

        cache.add(object);
        sync();
    }

    @Override
    public synchronized void remove(HostData object) throws StorageException {
        if (cache.indexOf(object) == -1) return; // We don't have this entry

        // Removes the first entry equal to `object`; since `save` rejects duplicates, there is at
        // most one.
        cache.remove(object);
        sync();
    }

    // Utilities ===================================================================================================

    private String getFilePath() {
        // Each operating-system block adds a directory prefix; if none matches, the result is just
        // "hosts.xml", relative to the working directory.
        OperatingSystem os = OperatingSystem.getLocalInstance();
        StringBuilder sb = new StringBuilder(256);
        String fs = System.getProperty("file.separator");

        // TODO: Figure out a non-hardcoded way to do this in Linux/Unices

        // Windows path ============================================================================================
        
        if (os.isWindows()) {
            // %APPDATA%\examplevendor\configtool\hosts.xml
            sb.append(System.getenv("APPDATA"));
            // Adds a separator only when the variable's value does not already end with one, so
            // the path never gets a doubled separator at this point.
            if (!sb.toString().endsWith(fs)) sb.append(fs);
            sb.append("examplevendor");
            sb.append(fs);
            sb.append("configtool");
            sb.append(fs);
        }

        // OSX path ================================================================================================
        
        if (os.isMacOSX()) {
            // $HOME/Library/Application Support/examplevendor/configtool/hosts.xml
            sb.append(System.getProperty("user.home"));
            sb.append(fs);
            sb.append("Library");
            sb.append(fs);
            sb.append("Application Support");
            sb.append(fs);
            sb.append("examplevendor");
            sb.append(fs);
            sb.append("configtool");
            sb.append(fs);
        }

        // Linux path ==============================================================================================

        if (os.isLinux()) {
            // $HOME/.cache/examplevendor/configtool/hosts.xml
            sb.append(System.getProperty("user.home"));
            sb.append(fs);
            sb.append(".cache");
            sb.append(fs);
            sb.append(fs);
            sb.append("examplevendor");
            sb.append(fs);
            sb.append("configtool");
            sb.append(fs);
        }
        
        // Generic =================================================================================================
        
        sb.append(XML_FILE_NAME);

        return sb.toString();
    }

    /**
     * Writes every cached entry, replacing the file's whole content, with each host indented by
     * one tab. For a host "dev1" on port 7373 the body is
     * "\t<Host>\n\t\t<Hostname>dev1</Hostname>\n\t\t<Port>7373</Port>\n\t</Host>\n" inside the
     * Hosts element.
     */
    private void sync() throws StorageException {
        StringWriter xsb = new StringWriter(1024);
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        XMLEventWriter xew = null;
        XMLEventFactory xef = XMLEventFactory.newInstance();

        try {
            xew = xof.createXMLEventWriter(xsb);

            xew.add(xef.createStartDocument("UTF-8", "1.0"));
            xew.add(xef.createIgnorableSpace("\n"));
            xew.add(xef.createStartElement(HOST_TAG, null, null));
            xew.add(xef.createIgnorableSpace("\n"));

            for (HostData hd : cache) {
                hd.toXml(xew, xef, "\t");
            }

            xew.add(xef.createEndElement(HOST_TAG, null));
            xew.add(xef.createEndDocument());

            xew.flush();
            xew.close();

            // The document is serialized fully in memory before the file is opened, so an XML
            // failure above throws before the existing file is truncated.
            writeXmlDocument(xmlFile, xsb.toString());
        } catch (XMLStreamException xse) {
            throw new StorageException("Failed to serialize the HostData cache to XML", xse);
        } finally {
            try {
                // The writer may already be closed on the normal path; closing again here covers
                // the case where an exception skipped that close.
                if (xew != null) xew.close();
                if (xsb != null) xsb.close();
            } catch (XMLStreamException | IOException ignore) {
            }
        }
    }

    private Document readXmlDocument(File xmlFile) throws StorageException {
        InputStream fis = null, bis = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // A missing file raises `FileNotFoundException`, which is reported below as a read
            // failure.
            fis = new FileInputStream(xmlFile);
            bis = new BufferedInputStream(fis);

            dbf.setIgnoringComments(true);
            // Reject DTDs so no external entities are resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);

            return dbf.newDocumentBuilder().parse(bis);
        } catch (IOException ioe) {
            throw new StorageException("Failed to load the persistent host data - the file could not be read", ioe);
        } catch (ParserConfigurationException pce) {
            // Also covers a parser that does not support the DOCTYPE-rejecting feature.
            throw new StorageException("Failed to load the persistent host data - the document builder could not be created", pce);
        } catch (SAXException se) {
            // Malformed XML, and any document containing a DOCTYPE, ends up here.
            throw new StorageException("Failed to load the persistent host data - the data could not be read", se);
        } finally {
            try {
                // Closing the buffered stream closes the file stream as well; the second close is
                // harmless.
                if (bis != null) bis.close();
                if (fis != null) fis.close();
            } catch (IOException ioe) {
                // Ignored
            }
        }
    }

    private void writeXmlDocument(File xmlFile, String xml) throws StorageException {
        OutputStream fos = null, bos = null;
        PrintStream pss = null;

        try {
            // `getAbsoluteFile()` is needed because a bare relative name such as "hosts.xml" has
            // no parent, which would make `getParentFile()` return null.
            if (!xmlFile.exists()) // else write anyway - appending will mess up the entire file
                xmlFile.getAbsoluteFile().getParentFile().mkdirs();

            // Opened with append set to false, so any previous content is truncated and replaced.
            fos = new FileOutputStream(xmlFile, false);
            bos = new BufferedOutputStream(fos);
            pss = new PrintStream(bos);

            // Only a failure to open the file becomes a `StorageException`; `PrintStream` reports
            // write errors through `checkError` rather than by throwing.
            pss.print(xml);
            pss.flush();
        } catch (FileNotFoundException fnfe) {
            throw new StorageException("Failed to save the persistent host data - the file could not be found", fnfe);
        } finally {
            try {
                if (pss != null) pss.close();
                if (bos != null) bos.close();
                if (fos != null) fos.close();
            } catch (IOException ioe) {
                // Ignored
            }
        }
    }
}
