// Replacement for the shrunk DIDL-Lite PersonWithRole (renamed cling-support class, not served).
package org.a.a.b.b;

import org.jupnp.support.model.PersonWithRole;

public class f extends PersonWithRole {
    public f(String name, String role) {
        super(name, role);
    }

    public String a() {
        return getName();
    }
}
