// Replacement for the shrunk DIDL-Lite <item> (a renamed cling-support Item, not served): jUPnP's Item.
package org.a.a.b.b.b;

import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.item.Item;

/**
 * Short getters over jUPnP's Item: a() id, c() title, d() creator, i() properties as c.b objects;
 * a(property) adds one and returns this.
 */
public class e extends Item {
    public e(Item other) {
        super(other);
    }

    protected e(String id, String parentId, String title, String creator, DIDLObject.Class clazz) {
        super(id, parentId, title, creator, clazz);
    }

    public String a() {
        return getId();
    }

    public String c() {
        return getTitle();
    }

    public String d() {
        return getCreator();
    }

    public List<org.a.a.b.b.i> g() {
        return org.a.a.b.b.i.of(this);
    }

    public List<org.a.a.b.b.c.b> i() {
        return org.a.a.b.b.c.b.of(this);
    }

    public e a(DIDLObject.Property<?> property) {
        addProperty(property);
        return this;
    }
}
