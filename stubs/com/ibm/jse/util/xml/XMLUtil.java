package com.ibm.jse.util.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the RCP XML utility: loads, creates and saves DOM documents with the JDK's parser
 * and transformer.
 */
public class XMLUtil {

    /** The parsed file, or null when it cannot be read or parsed. */
    public static SearchableNode loadDocument(File file) {
        try {
            return new SearchableNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
        } catch (Exception e) {
            return null;
        }
    }

    public static Document createNewDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends a new element to the parent (a document or an element); first puts it before the other children. */
    public static Element createElementInDocument(Node parent, String name, boolean first) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element element = doc.createElement(name);
        if (first && parent.getFirstChild() != null) {
            parent.insertBefore(element, parent.getFirstChild());
        } else {
            parent.appendChild(element);
        }
        return element;
    }

    /** Writes the document to the file; false when it cannot be written. */
    public static boolean saveDocument(SearchableNode doc, File file, boolean indent) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            file.getParentFile().mkdirs();
            t.transform(new DOMSource(doc.getDocument()), new StreamResult(file));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
