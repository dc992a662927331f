// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.device;

/** A property set on a provider that does not own it. */
public class PropertyUpdateError extends RuntimeException {
    public PropertyUpdateError(String aMessage) { super(aMessage); }
}
