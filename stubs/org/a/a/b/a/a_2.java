// Replacement for the app's shrunk DIDL-Lite parser (a renamed cling-support DIDLParser, not served):
// hands on to jUPnP's DIDLParser and also keeps the speaker's own elements that the app reads.
package org.a.a.b.a;

import java.util.Arrays;
import java.util.List;

import org.a.a.b.b.b_2;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.xml.SAXParser;
import org.xml.sax.SAXException;

/**
 * a(String) parses with jUPnP's DIDLParser, rethrows its ParserException as seamless's
 * ParserException, and copies each container and item into this package's types; a(b_2) generates
 * the XML. The container and item handlers also keep countTrack and containerUpdateID as Integer
 * properties, and cpType, cpID, playlistType and status as text, before jUPnP's own handling of
 * each element.
 */
public class a_2 extends DIDLParser {
    private static final List<String> INTS = Arrays.asList("countTrack", "containerUpdateID");
    private static final List<String> STRINGS = Arrays.asList("cpType", "cpID", "playlistType", "status");

    public b_2 a(String xml) throws Exception {
        DIDLContent content;
        try {
            content = parse(xml);
        } catch (org.jupnp.xml.ParserException e) {
            throw new org.seamless.xml.ParserException(e);
        }
        b_2 didl = new b_2();
        for (Container c : content.getContainers()) didl.addContainer(new org.a.a.b.b.a.b(c));
        for (Item it : content.getItems())
            didl.addItem(MusicTrack.CLASS.equals(it) ? new org.a.a.b.b.b.g(it) : new org.a.a.b.b.b.e(it));
        return didl;
    }

    public String a(b_2 didl) throws Exception {
        return generate(didl);
    }

    @Override
    protected ContainerHandler createContainerHandler(Container c, SAXParser.Handler<?> parent) {
        return new ContainerHandler(c, parent) {
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                extra(getInstance(), localName, getCharacters());
                super.endElement(uri, localName, qName);
            }
        };
    }

    @Override
    protected ItemHandler createItemHandler(Item it, SAXParser.Handler<?> parent) {
        return new ItemHandler(it, parent) {
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                extra(getInstance(), localName, getCharacters());
                super.endElement(uri, localName, qName);
            }
        };
    }

    private static void extra(DIDLObject o, String name, String text) {
        if (INTS.contains(name)) o.addProperty(new org.a.a.b.b.c.b(Integer.valueOf(text.trim()), name));
        else if (STRINGS.contains(name)) o.addProperty(new org.a.a.b.b.c.b(text, name));
    }
}
