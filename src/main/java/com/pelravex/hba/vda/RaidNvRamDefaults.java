/*
 * Reads RAID default settings from an NVRAM XML document. Fixed fields use XPath expressions
 * compiled once in the constructor, while the overprovision limits use paths evaluated on each
 * call. Every XPath failure is rethrown as an IOException that keeps the original as its cause.
 * Numeric reads follow XPath number conversion, so missing or non-numeric text becomes NaN, and
 * intValue turns that into 0.
 */
package com.pelravex.hba.vda;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class RaidNvRamDefaults extends NvRamDefaults {

  private XPathExpression defaultLevelNameExp;
  private XPathExpression defaultBlockSizeExp;
  private XPathExpression defaultInterleaveExp;
  private XPathExpression rebuildPriorityExp;
  private XPathExpression speedReadExp;
  private XPathExpression autoRebuildExp;
  private XPathExpression prefetchExp;

  public RaidNvRamDefaults(Document doc) throws IOException {
    super(doc);
    // These // paths match the element anywhere in the document, whereas getNumericValue uses
    // paths rooted at /nvram.
    try {
      defaultLevelNameExp = xPath.compile("//nvram/raid/lvlname/text()");
      defaultBlockSizeExp = xPath.compile("//nvram/raid/blocksize/text()");
      defaultInterleaveExp = xPath.compile("//nvram/raid/defaultinterleave/text()");
      rebuildPriorityExp = xPath.compile("//nvram/raid/rebuildpriority/text()");
      speedReadExp = xPath.compile("//nvram/raid/speedread/text()");
      autoRebuildExp = xPath.compile("//nvram/raid/autorebuild/text()");
      prefetchExp = xPath.compile("//nvram/raid/hdparameter/text()");
    } catch (XPathExpressionException e) {
      // initCause returns Throwable, so the cast restores the IOException type for the throw.
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
  }

  public String getDefaultLevelName() throws IOException {
    try {
      // Returns the text of the first match, or an empty string when nothing matches.
      return defaultLevelNameExp.evaluate(document);
    } catch (XPathExpressionException e) {
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
  }

  public Number getDefaultBlockSize() throws IOException {
    try {
      Object val = defaultBlockSizeExp.evaluate(document, XPathConstants.NUMBER);
      // Truncates the double to an int, so 4096.7 becomes 4096.
      return ((Number) val).intValue();
    } catch (XPathExpressionException e) {
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
  }

  public Number getDefaultInterleave() throws IOException {
    Number n = null;
    try {
      n = (Number) defaultInterleaveExp.evaluate(document, XPathConstants.NUMBER);
    } catch (XPathExpressionException e) {
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
    // The stored value is scaled by 512, e.g. 128 becomes 65536.
    return n.intValue() * 512;
  }

  public Number getRebuildPriority() throws IOException {
    Number n = null;
    try {
      n = (Number) rebuildPriorityExp.evaluate(document, XPathConstants.NUMBER);
    } catch (XPathExpressionException e) {
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
    return n.intValue();
  }

  public Number getPrefetch() throws IOException {
    Number n = null;
    try {
      n = (Number) prefetchExp.evaluate(document, XPathConstants.NUMBER);
    } catch (XPathExpressionException e) {
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
    return n.intValue();
  }

  public Number getSpeedRead() throws IOException {
    Number n = null;
    try {
      n = (Number) speedReadExp.evaluate(document, XPathConstants.NUMBER);
    } catch (XPathExpressionException e) {
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
    return n.intValue();
  }

  public Number getAutoRebuild() throws IOException {
    Number n = null;
    try {
      n = (Number) autoRebuildExp.evaluate(document, XPathConstants.NUMBER);
    } catch (XPathExpressionException e) {
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
    return n.intValue();
  }

  public int getOverprovision() throws IOException {
    // Falls back to 0 when the element is absent.
    return (int) getNumericValue("/nvram/raid/defaultssdraidgroupop", 0L);
  }

  public int getMinOverprovision() throws IOException {
    return (int) getNumericValue("/nvram/raid/defaultssdraidgroupminop", 0L);
  }

  public int getMaxOverprovision() throws IOException {
    // Falls back to 30 when the element is absent.
    return (int) getNumericValue("/nvram/raid/defaultssdraidgroupmaxop", 30L);
  }

  private long getNumericValue(String name, long defVal) throws IOException {
    try {
      // Looks up the element first so that an absent element can be told apart from one whose text
      // is not a number.
      Node node = (Node) xPath.evaluate(name, document, XPathConstants.NODE);
      if (node == null) {
        return defVal;
      }
      Object o = xPath.evaluate("text()", node, XPathConstants.NUMBER);
      // A present element with empty or non-numeric text gives NaN, which longValue turns into 0
      // rather than defVal.
      return ((Number) o).longValue();
    } catch (XPathExpressionException e) {
      throw (IOException) new IOException(e.getMessage()).initCause(e);
    }
  }
}
