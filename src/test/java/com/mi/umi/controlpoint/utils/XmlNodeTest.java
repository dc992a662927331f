/*
 * Checks XmlNode on a DOM parsed from a string. Chained getChild calls walk elements by name,
 * getAttribute and getText read values, and absent nodes read as empty strings instead of failing.
 */
package com.mi.umi.controlpoint.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlNodeTest {
    /**
     * Parses UTF-8 bytes with the platform DocumentBuilderFactory and wraps the whole Document, so
     * the root's child is Event.
     */
    private static XmlNode parse(String xml) throws Exception {
        return XmlNode.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    }

    @Test
    public void readsLastChangeValuesAndMissingNodesAsEmpty() throws Exception {
        XmlNode root = parse("<Event><InstanceID val=\"0\"><TransportState val=\"PLAYING\"/>"
                + "<NumberOfTracks val=\"12\"/><Title>a &amp; b</Title></InstanceID></Event>");
        XmlNode instance = root.getChild("Event").getChild("InstanceID");
        assertEquals("PLAYING", instance.getChild("TransportState").getAttribute("val"));
        assertEquals("12", instance.getChild("NumberOfTracks").getAttribute("val"));
        // The parser decodes &amp;, so getText returns a plain ampersand.
        assertEquals("a & b", instance.getChild("Title").getText());
        assertEquals("", instance.getChild("CurrentTrack").getAttribute("val"));
        // A missing child still returns a node, so the chain through Nothing and Deeper ends in an
        // empty string rather than a NullPointerException.
        assertEquals("", root.getChild("Nothing").getChild("Deeper").getText());
    }
}
