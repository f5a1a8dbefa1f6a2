package com.sollario.infinity.components.parsers;

import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.utils.StaticUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses an XML feed into FeedContent items. dataRootPath is a dot-separated chain of element
 * names below the document element, the last name being the repeating item element
 * ("channel.item"); null or "" makes every child element of the document element an item. Each
 * item's attributes and child elements (by tag name, text content trimmed) become its fields.
 * Returns null when the feed does not parse or a step of the path is missing.
 */
public class XmlFeedParser {

    public ArrayList<FeedContent> parse(InputStream in, String dataRootPath) {
        try {
            // Node names are compared exactly as written, including any prefix such as
            // "media:content".
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element parent = document.getDocumentElement();
            String itemName = null;

            if (StaticUtils.isNotEmptyOrNull(dataRootPath)) {
                String[] names = dataRootPath.split("\\.");
                // Every name but the last is a step down the tree, and each step takes only the
                // first matching child. A one-name path such as "item" keeps the document element
                // as the parent.
                for (int i = 0; i < names.length - 1; i++) {
                    parent = firstChild(parent, names[i]);
                    if (parent == null)
                        return null;
                }
                itemName = names[names.length - 1];
            }

            ArrayList<FeedContent> items = new ArrayList<FeedContent>();
            NodeList children = parent.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Only direct child elements are considered; text and comment nodes are skipped.
                // An item name that matches nothing gives an empty list, not null.
                if (child instanceof Element && (itemName == null || itemName.equals(child.getNodeName())))
                    items.add(toFeedContent((Element) child));
            }
            return items;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first child element with this name in document order, or null.
     */
    protected Element firstChild(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && name.equals(child.getNodeName()))
                return (Element) child;
        }
        return null;
    }

    protected FeedContent toFeedContent(Element item) {
        FeedContent content = new FeedContent();
        content.strings = new HashMap<String, String>();
        // Attributes are stored first and child elements after them. A child with the same name as
        // an attribute overwrites it, and for repeated children the last one's text wins.
        NamedNodeMap attributes = item.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            content.strings.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList children = item.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element)
                content.strings.put(child.getNodeName(), child.getTextContent().trim());
        }
        return content;
    }
}
