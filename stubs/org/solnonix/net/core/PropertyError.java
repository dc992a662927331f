// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

/** Raised when an evented value cannot be had; the message is the bare reason. */
public class PropertyError extends RuntimeException {
    public PropertyError(String aMessage) { super(aMessage); }
}
