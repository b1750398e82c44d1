package com.ibm.rcp.provisioning.internal.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the RCP provisioning manifest utilities: merges install manifests.
 */
public class ProvisioningManifestUtils {

    /**
     * Merges the updates manifest into the base manifest and writes the result to the target (a
     * file: URL): each element below the updates' root replaces the base's element of the same
     * name and id, or is appended to the base's root.
     */
    public static void merge(URL base, URL updates, URL target) throws IOException {
        try {
            doMerge(base, updates, target);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("manifests not merged: " + e.getMessage(), e);
        }
    }

    private static void doMerge(URL base, URL updates, URL target) throws Exception {
        Document doc = parse(base);
        Element root = doc.getDocumentElement();
        NodeList children = parse(updates).getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element)) {
                continue;
            }
            Element update = (Element) children.item(i);
            Node imported = doc.importNode(update, true);
            Element old = find(root, update.getTagName(), update.getAttribute("id"));
            if (old != null) {
                root.replaceChild(imported, old);
            } else {
                root.appendChild(imported);
            }
        }
        TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(doc), new StreamResult(new File(target.toURI())));
    }

    private static Element find(Element root, String name, String id) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name) && id.length() > 0
                    && id.equals(((Element) n).getAttribute("id"))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Document parse(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }
}
