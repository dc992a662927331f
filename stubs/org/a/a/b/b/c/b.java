// Replacement for the shrunk DIDL-Lite property (a renamed cling-support DIDLObject.Property, not served):
// a()/b() = value/element name; also carries the speaker's own elements (countTrack, status, ...).
// Nested e.i = DC.DESCRIPTION, f.c_2 = UPNP.ALBUM_ART_URI, f.n = UPNP.LYRICS_URI, on jUPnP's classes.
package org.a.a.b.b.c;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.DIDLObject;

public class b extends DIDLObject.Property<Object> {
    public b(Object value, String name) {
        super(value, name);
    }

    public Object a() {
        return getValue();
    }

    public String b() {
        return getDescriptorName();
    }

    public static List<b> of(DIDLObject o) {
        List<b> list = new ArrayList<b>();
        for (DIDLObject.Property<?> p : o.getProperties())
            list.add(p instanceof b ? (b) p : new b(p.getValue(), p.getDescriptorName()));
        return list;
    }

    public static class e {
        public static class i extends DIDLObject.Property.DC.DESCRIPTION {
            public i(String value) {
                super(value);
            }

            @Override
            public String getDescriptorName() {
                return "description";
            }
        }
    }

    public static class f {
        public static class c_2 extends DIDLObject.Property.UPNP.ALBUM_ART_URI {
            public c_2(URI value) {
                super(value);
            }
        }

        public static class n extends DIDLObject.Property.UPNP.LYRICS_URI {
            public n(URI value) {
                super(value);
            }
        }
    }
}
