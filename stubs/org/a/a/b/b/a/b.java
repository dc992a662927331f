// Replacement for the shrunk DIDL-Lite <container> (a renamed cling-support Container, not served): jUPnP's Container.
package org.a.a.b.b.a;

import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

/**
 * Short getters over jUPnP's Container: a() id, b() parent id, c() title, i() properties as c.b
 * objects; a(property) adds one and returns this.
 */
public class b extends Container {
    public b(Container other) {
        super(other);
    }

    protected b(String id, String parentId, String title, String creator, DIDLObject.Class clazz, Integer childCount) {
        super(id, parentId, title, creator, clazz, childCount);
    }

    public String a() {
        return getId();
    }

    public String b() {
        return getParentID();
    }

    public String c() {
        return getTitle();
    }

    public List<org.a.a.b.b.c.b> i() {
        return org.a.a.b.b.c.b.of(this);
    }

    public b a(DIDLObject.Property<?> property) {
        addProperty(property);
        return this;
    }
}
