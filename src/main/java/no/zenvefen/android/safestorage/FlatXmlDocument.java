/*
 * Builds a DOM tree with one root element, appends named child elements that hold either text or
 * CDATA, and then serializes the tree to a stream result the caller supplies. The constructor
 * creates the document and the root, so the add methods may be called any number of times, and
 * children appear in the order they were added.
 */
package no.zenvefen.android.safestorage;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class creates an xml document with a flat structure:
 * a single root element whose children are text or CDATA elements.
 */
public class FlatXmlDocument
{
    private Document mDoc;
    private Element mRootElement;
    
    public FlatXmlDocument(String rootName) throws ParserConfigurationException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        
        // root element
        mDoc = docBuilder.newDocument();
        mRootElement = mDoc.createElement(rootName);
        mDoc.appendChild(mRootElement);        
    }
    
    /**
     * Plain text is escaped on output, so "<" is written as "&lt;". The CDATA variant below writes
     * its data raw inside a CDATA section.
     */
    public void addTextElement(String elementName, String elementText) {
        Element newElement = mDoc.createElement(elementName);
        newElement.appendChild(mDoc.createTextNode(elementText));
        mRootElement.appendChild(newElement);
    }
    
    public void addCDATAElement(String elementName, String elementData) {
        Element newElement = mDoc.createElement(elementName);
        newElement.appendChild(mDoc.createCDATASection(elementData));
        mRootElement.appendChild(newElement);
    }
    
    /**
     * Uses an identity transformer with default output settings, so each call writes the tree as
     * it stands at that moment, without indentation.
     */
    public void print(StreamResult result) throws TransformerException {
      // write the content into the given result
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      DOMSource source = new DOMSource(mDoc);
      transformer.transform(source, result);
    }
}
