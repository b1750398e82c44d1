package com.ibm.jse.util.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the RCP XML utility's searchable document: a DOM document queried by XPath
 * (javax.xml.xpath).
 */
public class SearchableNode {
    private final Document _document;

    public SearchableNode(Document document) {
        _document = document;
    }

    public Document getDocument() {
        return _document;
    }

    /** The first element the path selects, or null. */
    public Element selectElement(String xpath) {
        return (Element) evaluate(xpath, XPathConstants.NODE);
    }

    public NodeList selectNodes(String xpath) {
        return (NodeList) evaluate(xpath, XPathConstants.NODESET);
    }

    private Object evaluate(String xpath, javax.xml.namespace.QName type) {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath, _document, type);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(xpath, e);
        }
    }
}
