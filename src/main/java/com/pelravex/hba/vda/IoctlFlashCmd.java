/*
 * Builds a FLASH-function ioctl that names a file and a sub-function, and can parse the returned
 * data area as an XML NVRAM defaults document. The constructor lays out the 112-byte command
 * fields after the header. Once the request has been executed, getDefaults reads the output length
 * from the command area and hands that slice of the data area to an XML parser.
 */
package com.pelravex.hba.vda;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class IoctlFlashCmd extends HwVdaIoctl
  {
    protected static final String NVRAM_XML_FILENAME = "nvram.xml";

    private static class NvRamParser
      {
        private DocumentBuilder builder;
        private Document        doc;

        public NvRamParser(ByteBuffer input) throws IOException
          {
            final DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            domFactory.setNamespaceAware(true); // never forget this!
            try
              {
                // keep external entities and DTDs from being resolved
                domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                this.builder = domFactory.newDocumentBuilder();
                final ByteArrayInputStream file = convert(input);
                this.doc = builder.parse(file);
              }
            catch (ParserConfigurationException e)
              {
                // Parser setup and parse errors are both rethrown as IOException carrying the
                // original as cause, so callers handle one exception type.
                throw (IOException) new IOException(e.getMessage()).initCause(e);
              }
            catch (SAXException e)
              {
                throw (IOException) new IOException(e.getMessage()).initCause(e);
              }
          }

        public Document getDocument()
          {
            return doc;
          }

        private ByteArrayInputStream convert(ByteBuffer input)
          {
            // Copies only the bytes between position and limit, and advances the passed buffer's
            // position to its limit.
            final int size = input.remaining();
            final byte[] datum = new byte[size];
            input.get(datum);
            return new ByteArrayInputStream(datum);
          }
      }

    /**
     * Size of the file-name field in the command area.
     */
    private static final int MAX_FILE_NAME_LENGTH = 16;

    static final byte HWVDA_FLASH_FINFO = 8;
    static final byte HWVDA_FLASH_FREAD = 6;

    public IoctlFlashCmd(byte func, String fileName)
      {
        this(func, fileName, 0);
      }

    public IoctlFlashCmd(byte func, String fileName, int dataSize)
      {
        // cmdLength is COMMAND_OFFSET + 112 = 128, so a request with no data is a 144-byte buffer;
        // with a dataSize of n it is 272 + n.
        super(0, HwVdaFunc.FLASH, COMMAND_OFFSET + 112, dataSize);
        setFlashAddress((byte) 0);
        setInputLength(0);
        setSubFunc(func);
        setFileName(fileName);
      }

    /**
     * Overridden to report the real buffer size instead of the header data length plus 272; for a
     * request with no data that is 144, not 272.
     */
    public int getLength()
      {
        return data.capacity();
      }

    protected RaidNvRamDefaults getDefaults() throws IOException
      {
        // Works on a duplicate, so this request's own position and limit stay unchanged. The slice
        // runs from the data offset for the reported output length, and a length beyond the
        // capacity makes limit throw IllegalArgumentException.
        final ByteBuffer datum = (ByteBuffer) data.duplicate().position(
            HwVdaIoctl.DATA_OFFSET).limit(HwVdaIoctl.DATA_OFFSET + getOutputLength());

        final NvRamParser parser = new NvRamParser(datum);

        return new RaidNvRamDefaults(parser.getDocument());
      }

    /**
     * Command-area layout: address byte at +0, input length int at +4, sub-function byte at +8,
     * file name at +24 and output length int at +40.
     */
    protected byte getFlashAddress()
      {
        return data.get(HwVdaIoctl.COMMAND_OFFSET);
      }

    protected int getInputLength()
      {
        return data.getInt(HwVdaIoctl.COMMAND_OFFSET + 4);
      }

    protected int getOutputLength()
      {
        return data.getInt(HwVdaIoctl.COMMAND_OFFSET + 40);
      }

    protected byte getSubFunc()
      {
        return data.get(HwVdaIoctl.COMMAND_OFFSET + 8);
      }

    protected void setInputLength(int length)
      {
        data.putInt(HwVdaIoctl.COMMAND_OFFSET + 4, length);
      }

    private void setFileName(String name)
      {
        // Uses the platform default charset, and a name over 16 bytes is rejected. A shorter name
        // leaves the rest of the field as the zero bytes of the fresh buffer, while exactly 16
        // bytes fills the field with no zero byte after it.
        final byte[] vals = name.getBytes();
        if (vals.length > MAX_FILE_NAME_LENGTH)
          throw new IllegalArgumentException();
        int index = HwVdaIoctl.COMMAND_OFFSET + 24;
        for (int i = 0; i < vals.length; i++)
          data.put(index++, vals[i]);
      }

    private void setFlashAddress(byte addr)
      {
        data.put(HwVdaIoctl.COMMAND_OFFSET, addr);
      }

    private void setSubFunc(byte func)
      {
        data.put(HwVdaIoctl.COMMAND_OFFSET + 8, func);
      }
  }
