// Replacement for seamless-util's MimeType (not served by any registry): hands on to jUPnP's MimeType.
package org.seamless.util;

public class MimeType extends org.jupnp.util.MimeType {
    public MimeType(String type, String subtype) {
        super(type, subtype);
    }
}
