/*
 * Base for the default-value readers: subclasses query document through their own XPath instance.
 */
package com.pelravex.hba.vda;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Defaults read with XPath from an NVRAM XML document.
 */
abstract class NvRamDefaults {

  protected final Document document;
  protected final XPath xPath = XPathFactory.newInstance().newXPath();

  protected NvRamDefaults(Document document) {
    this.document = document;
  }
}
