// Replacement for the shrunk DIDL-Lite playlist container (a renamed cling-support PlaylistContainer, not served).
package org.a.a.b.b.a;

import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.PlaylistContainer;

public class j extends b {
    public j(String id, String parentId, String title, String creator, Integer childCount) {
        super(id, parentId, title, creator, PlaylistContainer.CLASS, childCount);
    }

    public j a(Res res) {
        addResource(res);
        return this;
    }
}
