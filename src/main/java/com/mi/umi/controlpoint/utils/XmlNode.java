/*
 * Copies a W3C DOM into a small tree so that callers can look up children by tag name without null
 * checks. parse finds the first element and hands it to appendNode. appendNode recursively copies
 * elements and text or CDATA nodes under a synthetic empty root and drops every other node type.
 * Each node keeps its children both in document order and grouped by name. A lookup for an absent
 * child returns an empty node whose text is "".
 */
package com.mi.umi.controlpoint.utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlNode {
    /**
     * 1 for elements and 3 for text or CDATA, matching the DOM ELEMENT_NODE and TEXT_NODE values;
     * 0 for empty or other nodes.
     */
    int type = 0;
    String name = null;
    String text = null;
    int childCount = 0;
    /**
     * Maps a child name to all children of that name in document order; text children share the
     * "__TEXT_NODE__" key.
     */
    HashMap<String, ArrayList<XmlNode>> childrenByName = null;
    /**
     * The parent's list of children with this node's name, this node included; null until the node
     * is added to a parent.
     */
    ArrayList<XmlNode> siblings = null;
    ArrayList<XmlNode> children = null;
    HashMap<String, String> attributes = null;

    public XmlNode() {
    }

    public XmlNode(Node node) {
        if (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                type = 1;
                name = node.getNodeName();
                NamedNodeMap attributeMap = node.getAttributes();
                int attributeCount = attributeMap.getLength();

                // The map is created only when the element has attributes; getAttribute copes with
                // a null map.
                if (attributeCount > 0 && attributes == null) {
                    attributes = new HashMap<String, String>();
                }

                for (int i = 0; i < attributeCount; i++) {
                    Node attribute = attributeMap.item(i);
                    attributes.put(attribute.getNodeName(), attribute.getNodeValue());
                }

            } else if (node.getNodeType() == Node.TEXT_NODE ||
                    node.getNodeType() == Node.CDATA_SECTION_NODE) {
                type = 3;
                text = node.getNodeValue();
            } else {
                // Only the placeholder name is stored. type stays 0, and getName returns the same
                // placeholder based on type.
                name = "_OTERH_NODE__";
                text = "";
            }
        }
    }

    public int getType() {
        return type;
    }

    public String getName() {
        if (type == 1) {
            return name;
        } else if (type == 3) {
            return "__TEXT_NODE__";
        } else {
            return "_OTERH_NODE__";
        }
    }

    public ArrayList<XmlNode> getSiblings() {
        return siblings;
    }

    /**
     * Appends to both the ordered list and the by-name list, and points the node's siblings at
     * that shared by-name list, so later same-named children also appear in it.
     */
    public void addChild(XmlNode node) {
        String name = node.getName();

        if (childrenByName == null) {
            childrenByName = new HashMap<String, ArrayList<XmlNode>>();
        }

        ArrayList<XmlNode> list = childrenByName.get(name);

        if (list == null) {
            list = new ArrayList<XmlNode>();
            childrenByName.put(name, list);
        }

        if (children == null) {
            children = new ArrayList<XmlNode>();
        }

        node.siblings = list;
        list.add(node);
        children.add(node);
        childCount++;
    }

    public String getText() {
        // The first call joins all direct text and CDATA children and caches the result in text,
        // so children added after that call are not reflected. Example: <a>x<b/>y</a> gives "xy".
        // Never returns null.
        if (type == 1 && text == null) {
            XmlNode node = null;

            for (int i = 0; i < childCount; i++) {
                node = children.get(i);

                if (node != null && node.getType() == 3) {
                    if (text == null) {
                        text = node.getText();
                    } else {
                        text += node.getText();
                    }
                }
            }
        }

        return text == null ? "" : text;
    }

    public String getAttribute(String name) {
        String result = null;

        if (this.attributes != null) {
            result = this.attributes.get(name);

            if (result != null) {
                return result;
            }
        }

        return "";
    }

    /**
     * Returns the first child with that name, or a new empty node with type 0 and text "". A chain
     * such as getChild("a").getChild("b").getText() therefore gives "" instead of throwing.
     */
    public XmlNode getChild(String name) {
        if (this.childrenByName != null) {
            ArrayList<XmlNode> list = this.childrenByName.get(name);

            if (list != null && list.size() > 0) {
                XmlNode node = list.get(0);

                return node;
            }
        }

        return new XmlNode();
    }

    public static void appendNode(Node node, XmlNode tempRoot) {
        if (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                XmlNode myNode = new XmlNode(node);

                tempRoot.addChild(myNode);
                Node childNode = node.getFirstChild();

                // Recursion depth follows the XML nesting depth. Comments and processing
                // instructions met here are skipped by the type checks.
                while (childNode != null) {
                    appendNode(childNode, myNode);

                    try {
                        childNode = childNode.getNextSibling();
                    } catch (IndexOutOfBoundsException ex) {
                        childNode = null;
                    }
                }
            } else if (node.getNodeType() == Node.TEXT_NODE ||
                    node.getNodeType() == Node.CDATA_SECTION_NODE) {
                tempRoot.addChild(new XmlNode(node));
            }
        }
    }

    public static XmlNode parse(Node node) {
        XmlNode root = new XmlNode();

        // For a Document, steps to its first element child, passing over a DOCTYPE or a leading
        // comment. The result has that element as its only child.
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getFirstChild();

            while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
                node = node.getNextSibling();
            }
        }

        if (node != null) {
            appendNode(node, root);
        }

        return root;
    }
}
