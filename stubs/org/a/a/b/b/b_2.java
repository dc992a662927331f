// Replacement for the shrunk DIDL-Lite document (a renamed cling-support DIDLContent, not served):
// jUPnP's DIDLContent holding the replacement's containers and items.
package org.a.a.b.b;

import java.util.List;

import org.jupnp.support.model.DIDLContent;

public class b_2 extends DIDLContent {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<org.a.a.b.b.a.b> a() {
        return (List) getContainers();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<org.a.a.b.b.b.e> b() {
        return (List) getItems();
    }

    public b_2 a(org.a.a.b.b.b.e item) {
        addItem(item);
        return this;
    }

    public b_2 a(org.a.a.b.b.a.b container) {
        addContainer(container);
        return this;
    }
}
